/*
 * Behaves as a plain AppBarLayout.ScrollingViewBehavior: the layoutDependsOn override returns the
 * superclass answer unchanged, so dependencies and positioning are the same.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BehaviorTamponeVuoto extends AppBarLayout.ScrollingViewBehavior {


    public BehaviorTamponeVuoto(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency);
    }


}
