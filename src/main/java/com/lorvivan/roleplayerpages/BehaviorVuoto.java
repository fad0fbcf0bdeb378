/*
 * Moves its child vertically in proportion to an AppBarLayout's current Y position, using the
 * action bar height as the scale. Only the attribute constructor reads that height into
 * scrollRange.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BehaviorVuoto extends CoordinatorLayout.Behavior {

    private int scrollRange;
    /**
     * Pixels added to the child's height and bottom margin so the full move clears it completely.
     */
    private int extraOffset = 10;

    public BehaviorVuoto() {
        super();
    }

    public BehaviorVuoto(Context context, AttributeSet attrs) {
        super(context, attrs);

        scrollRange = AppUtils.getActionBarHeight(context);
    }

    /**
     * Depends on the app bar.
     */
    @Override public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    /**
     * Moves the child in proportion to the app bar's position.
     */
    @Override public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            int limit = ((CoordinatorLayout.LayoutParams)child.getLayoutParams()).bottomMargin;
            // Example: height 48, bottomMargin 16, extra 10 give 74; an app bar at y -28 with
            // scrollRange 56 gives a ratio of -0.5, so the child moves down by 37.
            child.setTranslationY(-(child.getHeight() + limit + extraOffset) * (dependency.getY() / scrollRange));
        }

        // Returns true even when the dependency wasn't an AppBarLayout.
        return true;
    }
}
