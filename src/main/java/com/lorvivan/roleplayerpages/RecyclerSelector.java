/*
 * Shows or hides a selection marker on a recycler row, following the engine's selection mode. It
 * switches between an add icon and a check icon and dims rows that the engine reports as filtered
 * or excluded. A hide can wait until its animation plays, and a later show cancels it through the
 * shared pendingHide field.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class RecyclerSelector extends RelativeLayout {
    private int animationDuration = 250;
    private int[] icons;
    private float disabledAlpha = .6f;
    private Runnable pendingHide;

    public RecyclerSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        // icons[0] is the unselected icon and icons[1] the selected one; the white set is used
        // with the dark theme.
        if (AppUtils.applyDarkTheme(getContext()))
            setIcons(R.drawable.ic_add_circle_outline_white_48dp, R.drawable.ic_round_check_circle_white_48dp);
        else
            setIcons(R.drawable.ic_add_circle_outline_black_48dp, R.drawable.ic_round_check_circle_black_48dp);
    }

    public void setIcons(int... icons) { this.icons = icons; }

    public void bindState(RecyclerEngine engine, int position, boolean animation) {
        //controlla lo stato di selezione per stabilire se mostrare o nascondere il selettore
        if (engine.isSelectionActive()) {
            updateIcon(engine.containsSelected(position));

            if (animation)
                showWithAnimation(engine.getHeaderId());
            else
                showWithAnimation(null);

            // Full opacity only when isNotMartedFiltered and isNotExcluded both hold for the
            // position; otherwise the row is drawn at 0.6.
            setAlpha(engine.isNotMartedFiltered(position) && engine.isNotExcluded(position) ? 1.0f : disabledAlpha);
        } else {
            if (animation)
                hideAfterDelay(engine.getFooterId(), engine.getMaxItems());
            else
                hideAfterDelay(null, engine.getMaxItems());
        }
    }

    private void setIconState(boolean selected, boolean animation) {
        if (selected) {
            ((ImageView) findViewById(R.id.recycler_selector_icon)).setImageResource(icons[1]);
        } else {
            ((ImageView) findViewById(R.id.recycler_selector_icon)).setImageResource(icons[0]);
        }
    }

    private void updateIcon(boolean selected) {
        setIconState(selected, false);
    }

    private void showWithAnimation(Integer animazione) {
        // Clearing pendingHide makes any hide runnable already posted fail its identity check, so
        // the row stays visible.
        pendingHide = null;
        if (getVisibility() == VISIBLE) return;

        setVisibility(VISIBLE);

        if (animazione != null)
            AppUtils.animateView(getContext(), this, animazione);
    }

    private void hideAfterDelay(Integer animation, final int nasconditostato) {
        if (getVisibility() == INVISIBLE || getVisibility() == GONE) return;

        if (animation == null)
            setVisibility(nasconditostato);
        else {
            int animationDurationReceived = AppUtils.animateView(getContext(), this, animation);

            pendingHide = new Runnable() {
                @Override
                public void run() {
                    if (pendingHide == this) {
                        pendingHide = null;
                        setVisibility(nasconditostato);
                    }
                }
            };
            // The hide comes 100 ms before the animation ends, so a 250 ms animation hides the
            // view after 150 ms. A newer hide or a show replaces pendingHide, and this runnable
            // then does nothing.
            new Handler().postDelayed(pendingHide, animationDurationReceived - 100);
        }
    }
}
