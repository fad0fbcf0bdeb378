/*
 * Drives a panel of up to four icon buttons, a seek bar and a text line that a SlideAnimator moves
 * between an origin and an "away" position, and reports every user action to one ResultCallback as
 * an integer id plus a Bundle holding the seek bar progress. Callers configure the panel fluently
 * through the setButton and setPanelText methods, and reset hides everything and drops click
 * bindings before the panel is reused. Clicking the optional click view, or a button bound with
 * slide on, runs the trigger methods, which move the animator and send the action ids. Actions
 * fire at once or are posted after the slide's duration. The enabled flag only gates the two slide
 * triggers.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ButtonPanel
{
    private Context context;
    private View clickView, btn1Layout, btn2Layout, btn3Layout, btn4Layout, seekBarLayout, panelView;
    private TextView btn1Text, btn2Text, btn3Text, btn4Text, seekBarText, panelText;
    private ImageView btn1Image, btn2Image, btn3Image, btn4Image;
    private SeekBar seekBar;
    /**
     * Holds the slide position; the trigger methods query and move it, and their return value is
     * the slide duration in milliseconds, or zero when nothing moved.
     */
    private SlideAnimator progressCounter;
    private ResultCallback listener;
    /**
     * Defaults to true, so a new panel can slide before setEnabled is ever called.
     */
    private boolean enabled = true;

    public ButtonPanel(Context context, View clickView, View panelView, ResultCallback result)
    {
        // Enables the click view by default and builds a SlideAnimator over the same click and
        // panel views.
        this(context, clickView, panelView, new SlideAnimator(context, clickView, panelView), true, result);
    }

    public ButtonPanel(Context context, View clickView, View panelView, SlideAnimator progressCounter, boolean enabledClick, final ResultCallback listener)
    {
        this.context = context;
        this.clickView = clickView;
        this.panelView = panelView;
        this.progressCounter = progressCounter;
        // The listener is stored before any click binding, so a click can never reach sendAction
        // before a listener is in place.
        setListener(listener);
        // The views must be bound before the setters or reset are called, because those methods
        // dereference the bound fields without null checks.
        bindViews();

        if (enabledClick) {
            this.clickView.setClickable(true);
            this.clickView.setFocusable(true);
            this.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Action 7 goes out immediately on every click, even when the panel is
                    // disabled and triggerDefault then moves nothing.
                    sendAction(7,0);
                    triggerDefault();
                }
            });
        }
    }

    public ButtonPanel(Context context, View clickView, View panelView, boolean enabledClick, ResultCallback result)
    {
        this(context, clickView, panelView, new SlideAnimator(context, clickView, panelView), enabledClick, result);
    }

    private void bindViews()
    {
        // Bind views
        btn1Layout = panelView.findViewById(R.id.pulsantiera_btn1_lay);
        // Each button's text and image are looked up inside that button's own layout, not the
        // whole panel.
        btn1Text = btn1Layout.findViewById(R.id.pulsantiera_btn1_text);
        btn1Image = btn1Layout.findViewById(R.id.pulsantiera_btn1_img);
        btn2Layout = panelView.findViewById(R.id.pulsantiera_btn2_lay);
        btn2Text = btn2Layout.findViewById(R.id.pulsantiera_btn2_text);
        btn2Image = btn2Layout.findViewById(R.id.pulsantiera_btn2_img);
        btn3Layout = panelView.findViewById(R.id.pulsantiera_btn3_lay);
        btn3Text = btn3Layout.findViewById(R.id.pulsantiera_btn3_text);
        btn3Image = btn3Layout.findViewById(R.id.pulsantiera_btn3_img);
        btn4Layout = panelView.findViewById(R.id.pulsantiera_btn4_lay);
        btn4Text = btn4Layout.findViewById(R.id.pulsantiera_btn4_text);
        btn4Image = btn4Layout.findViewById(R.id.pulsantiera_btn4_img);
        seekBarLayout = panelView.findViewById(R.id.pulsantiera_seekbar_lay);
        seekBarText = seekBarLayout.findViewById(R.id.pulsantiera_seekbar_text);
        seekBar = seekBarLayout.findViewById(R.id.pulsantiera_seekbar);
        panelText = panelView.findViewById(R.id.pulsantiera_text);
    }

    public ButtonPanel setButton1(int drawableId, String tag, boolean slide, boolean animate)
    {
        // The same id is given as both arguments to AppUtils.getAttrResourceId before the drawable
        // is loaded from the context.
        btn1Image.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getAttrResourceId(context, drawableId, drawableId)));
        // A blank or missing tag hides the label with GONE, leaving only the icon in the button.
        if (AppUtils.hasNonBlankText(tag)) {
            btn1Text.setText(tag);
            btn1Text.setVisibility(View.VISIBLE);
        }
        else {
            btn1Text.setVisibility(View.GONE);
        }
        // The button becomes visible here and its click handler replaces any earlier one on that
        // layout.
        btn1Layout.setVisibility(View.VISIBLE);
        bindClick(btn1Layout, 1, slide, animate);
        return this;
    }

    public ButtonPanel setButton2(int drawableId, String tag, boolean slide, boolean animate)
    {
        btn2Image.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getAttrResourceId(context, drawableId, drawableId)));
        if (AppUtils.hasNonBlankText(tag)) {
            btn2Text.setText(tag);
            btn2Text.setVisibility(View.VISIBLE);
        }
        else {
            btn2Text.setVisibility(View.GONE);
        }
        btn2Layout.setVisibility(View.VISIBLE);
        bindClick(btn2Layout, 2, slide, animate);
        return this;
    }

    public ButtonPanel setButton3(int drawableId, String tag, boolean slide, boolean animate)
    {
        btn3Image.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getAttrResourceId(context, drawableId, drawableId)));
        if (AppUtils.hasNonBlankText(tag)) {
            btn3Text.setText(tag);
            btn3Text.setVisibility(View.VISIBLE);
        }
        else {
            btn3Text.setVisibility(View.GONE);
        }
        btn3Layout.setVisibility(View.VISIBLE);
        bindClick(btn3Layout, 3, slide, animate);
        return this;
    }

    public ButtonPanel setButton4(int drawableId, String tag, boolean slide, boolean animate)
    {
        btn4Image.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getAttrResourceId(context, drawableId, drawableId)));
        if (AppUtils.hasNonBlankText(tag)) {
            btn4Text.setText(tag);
            btn4Text.setVisibility(View.VISIBLE);
        }
        else {
            btn4Text.setVisibility(View.GONE);
        }
        btn4Layout.setVisibility(View.VISIBLE);
        bindClick(btn4Layout, 4, slide, animate);
        return this;
    }

    public ButtonPanel setPanelText(String text)
    {
        // The text is always written, even when blank, so an old label cannot survive a later
        // empty call.
        panelText.setText(text);
        if (AppUtils.hasNonBlankText(text)) {
            panelText.setVisibility(View.VISIBLE);
        }
        else {
            panelText.setVisibility(View.GONE);
        }
        return this;
    }

    public void reset()
    {
        // Reset panel layout
        btn1Layout.setVisibility(View.GONE);
        // Clearing the listeners as well as hiding the views stops stale bindings from firing
        // after the panel is reconfigured.
        btn1Layout.setOnClickListener(null);
        btn2Layout.setVisibility(View.GONE);
        btn2Layout.setOnClickListener(null);
        btn3Layout.setVisibility(View.GONE);
        btn3Layout.setOnClickListener(null);
        btn4Layout.setVisibility(View.GONE);
        btn4Layout.setOnClickListener(null);
        seekBarLayout.setVisibility(View.GONE);
        seekBar.setOnSeekBarChangeListener(null);
        // Progress and maximum both end at zero, so getProgress reports 0 until the seek bar is
        // configured again.
        seekBar.setProgress(0);
        seekBar.setMax(0);
        panelText.setText("");
        panelText.setVisibility(View.GONE);
    }

    public void setListener(ResultCallback listener)
    {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public int getProgress()
    {
        return seekBar.getProgress();
    }

    public int triggerDefault()
    {
        // At the origin the panel slides away, when away it slides back, and in any other animator
        // state it returns 0 and sends no action; both paths slide without animation.
        if (progressCounter.isAtOrigin()) {
            return triggerSecondary(false);
        }
        else if (progressCounter.isAway()) {
            return triggerAlternate(false);
        }
        return 0;
    }

    public int triggerSecondary(boolean animate)
    {
        // A disabled panel returns 0 and sends nothing, so callers that use the result as a delay
        // fire at once.
        if (!isEnabled()) {
            return 0;
        }
        int dur = progressCounter.slideAway(animate);
        if (dur > 0) {
            // Action 8 is sent at the start of the slide and action 9 when it ends; for a 300 ms
            // slide, action 9 is posted 300 ms later.
            sendAction(8,0);
            sendAction(9,dur);
        }
        return dur;
    }

    public int triggerAlternate(boolean animate)
    {
        if (!isEnabled()) {
            return 0;
        }
        int dur = progressCounter.slideToOrigin(animate);
        if (dur > 0) {
            // Mirrors triggerSecondary with action 10 at the start and action 11 after the slide's
            // duration.
            sendAction(10,0);
            sendAction(11,dur);
        }
        return dur;
    }

    private void sendAction(final int id, int msDelay)
    {
        if (listener == null) {
            return ;
        }
        if (msDelay <= 0) {
            listener.onResult(id, createProgressBundle());
        }
        else {
            // The Handler created here posts to the looper of the calling thread, normally the UI
            // thread for click callbacks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked again because it may have been set to null while the
                    // action was waiting, and the progress is read when the action fires, not when
                    // it was posted.
                    if (listener != null) {
                        listener.onResult(id, createProgressBundle());
                    }
                }
            }, msDelay);
        }
    }

    private void bindClick(View panelLayout, final int receiverId, final boolean slide, final boolean animate)
    {
        panelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With slide on, the panel slides back to its origin. With animate on, the
                // button's action waits for that slide; with a 250 ms slide, button 2's action is
                // sent 250 ms later. With slide off, the delay is 0 either way.
                int dur = (slide) ? triggerAlternate(true) : 0;
                if (animate) {
                    sendAction(receiverId, dur);
                }
                else {
                    sendAction(receiverId, 0);
                }
            }
        });
    }

    private Bundle createProgressBundle()
    {
        Bundle result = new Bundle();
        // Every action carries the current seek bar progress under the key "seekbarProgress".
        result.putInt("seekbarProgress", getProgress());
        return result;
    }
}
