/*
 * Re-applies a bullet span over list-marker text while the Markwon editor re-highlights.
 * configurePersistedSpans registers a factory, so persistedSpans.get hands back a span kept
 * between edits. handleMarkdownSpan casts each span it receives and passes it to applyBullet,
 * which looks for a delimited match and places the persisted span on it.
 */
package com.lorvivan.roleplayerpages;

import android.text.Editable;
import android.text.Spannable;
import android.text.style.BulletSpan;

import androidx.annotation.NonNull;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.editor.EditHandler;
import io.noties.markwon.editor.MarkwonEditorUtils;
import io.noties.markwon.editor.PersistedSpans;

class BulletSpanEditHandler implements EditHandler {

    @Override
    public void init(@NonNull Markwon markwon) {
        // Reads the theme from the Markwon instance when the editor initialises this handler.
        theme = markwon.configuration().theme();
    }

    private MarkwonTheme theme;


    private static BulletSpan createBulletSpan() {
        return new BulletSpan();
    }

    @Override
    public void configurePersistedSpans(@NonNull PersistedSpans.Builder builder) {
        // The factory creates a bullet only when no persisted span is available to reuse.
        builder.persistSpan(
                BulletSpan.class,
                () -> createBulletSpan()
        );
    }

    @NonNull
    @Override
    public Class markdownSpanType() {
        return BulletSpan.class;
    }

    @Override
    public void handleMarkdownSpan(
            PersistedSpans persistedSpans,
            Editable editable,
            String input,
            Object span,
            int spanStart,
            int spanTextLength
    ) {
        applyBullet(persistedSpans, editable, input, (BulletSpan) span, spanStart, spanTextLength);
    }

    public void applyBullet(
            PersistedSpans persistedSpans,
            Editable editable,
            String input,
            BulletSpan span,
            int spanStart,
            int spanTextLength
    ) {
        // Searches the input from spanStart for either delimiter string. With no match, nothing is
        // set.
        final MarkwonEditorUtils.Match match = MarkwonEditorUtils.findDelimited(input, spanStart, "* ", "muori");
        if (match != null) {
            // Exclusive-exclusive flags keep text typed at either edge of the match outside the
            // bullet span.
            editable.setSpan(
                    persistedSpans.get(BulletSpan.class),
                    match.start(),
                    match.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
    }

}
