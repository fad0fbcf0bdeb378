package com.lorvivan.roleplayerpages;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import io.noties.markwon.core.spans.LinkSpan;
import io.noties.markwon.editor.AbstractEditHandler;
import io.noties.markwon.editor.PersistedSpans;

/**
 * Editor handler that makes "[text](url)" links clickable while the note is edited; a tap is
 * handed to the listener with the link's url.
 */
class LinkEditHandler extends AbstractEditHandler<LinkSpan> {

    interface LinkClickListener {
        void onLinkClick(View widget, String link);
    }

    private final LinkClickListener listener;

    LinkEditHandler(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void configurePersistedSpans(PersistedSpans.Builder builder) {
        // Each link carries its own url, so its span is created per link and not reused.
    }

    @Override
    public Class<LinkSpan> markdownSpanType() {
        return LinkSpan.class;
    }

    @Override
    public void handleMarkdownSpan(PersistedSpans persistedSpans, Editable editable, String input, LinkSpan span, int spanStart, int spanTextLength) {
        // The raw link is "[text](url)": the span covers it up to the closing parenthesis.
        final int urlStart = input.indexOf("](", spanStart);
        if (urlStart == -1) {
            return;
        }
        final int end = input.indexOf(')', urlStart + 2);
        if (end == -1) {
            return;
        }
        editable.setSpan(new EditLinkSpan(listener, span.getLink()), spanStart, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static class EditLinkSpan extends ClickableSpan {
        private final LinkClickListener listener;
        private final String link;

        EditLinkSpan(LinkClickListener listener, String link) {
            this.listener = listener;
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onLinkClick(widget, link);
            }
        }
    }
}
