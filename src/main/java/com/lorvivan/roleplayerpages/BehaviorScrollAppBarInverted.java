/*
 * Lays out the child below an AppBarLayout exactly as AppBarLayout.ScrollingViewBehavior does,
 * because the one override only delegates to the superclass.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BehaviorScrollAppBarInverted extends AppBarLayout.ScrollingViewBehavior {

    public BehaviorScrollAppBarInverted(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return super.onDependentViewChanged(parent, child, dependency);
    }

    /**
     * No-argument form for creating the behavior in code instead of from layout attributes.
     */
    public BehaviorScrollAppBarInverted() {
    }
}
