/*
 * Combines two jobs for a bottom bar: it slides the bar with the app bar exactly as the fixed-bar
 * behavior does, and it anchors snackbars and echo layouts to the bar's top centre. The anchoring
 * runs inside layoutDependsOn, which CoordinatorLayout calls while it checks dependencies, so it
 * happens whenever one of those views is checked. Only AppBarLayout is declared a dependency, so
 * only app bar changes reach onDependentViewChanged and the translation.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

public class BehaviorBottomBarConAppbar extends CoordinatorLayout.Behavior {


    private int bottomSpacing=8;
    private int referenceHeight;

    private void positionSnackbar(View child,Snackbar.SnackbarLayout dependency)
    {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
        // Top-centre gravity for both anchor and own gravity places the dependent view centred
        // directly above the bar.
        lp.anchorGravity = (Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lp.gravity=lp.anchorGravity;

        // Anchoring uses the bar's id, so the bar needs an id set for this to take effect.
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

    private void applyAppBarTranslation(final View child, final View dependency)
    {
        int margin=((CoordinatorLayout.LayoutParams)child.getLayoutParams()).bottomMargin;
        float sourceTop=dependency.getY();
        float movementFraction=(sourceTop/(float)referenceHeight);
        // Example: app bar y -28, reference 56, bar 48 px with 8 px margin: -(48+8+8)*-0.5 = +32
        // px down.
        float translationY=-(child.getHeight()+margin+bottomSpacing)*movementFraction;
        child.setTranslationY(translationY);
    }

    public BehaviorBottomBarConAppbar(Context context, AttributeSet attrs) {
        super(context,attrs);



        referenceHeight= AppUtils.getActionBarHeight(context);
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

        // Snackbars and echo layouts are anchored but not declared, so their movement never calls
        // onDependentViewChanged.
        if(dependency instanceof AppBarLayout)return true;
        else return false;
    }


    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if(dependency instanceof AppBarLayout)
        {
            applyAppBarTranslation(child,dependency);
        }

        return true;
    }


}
