/*
 * Lets the Markwon editor reapply TableSpan styling while text is edited. TableSpan is registered
 * as a persisted span built through its constructor, and each table span found in the markdown is
 * passed to applyTableSpan. That method looks in the syntax for text delimited by " | " from the
 * start offset and places a persisted span over the match.
 */
package com.lorvivan.roleplayerpages;

import android.text.Editable;
import android.text.Spanned;

import androidx.annotation.NonNull;

import io.noties.markwon.editor.AbstractEditHandler;
import io.noties.markwon.editor.MarkwonEditorUtils;
import io.noties.markwon.editor.PersistedSpans;
import io.noties.markwon.ext.tables.TableSpan;

class TableEditHandler extends AbstractEditHandler<TableSpan> {

  @Override
  public void configurePersistedSpans(PersistedSpans.Builder pbSpans) {
    pbSpans.persistSpan(TableSpan.class, TableSpan::new);
  }

  @Override
  public Class<TableSpan> markdownSpanType() {
    return TableSpan.class;
  }

  @Override
  public void handleMarkdownSpan(@NonNull PersistedSpans pbSpans, @NonNull Editable editable,
                                 @NonNull String syntax, @NonNull TableSpan tableSpan, int start, int end)
  {
    applyTableSpan(pbSpans, editable, syntax, tableSpan, start, end);
  }

  public void applyTableSpan(@NonNull PersistedSpans pbSpans, @NonNull Editable editable,
                             @NonNull String syntax, @NonNull TableSpan tableSpan, int start, int end) {

    // findDelimited returns null when no " | "-delimited text is found, and then no span is set.
    final MarkwonEditorUtils.Match match = MarkwonEditorUtils.findDelimited(syntax, start, " | ", " | ");

    if (match != null) {
      final TableSpan span = pbSpans.get(TableSpan.class);

      editable.setSpan(
        span,
        match.start(),
        match.end(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      );
    }
  }
  
}
