/*
 * Shows a column of floating-button bubbles over a fading overlay at a given screen position,
 * adding them one at a time and removing them in reverse order. show() inflates one element per
 * entry of drawableIds and binds its button and optional title card, then posts each add delayStep
 * milliseconds after the previous one. hide() undoes this in reverse. A state field gates show,
 * hide and clicks: it stays busy while delayed Handler callbacks run and is changed only from
 * inside them. A click on a button or card reports the matching entry of the stored ids array,
 * plus extras, to the callback. onCreateView must have run before show, because show uses rootView
 * and the views bound from it.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class BubbleFragment extends Fragment implements View.OnClickListener {

    public static int DEFAULT_MODE = 1;
    public static int MODE_SPELL = 2;

    /**
     * HIDDEN allows show, SHOWN allows hide and clicks, and BUSY covers running animations and
     * blocks show, hide and clicks.
     */
    public static int STATE_HIDDEN = 0;
    public static int STATE_SHOWN = 1;
    public static int STATE_BUSY = 2;

    private ResultCallback2 listener;
    private ArrayList<FloatingActionButton> buttons;
    private ArrayList<CardView> cards;
    private LayoutInflater inflater;

    private LinearLayout bubbleList;
    private ScrollView bubbleScroll;
    private View rootView;


    /**
     * Filled from AppUtils.getScreenSize; index 1 is used as the bottom limit when keeping bubbles
     * on screen.
     */
    private int[] screenBounds;

    private View overlayView;

    private boolean animationsEnabled = true;
    private boolean overlayEnabled = true;
    private int mode = DEFAULT_MODE;
    private int ids[] = null;

    private int state = STATE_HIDDEN;
    /**
     * Milliseconds between consecutive bubble steps, also used as the scroll animation length.
     */
    private int delayStep = 100;

    private Bundle extras = null;

    private void initState() {

    }

    /**
     * The listeners are attached only while shown, so a tap on the overlay or an empty part of the
     * list closes the bubbles.
     */
    private void showOverlay() {
        overlayView.setVisibility(View.VISIBLE);
        AppUtils.animateView(getActivity(), overlayView, R.anim.enter_alpha);
        bubbleList.setOnClickListener(this);
        overlayView.setOnClickListener(this);
    }

    /**
     * Listeners are removed first so a tap during the fade cannot call hide again. Visibility
     * changes only after the duration returned by animateView, so the fade can finish before the
     * view disappears.
     */
    private void hideOverlay() {
        bubbleList.setOnClickListener(null);
        overlayView.setOnClickListener(null);
        int duration = AppUtils.animateView(getActivity(), overlayView, R.anim.exit_alpha);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayView.setVisibility(View.INVISIBLE);
            }
        }, duration);
    }

    // Moves the scroll container up so that the given bubble stays inside the screen
    private void animateScrollToView(final View bubble) {
        int bubble_location[] = new int[2];
        bubble.getLocationOnScreen(bubble_location);
        int bubble_y = bubble_location[1] + bubble.getHeight();
        int screen_y = screenBounds[1];
        // Example: bubble bottom at 1900, screen height 1800 and scroll y 600 give a new y of 500.
        // The clamp keeps the top of the column from moving above the screen.
        if (bubble_y > screen_y) {
            float newY = bubbleScroll.getY() - (bubble_y - screen_y);
            if (newY < 0) {
                newY = 0;
            }
            ViewPropertyAnimator rc = bubbleScroll.animate().y(newY);
            rc.setDuration(delayStep);
            rc.setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }

    /**
     * Returns null if the lookup throws or the fragment found is not a BubbleFragment;
     * findFragmentById itself can also give null.
     */
    public static BubbleFragment fromActivity(AppCompatActivity activity) {
        try {
            BubbleFragment bf = (BubbleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bubble_fragment);
            return bf;
        } catch (Exception e) {
            return null;
        }
    }

    private void bindViews() {
        bubbleList = rootView.findViewById(R.id.bubble_list);
        bubbleScroll = rootView.findViewById(R.id.bubble_scroll);
        overlayView = rootView.findViewById(R.id.bubble_overlay);
    }

    /**
     * i must equal the current size of buttons and cards, because the new item is appended and
     * then read back at i. show meets this by calling with i counting up from freshly created
     * lists.
     */
    private void bindBubble(View bubble, int i, int[] drawableIds, String[] titles, String[] descriptions) {
        buttons.add((FloatingActionButton) bubble.findViewById(R.id.btn_1));
        cards.add((CardView) bubble.findViewById(R.id.card));

        if (drawableIds != null)
            buttons.get(i).setImageResource(drawableIds[i]);

        buttons.get(i).setOnClickListener(this);

        // The card is shown, and made clickable, only when there is a non-empty title. Without
        // descriptions the text is cleared instead.
        if (titles != null && !titles[i].equals("")) {
            cards.get(i).setVisibility(View.VISIBLE);
            cards.get(i).setOnClickListener(this);

            TextView title = bubble.findViewById(R.id.txt1);
            title.setText(titles[i]);
            TextView description = bubble.findViewById(R.id.txt2);

            if (descriptions != null)
                description.setText(descriptions[i]);
            else
                description.setText("");
        } else
            cards.get(i).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.bubble_overlay, parent, false);
        bindViews();
        return rootView;
    }

    public BubbleFragment show(ResultCallback2 notifyCallback1, int[] drawableIds, int[] colours, String[] titles, String[] descriptions, Bundle extras, int mode, int x, int y) {
        // Calls made while busy or shown are ignored; this is still returned so calls can be
        // chained.
        if (state != STATE_HIDDEN)
            return this;
        state = STATE_BUSY;
        listener = notifyCallback1;
        ids = drawableIds;
        this.extras = extras;
        this.mode = mode;
        buttons = new ArrayList<>(ids.length);
        cards = new ArrayList<>(ids.length);
        screenBounds = AppUtils.getScreenSize(getActivity());

        rootView.setVisibility(View.VISIBLE);

        showOverlay();

        bubbleScroll.setX(x);
        bubbleScroll.setY(y);

        // Example: three bubbles are added at 0, 100 and 200 ms, and the state becomes SHOWN at
        // 300 ms, after the last add.
        int delay = 0;
        for (int i = 0; i < drawableIds.length; i++) {
            final View bubble = getActivity().getLayoutInflater().inflate(R.layout.bubble_element, null);
            bindBubble(bubble, i, colours, titles, descriptions);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bubbleList.addView(bubble);
                    bubble.setVisibility(View.VISIBLE);
                    AppUtils.animateView(getActivity(), bubble, R.anim.enter_pulse_half);
                    // The one-shot listener waits until the new bubble has been laid out, so its
                    // height and screen location are valid. It removes itself so it runs only once
                    // per bubble.
                    bubbleList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            bubbleList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            animateScrollToView(bubble);
                        }
                    });
                }
            }, delay);
            delay = delay + delayStep;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                state = STATE_SHOWN;
            }
        }, delay);


        return this;
    }

    /**
     * Returns the milliseconds until the fragment is hidden, or 0 when it is not shown. Example:
     * with 3 children, fades start at 0, 100 and 200 ms and removals at 300, 400 and 500 ms. The
     * view becomes GONE at 600 ms.
     */
    public int hide() {
        if (state != STATE_SHOWN)
            return 0;
        else
            state = STATE_BUSY;
        hideOverlay();
        int delay = 0;
        // Children are handled from last to first, so each removal by index happens before the
        // lower indexes are removed. This keeps the stored indexes valid.
        for (int i = bubbleList.getChildCount() - 1; i >= 0; i--) {
            final int times = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.animateView(getActivity(), bubbleList.getChildAt(times), R.anim.exit_pulse_half);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bubbleList.removeViewAt(times);
                        }
                    }, 300);
                }
            }, delay);
            delay = delay + delayStep;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView.setVisibility(View.GONE);
                state = STATE_HIDDEN;
            }
        }, delay + 300);
        return delay + 300;
    }

    public int getState() {
        return state;
    }

    /**
     * Returns true whenever the state is not hidden, including busy, where hide returns without
     * acting.
     */
    public boolean dismissIfShown() {
        if (getState() != BubbleFragment.STATE_HIDDEN) {
            hide();
            return true;
        } else
            return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while an animation is running.
        if (state == STATE_BUSY)
            return;
        // buttons and cards are filled in the same order as ids, so the index of the clicked view
        // selects its id.
        if (v == bubbleList || v == overlayView) {
            hide();
        } else if (buttons.contains(v))
            listener.onResult(ids[buttons.indexOf(v)], extras);
        else if (cards.contains(v))
            listener.onResult(ids[cards.indexOf(v)], extras);
    }
}
