/*
 * Slides views tagged as the bottom toolbar down while content scrolls down and back up while it
 * scrolls up, while the child keeps the app-bar scrolling layout of its superclass.
 * layoutDependsOn picks the tagged siblings, and onNestedScroll walks the coordinator's dependency
 * list for the child and offsets each entry by the consumed scroll. Each offset is clamped between
 * zero and the view's height plus bottom margin plus a small extra allowance.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public class BehaviorViewNascondonoBottomToolbar extends AppBarLayout.ScrollingViewBehavior {

    /**
     * Tag text read from a string resource in the constructor; views whose tag string equals it
     * become dependencies.
     */
    private String tagFilter;
    /**
     * Pixels added beyond height and bottom margin so a fully slid view sits past the bottom edge.
     */
    private int extraBottomMargin = 8;

    public BehaviorViewNascondonoBottomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tagFilter = context.getString(R.string.tag_behavior_bottomtoolbar);
    }

    @Override public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Any scroll on the vertical axis alone is accepted; other axes fall back to the
        // superclass decision.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }


    /**
     * Depends on the views tagged as the bottom toolbar.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Untagged views are skipped; tags are compared through toString.
        return dependency.getTag()!=null && dependency.getTag().toString().equals(tagFilter);
    }

    /**
     * Moves the dependent views by the consumed vertical scroll.
     */
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);

        // A zero consumed scroll leaves the views untouched; a positive value pushes them down and
        // a negative one pulls them back up.
        if (dyConsumed > 0) {
            List<View> dependencies = coordinatorLayout.getDependencies(child);
            for (View v : dependencies) {
                applyScrollTranslation(v, dyConsumed);
            }
        } else if (dyConsumed < 0) {
            List<View> dependencies = coordinatorLayout.getDependencies(child);
            for (View v : dependencies) {
                applyScrollTranslation(v, dyConsumed);
            }
        }
    }

    /**
     * Example: height 56, bottomMargin 16, extra 8 gives a limit of 80; translation 70 plus 20
     * becomes 90 and is clamped to 80, while translation 10 minus 30 becomes -20 and is clamped to
     * 0. The cast needs the view to be a direct CoordinatorLayout child.
     */
    private void applyScrollTranslation(View v, int targetHeight) {
        float yTranslation = v.getTranslationY()+targetHeight;
        int h = ((CoordinatorLayout.LayoutParams)v.getLayoutParams()).bottomMargin + v.getHeight()+extraBottomMargin;
        if (yTranslation < 0) {
            yTranslation = 0;
        }
        if (yTranslation > h) {
            yTranslation = h;
        }
        v.setTranslationY(yTranslation);
    }

}
