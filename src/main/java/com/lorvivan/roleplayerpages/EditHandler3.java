package com.lorvivan.roleplayerpages;

import android.text.Editable;
import android.text.Spanned;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.core.spans.BlockQuoteSpan;
import io.noties.markwon.editor.AbstractEditHandler;
import io.noties.markwon.editor.PersistedSpans;

/**
 * Editor handler that keeps the block quote margin on "> " text while it is edited.
 */
class EditHandler3 extends AbstractEditHandler<BlockQuoteSpan> {

    private MarkwonTheme theme;

    @Override
    public void init(Markwon markwon) {
        // The theme must be read before the first persisted span is built.
        theme = markwon.configuration().theme();
    }

    @Override
    public void configurePersistedSpans(PersistedSpans.Builder builder) {
        builder.persistSpan(BlockQuoteSpan.class, this::newQuoteSpan);
    }

    private BlockQuoteSpan newQuoteSpan() {
        return new BlockQuoteSpan(theme);
    }

    @Override
    public Class<BlockQuoteSpan> markdownSpanType() {
        return BlockQuoteSpan.class;
    }

    @Override
    public void handleMarkdownSpan(PersistedSpans persistedSpans, Editable editable, String input, BlockQuoteSpan span, int spanStart, int spanTextLength) {
        // A quote runs from its first line to the next blank line, or to the end of the text.
        int end = input.indexOf("\n\n", spanStart);
        if (end == -1) {
            end = input.length();
        }
        if (end > spanStart) {
            editable.setSpan(persistedSpans.get(BlockQuoteSpan.class), spanStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
