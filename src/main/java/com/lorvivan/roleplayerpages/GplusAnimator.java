/*
 * Plays one of three left-pivot content animations (big, normal or small) on each given view, then
 * the shared container animation on the layout view. All three methods differ only in the content
 * animation resource. The context from the constructor is used to load the animations.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.view.View;

public class GplusAnimator {
    private Context context;

    public void animateBig(View layouts, View... views) {
        // With no content views, only the container is animated.
        for (View v : views)
            Utils.animateView(context, v, R.anim.gplus_content_big_pivot_left);

        Utils.animateView(context, layouts, R.anim.gplus_container);
    }

    public void animateNormal(View layouts, View... views) {
        for (View v : views)
            Utils.animateView(context, v, R.anim.gplus_content_normal_pivot_left);

        Utils.animateView(context, layouts, R.anim.gplus_container);
    }

    public void animateSmall(View layouts, View... views) {
        for (View v : views)
            Utils.animateView(context, v, R.anim.gplus_content_small_pivot_left);

        Utils.animateView(context, layouts, R.anim.gplus_container);
    }

    public GplusAnimator(Context context) {
        this.context = context;
    }
}
