/*
 * Markwon editor handler that marks text between ~~ delimiters with a strikethrough span while the
 * user edits. configurePersistedSpans registers a factory so that each handled span reuses a
 * persisted StrikethroughSpan. handleMarkdownSpan passes its arguments to applyStrikethrough.
 */
package com.lorvivan.roleplayerpages;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import io.noties.markwon.editor.AbstractEditHandler;
import io.noties.markwon.editor.MarkwonEditorUtils;
import io.noties.markwon.editor.PersistedSpans;

class EditHandler2 extends AbstractEditHandler<StrikethroughSpan> {

    @Override public void configurePersistedSpans(PersistedSpans.Builder builder) {
        builder.persistSpan(StrikethroughSpan.class, StrikethroughSpan::new);
    }

    @Override public Class<StrikethroughSpan> markdownSpanType() {
        return StrikethroughSpan.class;
    }

    @Override public void handleMarkdownSpan(PersistedSpans persistedSpans, Editable editable, String input, StrikethroughSpan span, int spanStart, int spanTextLength) {
        applyStrikethrough(persistedSpans, editable, input, span, spanStart, spanTextLength);
    }

    void applyStrikethrough(
            PersistedSpans persistedSpans,
            Editable editable,
            String input,
            StrikethroughSpan span,
            int spanStart,
            int spanTextLength
    ) {
        final String marker = "~~";
        // Searches the input from spanStart for a ~~-delimited region; the span covers the
        // returned match bounds, and nothing is applied when there is no match. The exclusive
        // flags keep text typed right at either edge out of the span.
        final MarkwonEditorUtils.Match matchLeft = MarkwonEditorUtils.findDelimited(input, spanStart, marker);
        if (matchLeft != null) {
            editable.setSpan(
                    persistedSpans.get(StrikethroughSpan.class),
                    matchLeft.start(),
                    matchLeft.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

}
