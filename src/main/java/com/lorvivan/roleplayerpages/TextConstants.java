package com.lorvivan.roleplayerpages;

/**
 * Fixed pieces of the texts the app composes.
 */
public interface TextConstants {
    /**
     * Line that separates two sections of a composed text.
     */
    String DIVIDER = "----------";
}
