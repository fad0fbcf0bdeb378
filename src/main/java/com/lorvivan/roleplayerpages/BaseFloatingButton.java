package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Subclasses get a FloatingActionButton built with their own context and attributes.
 */
public abstract class BaseFloatingButton extends FloatingActionButton {
    protected BaseFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
