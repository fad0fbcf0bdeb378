package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.noties.markwon.core.spans.StrongEmphasisSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

    @Before
    public void freshDatabase() throws Exception {
        new InventoryJobsTest().freshDatabase();
    }

    /** The titles the notes list shows, top to bottom. */
    private static List<String> titles(Activity notes) {
        List<String> titles = new ArrayList<>();
        collect(notes.findViewById(R.id.recycler), titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        if (view.getId() == R.id.txt1 && view instanceof TextView) titles.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), titles);
        }
    }

    private static int noteId(CharacterDatabase db, int pg, String title) {
        Cursor notes = db.queryItemsByOwner(pg, null);
        int id = -1;
        while (notes.moveToNext()) if (title.equals(notes.getString(1))) id = notes.getInt(0);
        notes.close();
        return id;
    }

    @Test
    public void newNoteIsSavedAndListedFirst() {
        Activity app = StartApp.launch();
        int pg = InventoryJobsTest.newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        db.insertNote(pg, "Old", "old text", db.getNextNoteOrder(pg), "-1", false);

        NotesActivity notes = InventoryJobsTest.open(NotesActivity.class, null);
        assertEquals(List.of("Old"), titles(notes));
        Shadows.shadowOf(notes).clickMenuItem(R.id.menu_new);
        Intent next = Shadows.shadowOf(notes).getNextStartedActivity();
        NotesDetailActivity detail = InventoryJobsTest.open(NotesDetailActivity.class, next);
        ((EditText) detail.findViewById(R.id.edtxt1)).setText("Quest");
        ((EditText) detail.findViewById(R.id.edtxt2)).setText("Find the **tower**");
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_save);

        assertTrue(detail.isFinishing());
        assertEquals(1, db.getNextNoteOrder(pg) - 1);
        assertEquals(List.of("Quest", "Old"), titles(InventoryJobsTest.open(NotesActivity.class, null)));
    }

    @Test
    public void noteShowsMarkdownAndIsEditedThenDeleted() {
        Activity app = StartApp.launch();
        int pg = InventoryJobsTest.newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        db.insertNote(pg, "Map", "the **tower**", 0, "-1", false);
        int id = noteId(db, pg, "Map");

        Intent open = new Intent(app, NotesDetailActivity.class)
                .putExtra(NotesDetailActivity.TYPE_KEY, 1).putExtra(NotesDetailActivity.NOTE_ID_KEY, id);
        NotesDetailActivity detail = InventoryJobsTest.open(NotesDetailActivity.class, open);
        EditText body = detail.findViewById(R.id.edtxt2);
        assertEquals("Map", ((EditText) detail.findViewById(R.id.edtxt1)).getText().toString());
        assertEquals("the tower", body.getText().toString());
        assertEquals(1, ((Spanned) body.getText()).getSpans(4, 9, StrongEmphasisSpan.class).length);

        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_edit);
        StartApp.settle();
        assertEquals("the **tower**", body.getText().toString());
        body.setText("the **old** tower");
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_save);
        Cursor saved = db.getNoteById(id);
        saved.moveToFirst();
        assertEquals("the **old** tower", saved.getString(1));
        saved.close();

        detail.onDialogResult(3, 0, null, null);
        assertEquals(-1, noteId(db, pg, "Map"));
        assertEquals(4, Shadows.shadowOf(detail).getResultCode());
    }

    @Test
    public void notesAreOrderedAndMovedByTheirOrder() {
        Activity app = StartApp.launch();
        int pg = InventoryJobsTest.newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        assertEquals(0, db.getNextNoteOrder(pg));
        for (String title : new String[]{"A", "B", "C", "D"}) db.insertNote(pg, title, "", db.getNextNoteOrder(pg), "", false);
        assertEquals(4, db.getNextNoteOrder(pg));

        // D (order 3) dropped where A (order 0) stands, then B (now 2) dropped where D stands
        db.moveNote(pg, noteId(db, pg, "D"), 3, 0);
        db.moveNote(pg, noteId(db, pg, "B"), 2, 0);
        assertEquals(List.of("C", "A", "D", "B"), titles(InventoryJobsTest.open(NotesActivity.class, null)));
    }
}
