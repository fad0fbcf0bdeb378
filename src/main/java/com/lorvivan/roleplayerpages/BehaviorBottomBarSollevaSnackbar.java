/*
 * Keeps snackbars and echo layouts above a bottom bar by anchoring them to its top centre while
 * CoordinatorLayout asks layoutDependsOn about each sibling. It always answers false, so no
 * dependency is ever declared and the bar itself is never moved; the whole effect comes from
 * rewriting the other view's layout params during that check.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class BehaviorBottomBarSollevaSnackbar extends CoordinatorLayout.Behavior {

    public BehaviorBottomBarSollevaSnackbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void positionSnackbar(View child,Snackbar.SnackbarLayout dependency)
    {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
        // Anchor gravity and own gravity are both top centre, so the view sits centred directly
        // above the bar.
        lp.anchorGravity = (Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lp.gravity=lp.anchorGravity;

        // The bar's id is used as the anchor, so the bar must carry an id.
        lp.setAnchorId(child.getId());
        dependency.setLayoutParams(lp);
    }

    private void positionEcho(View child,View dependency)
    {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
        lp.anchorGravity = (Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lp.gravity=lp.anchorGravity;

        lp.setAnchorId(child.getId());
        dependency.setLayoutParams(lp);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if(dependency instanceof Snackbar.SnackbarLayout)
        {
            positionSnackbar(child,(Snackbar.SnackbarLayout)dependency);
        }

        if(dependency instanceof SnackbarEchoLayout)
        {
            positionEcho(child,dependency);
        }

        // Returns false for every view, so onDependentViewChanged is never triggered.
        return false;
    }
}
