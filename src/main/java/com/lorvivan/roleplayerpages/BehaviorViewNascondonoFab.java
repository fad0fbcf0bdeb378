/*
 * Keeps the app-bar scrolling layout for the child and also makes every FloatingActionButton in
 * the coordinator a dependency. When a nested vertical scroll consumes downward movement those
 * buttons are hidden, and upward movement shows them again. The buttons are found through
 * coordinatorLayout.getDependencies, so only buttons that layoutDependsOn accepted are affected.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class BehaviorViewNascondonoFab extends AppBarLayout.ScrollingViewBehavior {

    public BehaviorViewNascondonoFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Accepts any scroll on the vertical axis alone; other cases defer to the superclass.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }


    /**
     * Also depends on floating action buttons.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) || dependency instanceof FloatingActionButton;
    }

    /**
     * Hides the dependent floating action buttons when scrolling down and shows
     * them again when scrolling up.
     */
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // This is the overload without the consumed array; the superclass handling runs before the
        // buttons are toggled.
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        // Positive consumed scroll means content moved toward its end; zero does nothing.
        if (dyConsumed > 0) {
            List<View> dependencies = coordinatorLayout.getDependencies(child);
            for (View v : dependencies) {
                // Dependencies such as the app bar pass through untouched.
                if (v instanceof FloatingActionButton) {
                    (((FloatingActionButton)v)).hide();
                }
            }
        } else if (dyConsumed < 0) {
            List<View> dependencies = coordinatorLayout.getDependencies(child);
            for (View v : dependencies) {
                if (v instanceof FloatingActionButton) {
                    (((FloatingActionButton)v)).show();
                }
            }
        }
    }

}
