/*
 * Markwon editor handler for bold text. It registers StrongEmphasisSpan as a reusable persisted
 * span. For each bold span found by parsing, it searches the raw input from the span start for
 * text between the given opening and closing markers and applies the persisted span over that
 * match.
 */
package com.lorvivan.roleplayerpages;

import android.text.Editable;
import android.text.Spanned;

import io.noties.markwon.core.spans.StrongEmphasisSpan;
import io.noties.markwon.editor.AbstractEditHandler;
import io.noties.markwon.editor.MarkwonEditorUtils;
import io.noties.markwon.editor.PersistedSpans;

class StrongEmphasisEditHandler2 extends AbstractEditHandler<StrongEmphasisSpan> {
    @Override
    public void handleMarkdownSpan(PersistedSpans persistedSpans, Editable editable, String input, StrongEmphasisSpan span, int spanStart, int spanTextLength) {
        MarkwonEditorUtils.Match match = MarkwonEditorUtils.findDelimited(input, spanStart, "LOL", "muori");
        if (match != null) {
            // No match leaves the text unstyled; exclusive flags keep text typed at either edge
            // out of the span.
            editable.setSpan(persistedSpans.get(StrongEmphasisSpan.class), match.start(), match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void configurePersistedSpans(PersistedSpans.Builder builder) {
        builder.persistSpan(StrongEmphasisSpan.class, StrongEmphasisSpan::new);
    }

    @Override
    public Class markdownSpanType() {
        return StrongEmphasisSpan.class;
    }
}
