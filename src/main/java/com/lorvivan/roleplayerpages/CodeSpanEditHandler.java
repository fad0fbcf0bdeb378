/*
 * Styles inline code in a Markwon Markdown editor. init must run first, because it captures the
 * theme that every CodeSpan is built from. configurePersistedSpans registers CodeSpan as a
 * persisted type built through newCodeSpan. When the editor reports a CodeSpan, handleMarkdownSpan
 * casts it and forwards it to applyCodeSpan, which finds the backtick-delimited text in the raw
 * input and marks it with the persisted span.
 */
package com.lorvivan.roleplayerpages;

import android.text.Editable;
import android.text.Spannable;

import androidx.annotation.NonNull;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.core.spans.CodeSpan;
import io.noties.markwon.editor.EditHandler;
import io.noties.markwon.editor.MarkwonEditorUtils;
import io.noties.markwon.editor.PersistedSpans;

class CodeSpanEditHandler implements EditHandler {

    private MarkwonTheme theme;

    @Override
    public void init(@NonNull Markwon markwon) {
        theme = markwon.configuration().theme();
    }

    @Override
    public void configurePersistedSpans(@NonNull PersistedSpans.Builder builder) {
        builder.persistSpan(CodeSpan.class, this::newCodeSpan);
    }

    /**
     * Factory for persisted CodeSpans; if it runs before init, the span gets a null theme.
     */
    private CodeSpan newCodeSpan() {
        return new CodeSpan(theme);
    }

    @Override
    public void handleMarkdownSpan(@NonNull PersistedSpans persistedSpans, @NonNull Editable editable, @NonNull String input, @NonNull Object span, int spanStart, int spanTextLength) {
        applyCodeSpan(persistedSpans, editable, input, (CodeSpan) span, spanStart, spanTextLength);
    }

    @Override
    @NonNull
    public Class<CodeSpan> markdownSpanType() {
        return CodeSpan.class;
    }

    public void applyCodeSpan(@NonNull PersistedSpans persistedSpans,
                              @NonNull Editable editable,
                              @NonNull String input,
                              @SuppressWarnings("unused")
                              @NonNull CodeSpan markdownSpan,
                              int spanStart,
                              int spanTextLength) {
        // Searches the raw input from spanStart for text delimited by a backtick. The reported
        // span is ignored; only this match decides the range.
        final MarkwonEditorUtils.Match match = MarkwonEditorUtils.findDelimited(input, spanStart, "`");

        // A null match leaves the text unstyled rather than guessing a range.
        if (match != null) {
            // EXCLUSIVE_EXCLUSIVE keeps characters typed at either edge of the match outside the
            // code styling.
            editable.setSpan(
                    persistedSpans.get(CodeSpan.class),
                    match.start(),
                    match.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
    }
}
