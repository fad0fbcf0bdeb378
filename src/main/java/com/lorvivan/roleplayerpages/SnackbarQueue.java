/*
 * Keeps one shared queue of RppSnackbars for a container view and shows the bar at the head. Up to
 * six echo views are stacked behind it, each offset and faded by slot, showing the bars waiting in
 * the queue. make builds a bar and schedules it after a shared duration; make raises that duration
 * for each bar it schedules, and it later falls back to 250 ms. showBarOn then attaches the
 * container and enqueue puts the bar at the head. The dismiss callback pops the head, relayout
 * slides the echoes, and the new head is shown again.
 */
package com.lorvivan.roleplayerpages;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.util.ArrayList;

public class SnackbarQueue {
    /**
     * Lazily created by getInstance and shared by every static entry point, so the queue, echoes
     * and container are common to all callers.
     */
    private static SnackbarQueue instance;

    private boolean busy = false;
    /**
     * Minimum delay in ms that make applies before showing a bar; reset and the delayed fallback
     * in setDuration2 restore 250.
     */
    private int duration = 250;
    /**
     * Bumped by reset and by every setDuration2 call. A pending fallback in setDuration2 runs only
     * if the value is unchanged, so any later change cancels it.
     */
    private int sequence = 0;
    // resting translation and alpha of each echo view stacked behind the current bar
    private int[] offsetX = {14, 26, 36, 44, 50, 54};
    /**
     * offsetY and alphas are indexed by the same slot as offsetX, whose length sets maxVisible, so
     * all three need at least that many entries.
     */
    private int[] offsetY = {-13, -23, -31, -37, -41, -43};
    private float[] alphas = {0.95f, 0.85f, 0.70f, 0.50f, 0.25f, 0.05f};

    /**
     * Measured {width, height} pairs. relayout prepends the size of the bar being pushed back and
     * drops the first entry after a dismissal, and layoutView sizes slots from these entries.
     */
    private ArrayList sizeCache;

    /**
     * Index 0 is the bar on screen; the bar at index i+1 is drawn by echo slot i.
     */
    protected ArrayList queue;

    private ViewGroup container = null;
    /**
     * Echo views inflated into container, indexed by slot and created on first use by layoutView.
     */
    private ArrayList views;
    private int maxVisible;

    /*
    maintains a static queue of Snackbars and shows them one at a time.
    Bars shown with make are delayed by the remaining duration of earlier bars
     */
    private void prependAndShow(RppSnackbar bar, RppSnackbar current) {
        // The new bar goes ahead of the current one, which moves to index 1, and relayout pushes
        // the echo stack back one slot. Example: queue [A] plus new B gives [B, A]. A's measured
        // size is prepended to sizeCache, and slot 0 animates from the bar position to (14, -13)
        // at alpha 0.95 and shows A.
        current.withDuration(1);
        ArrayList temp = new ArrayList(queue.size()+1);
        temp.add(0,bar);
        temp.addAll(queue);
        queue = temp;
        relayout(current, true, true, 3);
    }

    /**
     * Shows the echo at slot pos and binds it to the bar at queue index pos+1; it returns early
     * when no container is attached. On a push it is sized, bound and raised to the front at once.
     * On a dismissal the rebinding waits for the slide time, so the slot keeps its old content
     * while it moves, then shows the next bar.
     */
    private void layoutView(int pos, RppSnackbar bar, int uiMode, boolean isNew, boolean pushBack, boolean moveForward) {
        if (container == null) {
            return;
        }
        View view = getViewAt(pos);
        if (view == null) {
            // Missing slot view: inflate an echo with the bar's layout params and place it at the
            // slot's resting offset and alpha.
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.snackbar_rpp_echo, container, false);
            container.addView(view);
            view.setLayoutParams(bar.getSnackbarLayoutParams());
            view.setTranslationX(offsetX[pos]);
            view.setTranslationY(offsetY[pos]);
            view.setAlpha(alphas[pos]);
            views.add(view);
        }
        view.setVisibility(View.VISIBLE);
        int delay = animateView(pos, false, pushBack, moveForward);
        int nextPos = pos + 1;
        final RppSnackbar nextBar = getBar(nextPos);
        if (!isNew) {
            // On a dismissal the size entry is taken one slot deeper, because the cache still
            // holds the removed head's entry until relayout drops it after its loop.
            pos = nextPos;
        }
        // Positions past the cache end fall back to its last entry. Example: with three cached
        // sizes, pos 4 uses entry 2.
        int sizePos = pos >= this.sizeCache.size() ? this.sizeCache.size() - 1 : pos;
        final int[] size = (int[]) this.sizeCache.get(sizePos);
        if (isNew) {
            view.bringToFront();
            AppUtils.setViewSize(view, size[0], size[1]);
            RppSnackbar.bindViews(nextBar, view);
        } else {
            final View target = view;
            // resize once the move animation has ended
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.setViewSize(target, size[0], size[1]);
                    RppSnackbar.bindViews(nextBar, target);
                }
            }, delay);
        }
    }

    /**
     * These static accessors are used by the anonymous callbacks and animation listeners to read
     * this instance's arrays, sequence and queue.
     */
    static float[] getAlphas(SnackbarQueue f) {
        return f.alphas;
    }

    static int[] getOffsetX(SnackbarQueue f) {
        return f.offsetX;
    }

    static int getSequence(SnackbarQueue f) {
        return f.sequence;
    }

    static int[] getOffsetY(SnackbarQueue f) {
        return f.offsetY;
    }

    static RppSnackbar getBarAt(SnackbarQueue f, int pos) {
        return f.getBar(pos);
    }

    static void dismissFirst(SnackbarQueue f) {
        f.dismissCurrent();
    }

    static void showBarAt(SnackbarQueue f, RppSnackbar bar, boolean animate) {
        f.enqueueCallbacks(bar, animate);
    }

    /**
     * Entry point used by the runnable that make posts for delayed bars.
     */
    static void showNow(RppSnackbar bar, View root) {
        showBarOn(bar, root);
    }

    /**
     * Only a dismissal of the queue head advances the queue. After popping it, the new head is
     * shown again with show set, which re-enters this method.
     */
    private void enqueueCallbacks(RppSnackbar bar, boolean show) {
        bar.addCallback(new BaseTransientBottomBar.BaseCallback() {
            @Override
            public void onDismissed(Object transientBottomBar, int event) {
                handleDismissed((RppSnackbar)transientBottomBar, event);
            }

            @Override
            public void onShown(Object transientBottomBar) {
                handleShown((RppSnackbar)transientBottomBar);
            }

            public void handleDismissed(RppSnackbar dismissedBar, int event) {
                if (dismissedBar != getBarAt(SnackbarQueue.this, 0)) {
                    return;
                }
                dismissFirst(SnackbarQueue.this);
                if (hasBars()) {
                    RppSnackbar upcomingBar = getBarAt(SnackbarQueue.this,0);
                    showBarAt(SnackbarQueue.this, upcomingBar, true);
                }
            }

            public void handleShown(RppSnackbar bar) {
                bar.withDuration(0);
                View wrapper = bar.getView();
                wrapper.setTranslationY(-1);
            }
        });
        bar.show();
        // The duration is applied after show(): 1 for a head shown again after a dismissal, 0 for
        // a newly enqueued bar.
        bar.withDuration(show ? 1 : 0);
    }

    /**
     * The newest bar is always placed at index 0. With a bar already showing, the new one preempts
     * it and the old head waits at index 1, returning when the newer one is dismissed. With an
     * empty queue, it becomes the only entry.
     */
    private void enqueue(RppSnackbar bar) {
        RppSnackbar current = getBar(0);
        if (current != null) {
            prependAndShow(bar, current);
        } else {
            queue.add(bar);
        }
        // set callback for displaying the next item once this bar is dismissed
        enqueueCallbacks(bar, false);
    }

    /**
     * Null bars, which createBar returns for invalid input, are ignored. Attaching to a different
     * root than before resets the queue first.
     */
    private static void showBarOn(RppSnackbar bar, View root) {
        if (bar == null) {
            return;
        }
        SnackbarQueue f = getInstance();
        f.attachTo((ViewGroup)root);
        f.enqueue(bar);
    }

    /**
     * Slides the echo at pos between slots over 130 ms and returns that time. It returns 0 when
     * neither flag is set, pos is negative, or the slot has no visible view. pushBack moves the
     * view into pos from the previous slot, or for slot 0 from the bar's own position at alpha 1.
     * moveForward moves it from pos to the previous slot, or for slot 0 onto the bar. Example:
     * pushBack at slot 2 goes from (26, -23, 0.85) to (36, -31, 0.70).
     */
    private int animateView(final int pos, boolean isDismissing, boolean pushBack, boolean moveForward) {
        if (!pushBack && !moveForward) {
            return 0;
        }
        if (pos < 0) {
            return 0;
        }
        final View view = getViewAt(pos);
        if (view == null) {
            return 0;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        float toX = offsetX[pos];
        float toY = offsetY[pos];
        float fromAlpha = alphas[pos];
        float fromX = 0f;
        float fromY;
        float toAlpha;
        if (pushBack) {
            if (pos != 0) {
                // move back from the previous slot
                fromX = offsetX[pos-1];
                fromY = offsetY[pos-1];
                toAlpha = fromAlpha;
                fromAlpha = alphas[pos-1];
            } else {
                toAlpha = fromAlpha;
                fromY = 0f;
                fromAlpha = 1f;
            }
        } else if (moveForward) {
            fromX = offsetX[pos];
            fromY = offsetY[pos];
            if (pos == 0) {
                // the first item moves to the place of the snackbar
                toAlpha = 1f;
                toX = 0f;
                toY = 0f;
            } else {
                toX = offsetX[pos-1];
                toY = offsetY[pos-1];
                toAlpha = alphas[pos-1];
            }
        } else {
            toAlpha = fromAlpha;
            fromY = 0f;
            fromAlpha = 1f;
        }
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "translationX", fromX, toX).setDuration(130);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "translationY", fromY, toY).setDuration(130);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha).setDuration(130);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(anim1,anim2,anim3);
        // The end listener snaps the view to slot pos's resting values. After a moveForward the
        // view therefore jumps back to its own slot, where layoutView's delayed rebinding shows
        // the next bar.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator a) {
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // reset to the resting values of this slot
                view.setTranslationX(getOffsetX(SnackbarQueue.this)[pos]);
                view.setTranslationY(getOffsetY(SnackbarQueue.this)[pos]);
                view.setAlpha(getAlphas(SnackbarQueue.this)[pos]);
            }

            @Override
            public void onAnimationCancel(Animator a) {
            }

            @Override
            public void onAnimationRepeat(Animator a) {
            }
        });
        set.setStartDelay(0);
        set.start();
        // Callers use these 130 ms to delay resizing, rebinding or hiding until the slide ends.
        return 130;
    }


    /**
     * Private, so getInstance is the only way to obtain the queue; reset creates the lists and
     * sets maxVisible.
     */
    private SnackbarQueue() {
        this.reset();
    }

    /**
     * Returns null for a null view, a non-ViewGroup view or a blank title. duration 0 maps to
     * LENGTH_SHORT, 1 to LENGTH_LONG and any other value to LENGTH_INDEFINITE. The view tag from
     * makeTag is what containsTag matches.
     */
    private static RppSnackbar createBar(View view, String title, int duration, String actionText, int color, View.OnClickListener listener) {
        if ((view == null) || (!AppUtils.hasNonBlankText(title))) {
            return null;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        int pc = duration == 0 ? BaseTransientBottomBar.LENGTH_SHORT : duration == 1 ? BaseTransientBottomBar.LENGTH_LONG : BaseTransientBottomBar.LENGTH_INDEFINITE;
        RppSnackbar bar = RppSnackbar.makeSnackbar(view, pc);
        bar.setMessageAndAction(title, actionText, color, listener);
        ((View)bar.getView()).setTag(makeTag(title, actionText));
        return bar;
    }

    /**
     * Action text is appended only when non-blank. Example: ("Saved", "Undo") gives
     * snackbar_tag_SavedUndo, and ("Saved", null) gives snackbar_tag_Saved.
     */
    public static String makeTag(String message, String actionText) {
        String tag = "snackbar_tag_"+message;
        if (AppUtils.hasNonBlankText(actionText)) {
            tag = "snackbar_tag_"+message+actionText;
        }
        return tag;
    }

    private View getViewAt(int pos) {
        View view = null;
        try {
            view = (View)this.views.get(pos);
        } catch (Exception e) {
            // out of range: no view at this slot
        }
        return view;
    }

    /**
     * Synchronized lazy creation; once set, the instance is never replaced.
     */
    public static synchronized SnackbarQueue getInstance() {
        if (instance == null) {
           instance = new SnackbarQueue();
        }
        return instance;
    }

    /**
     * enqueue and the dismiss callback rely on this null return to treat an empty queue as having
     * no current bar.
     */
    private RppSnackbar getBar(int pos) {
        RppSnackbar bar = null;
        try {
            bar = (RppSnackbar)this.queue.get(pos);
        } catch (Exception e) {
            // out of range: no bar at this position
        }
        return bar;
    }

    /**
     * Optionally slides the slot first, then sets it GONE once the returned time has passed; with
     * no animation the post still runs later on the handler's queue. The view is fetched before
     * posting, so a slot without a view does nothing.
     */
    private void hideView(final int pos, int uiMode, boolean show, boolean anim) {
        int pc = animateView(pos, true, show, anim);
        // hide on anim end
        final View view = getViewAt(pos);
        // new Handler() binds to the calling thread's Looper, so this class must be used from a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }, pc);
    }

    /**
     * Builds a bar and shows it after at least the current shared duration, returning it even when
     * it is not shown. With isUnique, a bar whose tag matches a queued one is returned without
     * being shown. msgLength 2 (indefinite) first clears the queue, the echoes and the container.
     */
    public static RppSnackbar make(View view, String title, int msgLength, int delay, String actionText, int color, View.OnClickListener listener, boolean isUnique) {
        final SnackbarQueue f = getInstance();
        final RppSnackbar bar = createBar(view, title, msgLength, actionText, color, listener);
        if (isUnique && bar != null) {
            // check for a duplicate bar, don't add trivial duplication
            if (f.containsTag(makeTag(bar.getMessage(), bar.getActionText()))) {
                return bar;
            }
        }
        if (msgLength == 2) {
            f.setDuration2(250);
            f.reset();
        }
        final View owner = view;
        // The delay is raised to the shared duration, which is then extended to 450 ms plus the
        // delay. Example: a first bar with delay 0 waits 250 ms and sets 700, so a bar made right
        // after waits 700 ms and sets 1150. After 1150 ms with no change, the duration falls back
        // to 250.
        int minimumPc = f.getDuration();
        if (delay <= minimumPc) {
            delay = minimumPc;
        }
        // Reached only if the shared duration is 0 or less, since delay was just raised to it.
        if (delay <= 0) {
            // show now
            f.setDuration2(450);
            showBarOn(bar, view);
        } else {
            // show on delay elapsed
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showNow(bar, owner);
                }
            }, delay);
            f.setDuration2(450+delay);
        }
        return bar;
    }


    /**
     * Redraws echo slots from the deepest up: slots below the smaller of queue size minus 1 and
     * maxVisible are laid out, and the rest are hidden. A push (isDismissing and isNew) slides
     * echoes back, a pop (isDismissing alone) slides them forward, and neither flag moves nothing.
     * Example: after a pop from [A, B, C] the queue is [B, C], so only slot 0 is laid out; it
     * moves onto the bar, then rebinds to C.
     */
    private void relayout(RppSnackbar bar, boolean isNew, boolean isDismissing, int uiMode) {
        int last = size()-1;
        if (last < 0) {
            last = 0;
        }
        boolean anim = false;
        boolean dismiss = false;
        if (isDismissing && isNew) {
            anim = true;
        } else if (isDismissing) {
            dismiss = true;
        }
        // Only a push with at least two queued bars records a size, taken from the bar passed in,
        // which is the one being pushed back.
        if (isNew && last>0) {
            // insert measured size at start of sizeCache
            ArrayList temp = new ArrayList();
            temp.add(0, new int[]{bar.getView().getMeasuredWidth(), bar.getView().getMeasuredHeight()});
            temp.addAll(this.sizeCache);
            this.sizeCache = temp;
        }
        int scan = last > maxVisible ? maxVisible : last;
        for (int i = maxVisible-1;i >= 0; i--) {
            if (i<scan) {
                layoutView(i, bar, uiMode, isNew, anim, dismiss);
            } else {
                hideView(i, uiMode, anim, dismiss);
            }
        }
        // A pop drops the head size entry, matching the bar removed from the queue.
        if (!isNew) {
            if (this.sizeCache.size() > 0) {
                this.sizeCache.remove(0);
            }
        }

    }

    /**
     * Requires a non-empty queue; handleDismissed calls it only after matching the head.
     */
    private void dismissCurrent() {
        queue.remove(0);
        relayout(null, false, true, 1);
    }

    /**
     * Moving to a different non-null parent clears all queued bars and echoes and returns true.
     * The first attach, the same parent or a null parent keeps the state, and the container is set
     * to parent in every case.
     */
    public boolean attachTo(ViewGroup parent) {
        boolean reinit = false;
        if ((this.container != null) && (parent != null)) {
            if (parent != this.container) {
                reset();
                reinit = true;
            }
        }
        this.container = parent;
        return reinit;
    }

    /**
     * Clears queued bars and cached sizes, restores duration 250, detaches the container and
     * removes every echo view from its parent. The sequence bump cancels any pending duration
     * fallback. On the first call, from the constructor, it only creates the lists.
     */
    public void reset() {
        if (this.queue != null) {
            this.queue.clear();
        } else {
            this.queue = new ArrayList();
        }
        if (this.sizeCache != null) {
            this.sizeCache.clear();
        } else {
            this.sizeCache = new ArrayList();
        }
        this.sequence++;
        this.duration = 250;
        this.container = null;
        this.maxVisible = this.offsetX.length;
        if (this.views != null) {
            for (int i = 0;i < this.views.size();i++) {
                hideView(i, 0, false, false);
                View echo = getViewAt(i);
                if (echo != null && echo.getParent() instanceof ViewGroup) {
                    ((ViewGroup) echo.getParent()).removeView(echo);
                }
            }
            this.views.clear();
        } else {
            this.views = new ArrayList();
        }
    }

    /**
     * Matches the view tags set by createBar against every queued bar, including the one on
     * screen.
     */
    public boolean containsTag(String tag) {
        for (RppSnackbar bar : (ArrayList<RppSnackbar>)this.queue) {
            if (bar.getView().getTag().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBars() {
        return size() > 0;
    }

    public int size() {
        return this.queue.size();
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Each call bumps sequence. Any value other than 250 schedules a return to 250 after that many
     * ms, which runs only if no later setDuration2 or reset has happened. Example: value 700 with
     * sequence becoming 5 resets to 250 after 700 ms only if sequence is still 5.
     */
    public void setDuration2(final int value) {
        final int seq = ++sequence;
        this.duration = value;
        if (value == 250) {
            return;
        }

        // fall back to the default once this duration has elapsed, unless it was changed meanwhile
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getSequence(SnackbarQueue.this) == seq) {
                    setDuration2(250);
                }
            }
        }, value);
    }
}
