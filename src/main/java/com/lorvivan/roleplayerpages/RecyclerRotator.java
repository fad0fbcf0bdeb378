/*
 * Flips a FrameLayout upside down and back with a 180 degree rotation and a short diagonal shake,
 * choosing the direction from whether the bound recycler position is a group.
 */
package com.lorvivan.roleplayerpages;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

class RecyclerRotator extends FrameLayout {
    public RecyclerRotator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateToFlipped(boolean animation) {
        // The comparison is exact, so the call does nothing only when the view is fully flipped;
        // from any other angle the animation restarts at 0.
        if (getRotation() == 180f) return;

        if (!animation)
            setRotation(180f);
        else {
            Animator animationRotation = ObjectAnimator
                    .ofFloat(this, "rotation", 0f, 180f)
                    .setDuration(250);
            animationRotation.setStartDelay(100);

            // Five keyframes over 400 ms are 100 ms apart: x reaches -15 at 100 ms, y at 200 ms,
            // and both are back at 0 by 400 ms, while the rotation runs from 100 ms to 350 ms.
            ObjectAnimator shakeX = ObjectAnimator.ofFloat(this, "translationX", 0f, -15f, -15f, 0f, 0f);
            shakeX.setDuration(400);
            ObjectAnimator shakeY = ObjectAnimator.ofFloat(this, "translationY", 0f, 0f, -15f, -15f, 0f);
            shakeY.setDuration(400);

            AnimatorSet setAnimation = new AnimatorSet();
            setAnimation.playTogether(animationRotation, shakeX, shakeY);
            setAnimation.start();
        }
    }

    public void animateToNormal(boolean animation) {
        if (getRotation() == 0f) return;

        if (!animation)
            setRotation(0f);
        else {
            Animator animationRotation = ObjectAnimator
                    .ofFloat(this, "rotation", 180f, 0f)
                    .setDuration(250);
            animationRotation.setStartDelay(100);

            // Mirrors the flip shake, moving by +15 instead of -15.
            ObjectAnimator shakeX = ObjectAnimator.ofFloat(this, "translationX", 0f, 15f, 15f, 0f, 0f);
            shakeX.setDuration(400);
            ObjectAnimator shakeY = ObjectAnimator.ofFloat(this, "translationY", 0f, 0f, 15f, 15f, 0f);
            shakeY.setDuration(400);

            AnimatorSet setAnimation = new AnimatorSet();
            setAnimation.playTogether(animationRotation, shakeX, shakeY);
            setAnimation.start();
        }
    }

    public void updateForPosition(RecyclerEngine engine, int position) {
        // Group positions are shown upright, and every other position is flipped.
        boolean isHeader = !engine.isGroup(position);

        if (!isHeader)
            animateToNormal(true);
        else if (isHeader)
            animateToFlipped(true);
    }
}
