/*
 * Reapplies level-2 heading styling in a Markwon editor while the text is edited. init stores the
 * theme, and configurePersistedSpans registers a factory that builds Heading2Span from it. For
 * each HeadingSpan found in the markdown, handleMarkdownSpan passes it to applyHeadingSpan, which
 * places a persisted span from the heading start to the end of its line and ignores other levels.
 */
package com.lorvivan.roleplayerpages;

import android.text.Editable;
import android.text.Spanned;

import androidx.annotation.NonNull;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.core.spans.HeadingSpan;
import io.noties.markwon.editor.EditHandler;
import io.noties.markwon.editor.PersistedSpans;

class HeadingEditHandler implements EditHandler {

    /**
     * Set in init, and read by the span factory, so init has to run before any span is created.
     */
    private MarkwonTheme theme;

    /**
     * A distinct class so that persisted spans, which are looked up by class, can tell level-2
     * headings apart.
     */
    private static class Heading2Span extends HeadingSpan {
        Heading2Span(MarkwonTheme theme) {
            super(theme, 2);
        }
    }

    private Heading2Span newHeadingSpan() {
        return new Heading2Span(theme);
    }

    public void applyHeadingSpan(
            PersistedSpans persistedSpans,
            Editable editable,
            String input,
            HeadingSpan span,
            int start,
            int end
    ) {
        final Class<?> spanClass;
        // Only level 2 maps to a span class; any other level gives null and is skipped.
        switch (span.getLevel()) {
            case 2:
                spanClass = Heading2Span.class;
                break;
            default:
                spanClass = null;
                break;
        }

        if (spanClass != null) {
            //lo span arriva fino a fine riga
            int indexOfNewLine = input.indexOf('\n', end + start);
            if (indexOfNewLine < 0) {
                indexOfNewLine = input.length();
            }
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
            editable.setSpan(
                    persistedSpans.get(spanClass),
                    start,
                    indexOfNewLine,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
    }

    @Override
    public void configurePersistedSpans(@NonNull PersistedSpans.Builder builder) {
        builder.persistSpan(Heading2Span.class, this::newHeadingSpan);
    }

    @Override
    public void handleMarkdownSpan(
            @NonNull PersistedSpans persistedSpans,
            @NonNull Editable editable,
            @NonNull String input,
            @NonNull Object span,
            int spanStart,
            int spanTextLength
    ) {
        applyHeadingSpan(persistedSpans, editable, input, (HeadingSpan) span, spanStart, spanTextLength);
    }

    @Override
    public void init(@NonNull Markwon markwon) {
        theme = markwon.configuration().theme();
    }

    @NonNull
    @Override
    public Class<?> markdownSpanType() {
        return HeadingSpan.class;
    }
}
