/*
 * Shows and hides a splash overlay, with or without animation. It calls AsyncListener.onFinish
 * once shown and onStart once hidden. The shared state field holds 0 when hidden, 1 while
 * animating and 2 when shown. Every delayed step first checks that state is still 1, so a
 * non-animated show or hide call in between makes the pending steps of an earlier animation do
 * nothing. The constructor binds the views and can load a text line.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class SplashScreen {

    private TextView splashText1;
    private TextView splashText2;
    private TextView splashText3;
    private View bgView1;
    private View bgView2;
    private View textsContainer;
    private View logoView;
    private View logoContainer;
    private AsyncListener callback;
    private Context context;
    private View root;
    private int state;

    /**
     * Returns the logo animation's duration, as reported by Utils.animateView, plus 100 ms. The
     * text container's animation is not counted.
     */
    private int runEnterAnimations() {
        int delay = 0;
        View elem = logoView;
        delay += Utils.animateView(context, elem, R.anim.enter_slide_from_bottom_splashscreen_elements);
        elem = textsContainer;
        Utils.animateView(context, elem, R.anim.enter_slide_from_top_splashscreen_elements);
        delay += 100;
        return delay;
    }

    /**
     * Returns bgView1's exit duration. When the logo's exit duration has elapsed, the texts are
     * hidden if the overlay is still animating.
     */
    private int runExitAnimations() {
        View elem = logoView;
        int elementsDelay = Utils.animateView(context, elem, R.anim.exit_slide_to_bottom_splashscreen_elements);
        elem = textsContainer;
        Utils.animateView(context, elem, R.anim.exit_slide_to_top_splashscreen_elements);
        elem = bgView1;
        int delay = Utils.animateWithDelay(context, elem, R.anim.exit_slide_to_top_splashscreen_bg, 0);
        elem = bgView2;
        Utils.animateWithDelay(context, elem, R.anim.exit_slide_to_bottom_splashscreen_bg, 0);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state != 1) return;
                hideTexts();
            }
        }, elementsDelay);
        return delay;
    }

    private void clearAnimations() {
        logoContainer.clearAnimation();
        logoView.clearAnimation();
        textsContainer.clearAnimation();
        splashText1.clearAnimation();
        splashText2.clearAnimation();
        bgView1.clearAnimation();
        bgView2.clearAnimation();
    }

    private void hideTexts() {
        textsContainer.setVisibility(View.INVISIBLE);
        splashText3.setVisibility(View.INVISIBLE);
        logoContainer.setVisibility(View.INVISIBLE);
    }

    private void showBackground() {
        bgView1.setVisibility(View.VISIBLE);
        bgView1.setVisibility(View.VISIBLE);
    }

    private void showTexts() {
        textsContainer.setVisibility(View.VISIBLE);
        splashText3.setVisibility(View.VISIBLE);
        logoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A root that is already GONE returns without a callback. The animated path waits delay, runs
     * the exit animations, waits their duration, then hides the root and calls onStart. For
     * example, a delay of 300 and a background exit of 500 give onStart about 800 ms after the
     * call.
     */
    public void hide(boolean animated, int delay) {
        if (root.getVisibility() == View.GONE) return;
        if (!animated) {
            state = 0;
            root.setClickable(false);
            root.setFocusable(false);
            root.setVisibility(View.GONE);
            callback.onStart();
        } else { //animated
            state = 1;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state != 1) return;
                    int delay = runExitAnimations();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state != 1) return;
                            root.setClickable(false);
                            root.setFocusable(false);
                            root.setVisibility(View.GONE);
                            state = 0;
                            callback.onStart();
                        }
                    }, delay);
                }
            }, delay);
        }
    }

    /**
     * There is no early return if the root is already visible. The non-animated path clears
     * running animations, sets state 2 and calls onFinish at once.
     */
    public void show(boolean animated, int delay) {
        if (!animated) {
            state = 2;
            clearAnimations();
            showBackground();
            showTexts();
            root.setVisibility(View.VISIBLE);
            root.setClickable(true);
            root.setFocusable(true);
            callback.onFinish();
        } else {
            state = 1;
            root.setClickable(true);
            root.setFocusable(true);
            if (root.getVisibility() != View.VISIBLE)
                root.setVisibility(View.VISIBLE);


            // The background appears immediately, while the texts appear only after delay, when
            // their enter animations begin.
            showBackground();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state != 1) return;
                    showTexts();
                    // For example, a 400 ms logo animation means onFinish fires 500 ms after the
                    // texts appear.
                    int delay = runEnterAnimations();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state != 1) return;
                            state = 2;
                            callback.onFinish();
                        }
                    }, delay);
                }
            }, delay);
        }
    }

    /**
     * Acts only when the root is not visible; otherwise state is still set to 1 and no onFinish
     * follows.
     */
    public void showInstant() {
        this.state = 1;
        root.setClickable(true);
        root.setFocusable(true);
        if (root.getVisibility() != View.VISIBLE) {

            showTexts();
            showBackground();
            int delay = Utils.animateEnter(context, root, 0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state != 1) return;
                    state = 2;
                    callback.onFinish();
                }
            }, delay);
        }
    }

    /**
     * True only after a show has completed and before a hide or a new animation changes state.
     */
    public boolean isShown() {
        return state == 2;
    }

    public void loadSplashText() {
        String text = SettingsActivity.getSplashText(context, false);
        // A null splash text is shown as empty.
        if (text == null) text = "";
        splashText3.setText(text);
    }

    public SplashScreen(Context context, View view, boolean showLine, AsyncListener listener) {
        this.context = context;
        root = view;
        this.callback = listener;
        textsContainer = view.findViewById(R.id.splashTexts);
        splashText1 = (TextView) view.findViewById(R.id.splashText1);
        splashText2 = (TextView) view.findViewById(R.id.splashText2);
        splashText3 = (TextView) view.findViewById(R.id.splashText3);
        logoView = view.findViewById(R.id.splashLogo);
        logoContainer = view.findViewById(R.id.splashLogoContainer);
        bgView1 = view.findViewById(R.id.splashBg1);
        bgView2 = view.findViewById(R.id.splashBg2);

        if (showLine) {
            loadSplashText();
        }
    }
}
