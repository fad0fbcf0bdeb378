/*
 * Drives a card-shaped action button. A style call tints the card, looks up its child views and
 * fills in icon, title and subtitle; the chainable setters then adjust it. Setters that touch
 * views need a style call first, because bindViews is what assigns them. showLayout reveals the
 * secondary layout, which hides again after a delay or on the first touch of a trigger view. Taps,
 * long presses and hiding are reported to one ActionListener as numbered events.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class FabController {
    private Context context;

    private ImageView iconImage;
    private CardView cardView;

    private View layout1;
    private View layout2;
    private View rightButton;

    private TextView titleText;
    private TextView subtitleText;

    private ActionListener listener;

    /**
     * Written by setRotating and holds the last rotating flag, not the card's visibility.
     */
    private boolean visible = false;
    private boolean autoHide = false;

    public void showCard() {
        cardView.setVisibility(View.VISIBLE);
    }

    public void hideCard() {
        cardView.setVisibility(View.GONE);
    }

    public void hideLayout() {
        // Exceptions are swallowed, so before a style call (layout2 still null) this does nothing;
        // event 2 is sent only when the hide succeeds.
        try {
            layout2.setVisibility(View.GONE);
            notifyListener(2);
        } catch (Exception ex) {}
    }

    public FabController setRightButtonVisible(boolean visible) {
        if(visible) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Caches the card's children by id, then applies the three optional resources; a null resource
     * hides that view.
     */
    private FabController bindViews(Context context, CardView card, Integer icon, Integer title, Integer subtitle) {
        this.context = context;
        this.cardView = card;

        this.layout1 = card.findViewById(R.id.big_fab_lay1);
        this.layout2 = card.findViewById(R.id.big_fab_lay2);
        this.iconImage = card.findViewById(R.id.big_fab_img);
        this.titleText = card.findViewById(R.id.big_fab_txt);
        this.subtitleText = card.findViewById(R.id.big_fab_txt_sub);
        this.rightButton = card.findViewById(R.id.big_fab_btn_right);

        setImage(icon);
        setTitle(title);
        setSubtitle(subtitle);

        return this;
    }

    public FabController setAutoHide(boolean autoHide, View view) {
        this.autoHide = autoHide;

        if(autoHide) {
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one. The hide fires 2500 ms later even if the layout was hidden and shown again
            // in the meantime.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLayout();
                }
            }, 2500);
        }

        if(view != null) {
            // One-shot: the first touch hides the layout and removes this listener; returning
            // false lets the view handle the touch as usual.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideLayout();
                    view.setOnTouchListener(null);
                    return false;
                }
            });
        }

        return this;
    }

    /**
     * If layout2 is missing, the exception also skips the auto-hide setup.
     */
    public void showLayout(boolean autoHide, View triggerView) {
        try {
            layout2.setVisibility(View.VISIBLE);
            setAutoHide(autoHide, triggerView);
        } catch (Exception ex) {}
     }

    private Bundle buildExtras() {
        return null;
    }

    /**
     * Codes sent: 1 main tap, 2 layout hidden, 3 main long press, 4 right button tap, 5 right
     * button long press; extras are always null.
     */
    private void notifyListener(int event) {
        if(listener != null) {
            listener.onAction(event, buildExtras());
        }
     }

    /**
     * The blue and green variants differ only in tint; rotating starts the icon animation and
     * listening shows the right button.
     */
    public FabController setBlueStyle(Context context, CardView cardView, Integer icon, Integer title, Integer subtitle,
                                      boolean rotating, boolean listening) {
        AppUtils.tintCardBackground(context, R.color.miocol_desaturato_blu_scuro, cardView);
        return bindViews(context, cardView, icon, title, subtitle)
                    .setRotating(rotating)
                    .setRightButtonVisible(listening);
    }

    public FabController setGreenStyle(Context context, CardView cardView, Integer icon, Integer title, Integer subtitle,
                                    boolean rotating, boolean listening) {
        AppUtils.tintCardBackground(context, R.color.miocol_desaturato_verde, cardView);
        return bindViews(context, cardView, icon, title, subtitle)
                .setRotating(rotating)
                .setRightButtonVisible(listening);
    }

    public FabController setRotating(boolean rotating) {
            visible = rotating;
            if(rotating) {
                // Starts the animation after 700 ms; passing false makes no call, so a running
                // animation is left alone.
                AppUtils.animateWithDelay(context, iconImage, R.anim.rotate_twice_small, 700);
            }
        return this;
    }

    public void setImage(Integer image) {
        if(image == null) iconImage.setVisibility(View.GONE);
        else {
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setImageResource(image);
        }
    }

    public void setTitle(Integer title) {
        if(title == null) titleText.setVisibility(View.GONE);
        else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(context.getString(title));
        }
    }

    public void setSubtitle(Integer subtitle) {
        if(subtitle == null) subtitleText.setVisibility(View.GONE);
        else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(context.getString(subtitle));
            AppUtils.marqueeText(subtitleText);
        }
    }

    public FabController setListener(final ActionListener listener) {
        this.listener = listener;
        // Handlers are wired only when a listener is given and views are bound. A call made before
        // the style call wires nothing, and the style call does not wire them later. A later null
        // listener leaves the handlers in place, but they then do nothing.
        if(listener != null && cardView != null) {
            layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyListener(1);
                }
            });

            layout1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    notifyListener(3);
                    return true;
                }
            });

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyListener(4);
                }
            });

            rightButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    notifyListener(5);
                    return true;
                }
            });
        }
        return this;
    }

    public interface ActionListener {
        boolean onAction(int action, Bundle extras);
    }
}
