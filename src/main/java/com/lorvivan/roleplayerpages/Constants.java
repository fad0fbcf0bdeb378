package com.lorvivan.roleplayerpages;

/**
 * Values shared across screens.
 */
public interface Constants {
    /**
     * Placeholder shown for a value that is missing or cannot be read.
     */
    String DEFAULT_TEXT = "--";

    /**
     * Length in ms of a standard short animation, as Android's config_shortAnimTime.
     */
    int animationDuration = 200;
}
