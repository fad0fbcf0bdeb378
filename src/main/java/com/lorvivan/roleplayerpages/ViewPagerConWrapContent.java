/*
 * ViewPager that sets its height to the measured height of measuredView, supplied through
 * setMeasuredView. Each onMeasure pass measures that view at the pager's width and raises the
 * result to getMinimumHeight. It then uses that height directly, writes it into the layout params,
 * or animates the layout height toward it. The animating flag stops new targets from being
 * computed while an animation runs.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerConWrapContent extends ViewPager {
    private View measuredView;
    private Boolean animating = false;
    private boolean animateHeight = false;

    public void setMeasuredView(View view) {
        this.measuredView = view;
        // requestLayout forces a new measure pass, so the height follows the new view at once.
        requestLayout();
    }

    public ViewPagerConWrapContent(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!this.animating.booleanValue() && getAdapter() != null) {
            int targetHeight = 0;
            // Without a measuredView the target stays 0, and getMinimumHeight is not applied.
            if (this.measuredView != null) {
                this.measuredView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, 0));
                targetHeight = this.measuredView.getMeasuredHeight();
                if (targetHeight < getMinimumHeight()) {
                    targetHeight = getMinimumHeight();
                }
            }
            int makeMeasureSpec = MeasureSpec.makeMeasureSpec(targetHeight, 1073741824);
            // With a layout height of 0, or a spec already equal to the target, the pager simply
            // measures at the target; otherwise the layout params are changed and a new layout
            // pass is requested.
            if (getLayoutParams().height != 0 && heightMeasureSpec != makeMeasureSpec) {
                if (this.animateHeight) {
                    int startHeight = getLayoutParams().height;
                    final int heightDelta = targetHeight - startHeight;
                    final int endHeight = targetHeight;
                    final int fromHeight = startHeight;
                    Animation heightAnimation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                            if (interpolatedTime >= 1.0f) {
                                ViewPagerConWrapContent.this.getLayoutParams().height = endHeight;
                            } else {
                                // Each frame takes a linear step: going from 200 to 500,
                                // interpolatedTime 0.5 gives 200 + (int)(300 * 0.5) = 350, and the
                                // final frame writes endHeight exactly.
                                ViewPagerConWrapContent.this.getLayoutParams().height = fromHeight + ((int) (heightDelta * interpolatedTime));
                            }
                            ViewPagerConWrapContent.this.requestLayout();
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };
                    heightAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            ViewPagerConWrapContent.this.animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ViewPagerConWrapContent.this.animating = false;
                        }
                    });
                    heightAnimation.setDuration(1000L);
                    startAnimation(heightAnimation);
                    // Set here as well as in onAnimationStart, so measure passes before the first
                    // animation frame skip the block above.
                    this.animating = true;
                } else {
                    getLayoutParams().height = targetHeight;
                    requestLayout();
                }
            } else {
                heightMeasureSpec = makeMeasureSpec;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
