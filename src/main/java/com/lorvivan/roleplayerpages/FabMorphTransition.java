/*
 * Extends the bounds animation of ChangeBounds with a colour animation on the shared view, and
 * plays both side by side in one AnimatorSet. The colours are fixed when the transition is built,
 * so the reverse morph needs a second instance with startColor and endColor swapped. The colour is
 * written on every frame to the view of the end scene.
 */
package com.lorvivan.roleplayerpages;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.transition.ChangeBounds;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

/**
 * Shared element transition that moves and resizes the target like ChangeBounds while its
 * background colour fades from startColor to endColor (the fab turning into the dice card, and
 * back with the colours swapped).
 */
class FabMorphTransition extends ChangeBounds {
    private final int startColor;
    private final int endColor;

    FabMorphTransition(int startColor, int endColor) {
        super();
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        Animator bounds = super.createAnimator(sceneRoot, startValues, endValues);
        // Without an end view there is nothing to recolour, so only the bounds animation is
        // returned, and it may be null.
        if (endValues == null || endValues.view == null) {
            return bounds;
        }
        final View view = endValues.view;
        ValueAnimator color = ValueAnimator.ofArgb(startColor, endColor);
        color.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // A CardView keeps its rounded card background only when it is recoloured through
                // setCardBackgroundColor.
                if (view instanceof CardView) {
                    ((CardView) view).setCardBackgroundColor(value);
                } else {
                    view.setBackgroundColor(value);
                }
            }
        });
        // ChangeBounds gives null when the bounds did not change, and then the colour is animated
        // alone.
        if (bounds == null) {
            return color;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(bounds, color);
        return set;
    }
}
