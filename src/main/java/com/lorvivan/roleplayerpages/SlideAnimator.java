/*
 * Slides a front view sideways over a back view with translationX animations, and reports whether
 * it is moving, resting away or at its origin. slideAway and slideToOrigin each end the other's
 * animator set, start a decelerating animation whose duration comes from an integer resource, and
 * return that duration, or 0 when nothing starts. An animating flag, cleared later by a delayed
 * Handler post, blocks new slides unless runAnyway is set.
 */
package com.lorvivan.roleplayerpages;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class SlideAnimator {
    private Context context;
    private View frontView;
    private View backView;
    private float spacing;
    private float slideDistance;
    
    private boolean enabled = true;
    private boolean animating = false;
    private int resetToken = 0;
    /**
     * slideState starts at 2 and nothing here changes it, so getSlideDistance takes its default
     * branch.
     */
    private int slideState = 2;
    private AnimatorSet slideOutAnimator;
    private AnimatorSet slideInAnimator;
    
    private float getSlideDistance(int slideState) {
        switch (slideState) {
            case 3:
                // Leaves slideDistance of the front view in place; with a 400 px wide front view
                // and a 32 px dimension the shift is 368.
                return frontView.getWidth() - slideDistance;
            case 4:
                return frontView.getWidth();
            default:
                return backView.getWidth();
        }
    }
    
    private void resetAnimatingAfter(int channel) {
        // Every call raises the token, so only the newest delayed post clears the flag and an
        // older timer cannot end a newer slide early.
        final int token = ++resetToken;
        // The Handler uses the calling thread's Looper, so this must run on a thread that has one,
        // such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token == resetToken) {
                    animating = false;
                }
            }
        }, channel);
    }
    
    public boolean isAnimating() {
        return animating;
    }
    
    /**
     * Both isAtOrigin and isAway are false while an animation is running.
     */
    public boolean isAtOrigin() {
        return !isAnimating() && frontView.getTranslationX() == 0;
    }
    
    public boolean isAway() {
        return !isAnimating() && frontView.getTranslationX() != 0;
    }
    
    public int slideAway(boolean runAnyway) {
        if (!isAway() && (runAnyway || !isAnimating())) {
            if (slideOutAnimator != null) {
                // end jumps the opposite set to its final value so the two animations never run
                // against each other.
                slideOutAnimator.end();
            }
            
            animating = true;
            int channel = context.getResources().getInteger(R.integer.card_slide_time_mid);
            // Computed when the slide starts, so it uses the views' widths at that moment.
            float translation = getSlideDistance(slideState);
            slideInAnimator = new AnimatorSet();
            Animator animator = ObjectAnimator.ofFloat(frontView, "translationX", translation).setDuration(channel);
            animator.setInterpolator(new DecelerateInterpolator());
            slideInAnimator.play(animator);
            slideInAnimator.start();
            resetAnimatingAfter(channel);
            return channel;
        }
        return 0;
    }
    
    public int slideToOrigin(boolean runAnyway) {
        if (!isAtOrigin() && (runAnyway || !isAnimating())) {
            if (slideInAnimator != null) {
                slideInAnimator.end();
            }
            
            animating = true;
            int channel = context.getResources().getInteger(R.integer.card_slide_time_mid);
            slideOutAnimator = new AnimatorSet();
            Animator animator = ObjectAnimator.ofFloat(frontView, "translationX", 0f).setDuration(channel);
            animator.setInterpolator(new DecelerateInterpolator());
            slideOutAnimator.play(animator);
            slideOutAnimator.start();
            resetAnimatingAfter(channel);
            return channel;
        }
        return 0;
    }
    
    public SlideAnimator(Context context, View frontView, View backView) {
        this.context = context;
        this.frontView = frontView;
        this.backView = backView;
        spacing = AppUtils.getDensity(context);
        slideDistance = context.getResources().getDimension(R.dimen.mie_dim_spaz_fissa_double);
    }
}
