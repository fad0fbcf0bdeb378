/*
 * Decides for each touch whether it belongs to a link. ACTION_DOWN records the clickable span
 * under the finger and the time of the press. ACTION_UP, if the finger is released on that same
 * span, calls onLinkClicked or onLinkLongClicked depending on how long the press lasted. Other
 * events, and touches not handled here, go on to LinkMovementMethod. findSpan maps a touch to the
 * character under it, and linkOf turns the span into the string the listeners receive. pressedSpan
 * and pressTime hold the state of one gesture between down and up.
 */
package com.lorvivan.roleplayerpages;

import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import io.noties.markwon.ext.tables.TableRowSpan;

/**
 * Movement method for rendered Markdown: a tap on a link goes to the click listener, a long press
 * to the long click listener, each with the link's url. A link a listener does not consume opens
 * as usual. With disableLinks, taps on links do nothing. A plain text stays unclickable, so a touch off
 * its links and tables, or on any with disableLinks, reaches the view that holds it (a list row).
 */
class LinkClickHandler extends LinkMovementMethod {

    interface TextClickListener {
        boolean onTextClick(TextView textView, String clickedString);
    }

    interface TextLongClickListener {
        boolean onTextLongClick(TextView textView, String clickedString);
    }

    private final boolean disableLinks;
    private TextClickListener clickListener;
    private TextLongClickListener longClickListener;
    private ClickableSpan pressedSpan;
    private long pressTime;

    static LinkClickHandler newInstance(boolean disableLinks) {
        return new LinkClickHandler(disableLinks);
    }

    private LinkClickHandler(boolean disableLinks) {
        this.disableLinks = disableLinks;
    }

    LinkClickHandler setTextClickListener(TextClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    LinkClickHandler setTextLongClickListener(TextLongClickListener listener) {
        this.longClickListener = listener;
        return this;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        super.initialize(widget, text);
        // Editable text keeps its own click handling. Only display text gives up being clickable,
        // so its container can take taps and long presses.
        if (!widget.onCheckIsTextEditor()) {
            widget.setClickable(false);
            widget.setLongClickable(false);
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedSpan = findSpan(widget, buffer, event, ClickableSpan.class);
                pressTime = event.getEventTime();
                // Claiming the down event on a link or a table row keeps the rest of the gesture
                // coming here, so the release can be matched.
                if (!disableLinks && (pressedSpan != null || findSpan(widget, buffer, event, TableRowSpan.class) != null)) {
                    return true;
                }
                // Returning false makes the view refuse the gesture, so the touch goes on to its
                // parent.
                if (!widget.onCheckIsTextEditor()) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                ClickableSpan span = findSpan(widget, buffer, event, ClickableSpan.class);
                // Both ends must hit the same span. Pressing one link and releasing on another, or
                // off any link, is not a click.
                boolean samePress = span != null && span == pressedSpan;
                pressedSpan = null;
                if (samePress) {
                    // A long press is judged only on release. With a 400 ms timeout, a 450 ms hold
                    // is a long click and a 300 ms one is a tap.
                    if (event.getEventTime() - pressTime >= ViewConfiguration.getLongPressTimeout()) {
                        onLinkLongClicked(widget, span);
                    } else {
                        onLinkClicked(widget, span);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pressedSpan = null;
                break;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /** Hands the link to the click listener; if it is not consumed, the span opens it. */
    public void onLinkClicked(TextView widget, ClickableSpan span) {
        if (disableLinks) {
            return;
        }
        String link = linkOf(widget, span);
        if (clickListener == null || !clickListener.onTextClick(widget, link)) {
            span.onClick(widget);
        }
    }

    private void onLinkLongClicked(TextView widget, ClickableSpan span) {
        if (disableLinks) {
            return;
        }
        if (longClickListener != null) {
            longClickListener.onTextLongClick(widget, linkOf(widget, span));
        }
    }

    private static String linkOf(TextView widget, ClickableSpan span) {
        if (span instanceof URLSpan) {
            return ((URLSpan) span).getURL();
        }
        // Other clickable spans report the text they cover.
        CharSequence text = widget.getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            if (start >= 0 && end >= start) {
                return spanned.subSequence(start, end).toString();
            }
        }
        // A span that is no longer in the text gives null, and the listeners receive that null as
        // the link.
        return null;
    }

    private static <T> T findSpan(TextView widget, Spannable buffer, MotionEvent event, Class<T> type) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        // Turns the touch into layout coordinates by removing the padding and adding the scroll.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        // A zero-length range at the offset yields the spans covering that character. When several
        // overlap, the first one returned is used.
        T[] spans = buffer.getSpans(offset, offset, type);
        return spans.length > 0 ? spans[0] : null;
    }
}
