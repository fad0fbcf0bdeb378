/*
 * Builds a MarkwonEditor for an EditText from the FormatEngine's Markwon instance. It registers a
 * fixed set of edit handlers that restyle markdown while the user types and marks punctuation with
 * RedHighlightSpan. Link clicks go back to the FormatEngine together with the edited field.
 */
package com.lorvivan.roleplayerpages;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;

import io.noties.markwon.editor.MarkwonEditor;
import io.noties.markwon.editor.PersistedSpans;
import io.noties.markwon.editor.handler.EmphasisEditHandler;
import io.noties.markwon.editor.handler.StrongEmphasisEditHandler;

public abstract class MarkwonEditorFactory {

    public static MarkwonEditor createMarkwonEditor(final FormatEngine formatEngine, final EditText editText) {
        // LinkMovementMethod lets clickable spans in the field receive taps, which the link
        // handler's listener needs in order to fire.
        editText.setMovementMethod(LinkMovementMethod.getInstance());
        return MarkwonEditor.builder(formatEngine.getMarkwon())
                .punctuationSpan(RedHighlightSpan.class, new PersistedSpans.SpanFactory() {
                    @Override
                    public RedHighlightSpan create() {
						// PersistedSpans asks this factory whenever it needs a span, so each call
						// returns a fresh instance.
						return new RedHighlightSpan();
					}
                })
				.useEditHandler(new EmphasisEditHandler())
				.useEditHandler(new StrongEmphasisEditHandler())
                .useEditHandler(new EditHandler2())
				.useEditHandler(new CodeSpanEditHandler())
				.useEditHandler(new EditHandler3())
				.useEditHandler(new HeadingEditHandler())
				.useEditHandler(new TableEditHandler())
				.useEditHandler(new BulletSpanEditHandler())
				.useEditHandler(new StrongEmphasisEditHandler2())
                .useEditHandler(new LinkEditHandler(new LinkEditHandler.LinkClickListener() {
                    @Override
                    public void onLinkClick(View widget, String link) {
                        formatEngine.onLinkClick(link, editText);
                    }
                }))
                .build();
    }
}
