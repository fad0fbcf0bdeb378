/*
 * Attaches to a BaseFloatingButton and declares a dependency on every FloatingActionButton in the
 * coordinator, but never moves or resizes the child when one of them changes. Both overrides cast
 * the child to BaseFloatingButton, so using this behavior on any other view type throws
 * ClassCastException.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BehaviorFabSecondario extends CoordinatorLayout.Behavior {

    public BehaviorFabSecondario() {
        super();
    }

    public BehaviorFabSecondario(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the dependency's type is checked; the parent and button arguments are unused.
     */
    public boolean matchesFab(CoordinatorLayout parent, BaseFloatingButton opaque, View dependency) {
        return dependency instanceof FloatingActionButton;
    }

    public boolean evaluateFab(CoordinatorLayout parent, BaseFloatingButton primary, View secondary) {
        // The child's own size and position are left as they are.
        return false;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return matchesFab(parent, (BaseFloatingButton) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return evaluateFab(parent, (BaseFloatingButton) child, dependency);
    }
}
