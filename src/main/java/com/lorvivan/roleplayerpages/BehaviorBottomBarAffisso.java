/*
 * Moves a bottom bar in step with the app bar above it. It declares only AppBarLayout as a
 * dependency, and each change of that view sets the bar's vertical translation from the app bar's
 * y position divided by the action bar height. At y 0 the bar sits in place; as the app bar
 * scrolls off the top the bar slides down by up to its height plus margins.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BehaviorBottomBarAffisso extends CoordinatorLayout.Behavior {

    /**
     * Extra gap in raw pixels added to the distance the bar travels.
     */
    private int bottomSpacing=8;
    private int referenceHeight;

    private void applyAppBarTranslation(final View child, final View dependency)
    {
        int margin=((CoordinatorLayout.LayoutParams)child.getLayoutParams()).bottomMargin;
        float sourceTop=dependency.getY();
        float movementFraction=(sourceTop/(float)referenceHeight);
        // Example: app bar y -28 with reference 56 gives fraction -0.5; a 48 px bar with 8 px
        // bottom margin gets -(48+8+8)*-0.5 = +32, sliding down.
        float translationY=-(child.getHeight()+margin+bottomSpacing)*movementFraction;
        child.setTranslationY(translationY);
    }

    public BehaviorBottomBarAffisso(Context context, AttributeSet attrs) {
        super(context, attrs);
        referenceHeight= AppUtils.getActionBarHeight(context);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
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
