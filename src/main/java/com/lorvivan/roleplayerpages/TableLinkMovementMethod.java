/*
 * Handles taps on links inside Markwon tables. On finger lift, the touch point is mapped to the
 * TableRowSpan under it, then to the cell's own Layout, and the first ClickableSpan at that spot
 * goes to the LinkClickHandler. Touches not resolved inside a table fall through to the handler's
 * own onTouchEvent. create is a static factory that only calls the constructor.
 */
package com.lorvivan.roleplayerpages;

import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TableRowSpan;

class TableLinkMovementMethod extends TableAwareMovementMethod {
    private final LinkClickHandler linkHandler;

    public static TableLinkMovementMethod create(LinkClickHandler linkClickHandler) {
        return new TableLinkMovementMethod(linkClickHandler);
    }

    public boolean handleTableClick(TextView widget, Spannable buffer, MotionEvent event) {
        // ACTION_UP means finger was lifted
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Padding is removed and scroll is added, converting view coordinates into text-layout
        // coordinates.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        final Layout layout = widget.getLayout();
        final int line = layout.getLineForVertical(y);
        final int lineOffsetHorizontal = layout.getOffsetForHorizontal(line, x);

        // find row span
        final TableRowSpan[] rowSpans = buffer.getSpans(
                lineOffsetHorizontal,
                lineOffsetHorizontal,
                TableRowSpan.class);
        if (rowSpans.length == 0) {
            return false;
        }
        // When several row spans overlap, the first one is used.
        final TableRowSpan rowSpan = rowSpans[0];

        // now, we have to find cell with specified x
        final Layout cellLayout = rowSpan.findLayoutForHorizontalOffset(x);
        if (cellLayout == null) {
            return false;
        }

        final int cellLineOffsetHorizontal;
        {
            // y is made relative to the row's line top, and x is reduced modulo the cell width,
            // which assumes equal-width cells. For example, with cellWidth 200, x 450 gives cellX
            // 50 in the third cell.
            final int cellY = y - layout.getLineTop(line);
            final int cellX = x % rowSpan.cellWidth();
            final int cellLine = cellLayout.getLineForVertical(cellY);
            cellLineOffsetHorizontal = cellLayout.getOffsetForHorizontal(cellLine, cellX);
        }

        final ClickableSpan[] clickableSpans = ((Spanned) cellLayout.getText())
                .getSpans(cellLineOffsetHorizontal, cellLineOffsetHorizontal, ClickableSpan.class);
        // Returning true consumes the event, so the fallback handler is skipped.
        if (clickableSpans.length > 0) {
            linkHandler.onLinkClicked(widget, clickableSpans[0]);
            return true;
        }

        return false;
    }

    public TableLinkMovementMethod(LinkClickHandler linkClickHandler) {
        super(linkClickHandler);
        this.linkHandler = linkClickHandler;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // The || short-circuits, so linkHandler.onTouchEvent runs only when no table link was
        // clicked.
        return handleTableClick(widget, buffer, event)//in table click is handled
                || linkHandler.onTouchEvent(widget, buffer, event);
    }
}
