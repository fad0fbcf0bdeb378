package com.lorvivan.roleplayerpages;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Subclasses get a FloatingActionButton built with a null context and null attributes.
 */
public abstract class BaseFloatingButton extends FloatingActionButton {
    protected BaseFloatingButton() {
        super(null, null);
    }
}
