/*
 * Morphs a view's bounds, background color and corner radius together as one transition. Both
 * capture methods record the fixed colors and a radius only for views with nonzero size: a card
 * dimension at the start, half the view height at the end. createAnimator then puts a
 * RectMorphDrawable behind the end view and quickly fades out that view's children. It plays the
 * bounds, color and radius animators together in one AnimatorSet.
 */
package com.lorvivan.roleplayerpages

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.transition.ChangeBounds
import android.transition.TransitionValues
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

class RectMorphTransition(private val startColor: Int, private val endColor: Int) :
    ChangeBounds() {

    /**
     * Reports only the color and radius keys as this transition's properties, in place of
     * ChangeBounds' own list.
     */
    override fun getTransitionProperties(): Array<String> = Companion.transitionProperties

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        val view = transitionValues.view

        // Zero-sized views get no color or radius entry, so createAnimator later finds null values
        // and returns no animator for them.
        if (view.width > 0 && view.height > 0) {
            transitionValues.values[colorKey] = startColor
            transitionValues.values[cornerRadiusKey] =
                view.resources.getDimensionPixelSize(R.dimen.mie_dim_angoli_cardview)

        }
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        super.captureEndValues(transitionValues)
        val view = transitionValues.view

        if (view.width > 0 && view.height > 0) {
            transitionValues.values[colorKey] = endColor
            // fully rounded ends
            transitionValues.values[cornerRadiusKey] = view.height / 2

        }
    }

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        val changeBounds = super.createAnimator(sceneRoot, startValues, endValues)

        // Without both captures and a bounds animator there is nothing to combine, so this view
        // gets no animation.
        if (startValues == null || endValues == null || changeBounds == null) {
            return null
        }

        // Each nullable cast yields null when its key is absent, for example when the view had
        // zero size at one of the captures.
        val startColor = startValues.values[colorKey] as Int?
        val startCornerRadius = startValues.values[cornerRadiusKey] as Int?
        val endColor = endValues.values[colorKey] as Int?
        val endCornerRadius = endValues.values[cornerRadiusKey] as Int?

        if (startColor == null || startCornerRadius == null
            || endColor == null || endCornerRadius == null
        ) {
            return null
        }

        RectMorphDrawable(startColor, startCornerRadius).let {

            // The drawable starts at the start color and radius and replaces the end view's
            // background, where it remains after the animation.
            endValues.view.background = it

            val morphColor = ObjectAnimator.ofArgb(it, RectMorphDrawable.colorProperty, endColor)
            val morphCornerRadius =
                ObjectAnimator.ofFloat(
                    it,
                    RectMorphDrawable.cornerRadiusProperty,
                    endCornerRadius.toFloat()
                )

            // fade out other views before animation
            (endValues.view as? ViewGroup)?.let {
                for (i in 0 until it.childCount) {
                    it.getChildAt(i).apply {
                        // Each child fades and slides down a third of its own height within 50 ms.
                        // This runs apart from the 300 ms set, so the content is gone early in the
                        // morph.
                        animate()
                            .alpha(0f)
                            .translationY((height / 3).toFloat())
                            .setStartDelay(0)
                            .setDuration(50)
                            .setInterpolator(
                                AnimationUtils.loadInterpolator(
                                    it.context,
                                    android.R.interpolator.fast_out_linear_in
                                )
                            )
                            .start()
                    }
                }
            }

            return AnimatorSet().apply {
                playTogether(
                    changeBounds,
                    morphCornerRadius,
                    morphColor
                )
                // The interpolator and duration set here apply to all three animators in the set.
                interpolator = AnimationUtils.loadInterpolator(
                    sceneRoot.context,
                    android.R.interpolator.fast_out_slow_in
                )
                duration = 300
            }
        }
    }

    companion object {

        /**
         * The prefix keeps these entries apart from other keys in the shared TransitionValues map.
         */
        private const val colorKey = "rectMorph:color"
        private const val cornerRadiusKey = "rectMorph:cornerRadius"

        private val transitionProperties =
            arrayOf(
                colorKey,
                cornerRadiusKey
            )

    }
}
