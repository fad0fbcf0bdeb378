/*
 * Robolectric tests of the notes screens: list order, the detail editor's markdown view, edit,
 * save and delete, unsaved text kept across a back press or a recreated screen, the format tools,
 * links in a note, and inserting an image from a gallery served by a local ContentServer. Most
 * tests reset the database, launch the app, make a character, insert notes straight into
 * CharacterDatabase, then drive NotesActivity and NotesDetailActivity by clicks and menu items,
 * calling StartApp.settle after each step that posts work. The helpers read titles and rows from
 * the list's views, force a layout on a RecyclerView before searching its holders, and read note
 * ids back from the database.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.noties.markwon.core.spans.StrongEmphasisSpan;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lorvivan.roleplayerpages.server.ContentServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

    @Before
    public void freshDatabase() throws Exception {
        // Reuses InventoryJobsTest's per-test setup, so both classes start from the same database
        // state.
        new InventoryJobsTest().freshDatabase();
    }

    /** The titles the notes list shows, top to bottom. */
    private static List<String> titles(Activity notes) {
        List<String> titles = new ArrayList<>();
        // Walks the whole recycler depth first, so titles come out in child order, which is the
        // list's top-to-bottom order.
        collect(notes.findViewById(R.id.recycler), titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        // Any TextView with the id txt1 counts, at any depth; a view group is then searched
        // through all of its children.
        if (view.getId() == R.id.txt1 && view instanceof TextView) titles.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), titles);
        }
    }

    /** The texts of the notes list's rows (txt1 and txt2), top to bottom, and their holders. */
    private static List<RecyclerView.ViewHolder> rows(NotesActivity notes, List<String> texts) {
        RecyclerView list = notes.findViewById(R.id.recycler);
        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(list.getChildAt(i), row);
            // A child with no txt1 text is skipped, so the texts and holders lists stay parallel
            // and hold note rows only.
            if (row.isEmpty()) continue;
            // Each entry is "title / description", for example "Second / Second words"; a caller
            // takes the title back by splitting on " / ".
            texts.add(row.get(0) + " / " + ((TextView) list.getChildAt(i).findViewById(R.id.txt2)).getText());
            holders.add(list.getChildViewHolder(list.getChildAt(i)));
        }
        return holders;
    }

    /** From LoadApp to the last character's sheet, then its notes by the bottom bar's fourth tab. */
    private static NotesActivity notesFromTheSheet() {
        Activity sheet = StartApp.launch();
        sheet.findViewById(R.id.btmBar_4).performClick();
        // The fourth tab of the sheet's bottom bar opens NotesActivity; its start intent is read
        // from the sheet and the activity is built from it.
        return InventoryJobsTest.open(NotesActivity.class, Shadows.shadowOf(sheet).getNextStartedActivity());
    }

    /** Taps the format tool with the given id in the detail's format panel, on the given tab. */
    private static void clickTool(NotesDetailActivity detail, int tab, int toolId) {
        TabLayout tabs = detail.findViewById(R.id.format_tabs);
        // The tab must be selected first, because the recycler shows only the tools of the
        // selected tab.
        tabs.selectTab(tabs.getTabAt(tab));
        RecyclerView tools = detail.findViewById(R.id.format_recycler);
        // The recycler is measured and laid out by hand at 3000 by 400 px, so its rows exist as
        // children before they are searched.
        tools.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        tools.layout(0, 0, 3000, 400);
        RecyclerEngine adapter = (RecyclerEngine) tools.getAdapter();
        for (int i = 0; i < tools.getChildCount(); i++) {
            RecyclerEngine.RecyclerHolder holder = (RecyclerEngine.RecyclerHolder) tools.getChildViewHolder(tools.getChildAt(i));
            try {
                // A holder that getItemIdOf cannot map to an id throws; it is skipped as not being
                // a tool row.
                if (adapter.getItemIdOf(holder) != toolId) continue;
            } catch (Exception notARow) {
                continue;
            }
            holder.itemView.performClick();
            StartApp.settle();
            return;
        }
        // The message gives the counts of children and items, whether the recycler is shown and
        // the number of tabs, to show why no tool matched.
        throw new AssertionError("no format tool " + toolId + " among " + tools.getChildCount() + " of " + adapter.getItemCount()
                + " shown " + tools.isShown() + " tabs " + tabs.getTabCount());
    }

    /** The first laid-out row of the given view type in a list. */
    private static RecyclerEngine.RecyclerHolder rowOfType(RecyclerView list, int viewType) {
        // The list is laid out at 1000 by 3000 px first, so the rows exist as children; the first
        // child holder whose viewType matches is returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerEngine.RecyclerHolder holder = (RecyclerEngine.RecyclerHolder) list.getChildViewHolder(list.getChildAt(i));
            if (holder.viewType == viewType) return holder;
        }
        throw new AssertionError("no row of type " + viewType);
    }

    private static int noteId(CharacterDatabase db, int pg, String title) {
        // Column 0 holds the id and column 1 the title; if two notes share a title, the id of the
        // last one in the cursor wins.
        Cursor notes = db.queryItemsByOwner(pg, null);
        int id = -1;
        while (notes.moveToNext()) if (title.equals(notes.getString(1))) id = notes.getInt(0);
        notes.close();
        // Returns -1 when no note has the title, which the delete test uses to prove a note is
        // gone.
        return id;
    }

    @Test
    public void newNoteIsSavedAndListedFirst() {
        Activity app = StartApp.launch();
        int pg = InventoryJobsTest.newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        // Old takes order 0, the first value getNextNoteOrder gives for an empty character.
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
        // The new note took order 1, one above Old, so the next order is now 2.
        assertEquals(1, db.getNextNoteOrder(pg) - 1);
        // The list shows higher orders first, so Quest (order 1) comes before Old (order 0).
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
        // The body renders the markdown, so the asterisks are gone from the text.
        assertEquals("the tower", body.getText().toString());
        // In "the tower", indices 4 to 9 cover "tower", which must carry exactly one bold span.
        assertEquals(1, ((Spanned) body.getText()).getSpans(4, 9, StrongEmphasisSpan.class).length);

        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_edit);
        StartApp.settle();
        // Edit mode shows the raw markdown again, asterisks included.
        assertEquals("the **tower**", body.getText().toString());
        body.setText("the **old** tower");
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_save);
        Cursor saved = db.getNoteById(id);
        saved.moveToFirst();
        // Column 1 of getNoteById's row holds the body.
        assertEquals("the **old** tower", saved.getString(1));
        saved.close();

        // A dialog result with these arguments deletes the note; the note's title can then no
        // longer be found, and the activity's result code becomes 4.
        detail.onDialogResult(3, 0, null, null);
        assertEquals(-1, noteId(db, pg, "Map"));
        assertEquals(4, Shadows.shadowOf(detail).getResultCode());
    }

    /** A title edited again after a save is asked about on leaving the editor, and the offered save keeps it. */
    @Test
    public void aTitleEditedAgainAfterASaveIsOfferedForSavingOnBack() {
        Activity app = StartApp.launch();
        int pg = InventoryJobsTest.newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        db.insertNote(pg, "Map", "the tower", db.getNextNoteOrder(pg), "", false);
        NotesActivity notes = notesFromTheSheet();
        // With a single note, the first row is that note.
        rows(notes, new ArrayList<>()).get(0).itemView.performClick();
        NotesDetailActivity detail = InventoryJobsTest.open(NotesDetailActivity.class, Shadows.shadowOf(notes).getNextStartedActivity());
        EditText title = detail.findViewById(R.id.edtxt1);
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_edit);
        StartApp.settle();
        title.setText("Old map");
        // This first save stores "Old map"; the second edit below changes the title again without
        // saving.
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_save);
        StartApp.settle();
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_edit);
        StartApp.settle();
        title.setText("New map");
        // Leaving with the unsaved title opens a prompt instead of closing the screen.
        detail.onBackPressed();
        StartApp.settle();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
        // The prompt's button labelled with the save string is found by its text and tapped, which
        // stores "New map".
        CharacterJobsTest.find(prompt.getWindow().getDecorView(), detail.getString(R.string.save)).performClick();
        StartApp.settle();
        assertTrue(noteId(db, pg, "New map") >= 0);
    }

    /** A note's body edited and not yet saved stays in the editor when the screen turns, and is saved from there. */
    @Test
    public void aNotesUnsavedBodyStaysWhenTheScreenTurns() {
        Activity app = StartApp.launch();
        int pg = InventoryJobsTest.newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        db.insertNote(pg, "Map", "the tower", db.getNextNoteOrder(pg), "", false);
        NotesActivity notes = notesFromTheSheet();
        rows(notes, new ArrayList<>()).get(0).itemView.performClick();
        // Built through an ActivityController so the same screen can be recreated below.
        ActivityController<NotesDetailActivity> screen = Robolectric.buildActivity(NotesDetailActivity.class, Shadows.shadowOf(notes).getNextStartedActivity()).setup();
        StartApp.settle();
        Shadows.shadowOf(screen.get()).clickMenuItem(R.id.menu_edit);
        StartApp.settle();
        ((EditText) screen.get().findViewById(R.id.edtxt2)).setText("the old tower");
        // Recreating the activity stands in for a screen turn; the edited body must come back from
        // the saved state, not from the database, which still holds "the tower".
        screen.recreate();
        StartApp.settle();

        assertEquals("the old tower", ((EditText) screen.get().findViewById(R.id.edtxt2)).getText().toString());
        Shadows.shadowOf(screen.get()).clickMenuItem(R.id.menu_save);
        Cursor saved = db.getNoteById(noteId(db, pg, "Map"));
        saved.moveToFirst();
        assertEquals("the old tower", saved.getString(1));
        saved.close();
    }

    /** A phone screen (411 x 891 dp): the four rows lie between the toolbar and the bottom bar. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void notesAreOrderedAndMovedByTheirOrder() {
        Activity app = StartApp.launch();
        int pg = InventoryJobsTest.newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        assertEquals(0, db.getNextNoteOrder(pg));
        // Each note takes the next order, so A to D get orders 0 to 3 and the next order becomes
        // 4.
        for (String title : new String[]{"A", "B", "C", "D"}) db.insertNote(pg, title, "", db.getNextNoteOrder(pg), "", false);
        assertEquals(4, db.getNextNoteOrder(pg));

        // D (order 3) dropped where A (order 0) stands, then B (now 2) dropped where D stands
        db.moveNote(pg, noteId(db, pg, "D"), 3, 0);
        db.moveNote(pg, noteId(db, pg, "B"), 2, 0);
        assertEquals(List.of("C", "A", "D", "B"), titles(InventoryJobsTest.open(NotesActivity.class, null)));
    }

    @Test
    public void aTappedNoteOpensAndAFormatToolsEditIsSavedAndListed() {
        Activity app = StartApp.launch();
        int pg = InventoryJobsTest.newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        // The orders are First 0, Second 1, Third 2, so the list reads Third, Second, First, and
        // row 1 is Second.
        for (String title : new String[]{"First", "Second", "Third"}) db.insertNote(pg, title, title + " words", db.getNextNoteOrder(pg), "", false);

        NotesActivity notes = notesFromTheSheet();
        List<String> texts = new ArrayList<>();
        List<RecyclerView.ViewHolder> holders = rows(notes, texts);
        assertEquals(3, holders.size());
        holders.get(1).itemView.performClick();
        NotesDetailActivity detail = InventoryJobsTest.open(NotesDetailActivity.class, Shadows.shadowOf(notes).getNextStartedActivity());
        assertEquals(texts.get(1).split(" / ")[0], ((EditText) detail.findViewById(R.id.edtxt1)).getText().toString());

        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_edit);
        StartApp.settle();
        EditText body = detail.findViewById(R.id.edtxt2);
        body.requestFocus();
        // Selects the body's first word, for example "Second" in "Second words", up to the first
        // space.
        body.setSelection(0, body.getText().toString().indexOf(' '));
        // The tool with id 3 on the first tab must wrap the selection in double asterisks, which
        // the next assertion checks.
        clickTool(detail, 0, 3);
        String bold = body.getText().toString();
        assertTrue(bold, bold.startsWith("**"));
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_save);

        Cursor saved = db.getNoteById(noteId(db, pg, texts.get(1).split(" / ")[0]));
        saved.moveToFirst();
        assertEquals(bold, saved.getString(1));
        saved.close();
        List<String> after = new ArrayList<>();
        rows(notesFromTheSheet(), after);
        // The list's description shows the rendered body, so the asterisks are gone from row 1.
        assertEquals(texts.get(1).split(" / ")[0] + " / " + bold.replace("**", ""), after.get(1));
    }

    /** A finger on a row's rendered description (its link disabled there) opens the note; in the note, the link opens. */
    @Test
    public void aFingerOnANotesDescriptionOpensItAndOnItsLinkOpensTheLink() {
        Activity app = StartApp.launch();
        // The preference WarningUrlEsterni is set to false before the link is touched, so the link
        // tap below is expected to start an activity at once.
        app.getSharedPreferences("MieImpostazioni", 0).edit().putBoolean("WarningUrlEsterni", false).apply();
        int pg = InventoryJobsTest.newCharacter(app);
        CharacterDatabase.getInstance(app).insertNote(pg, "Harbor", "[rumors of ships](https://harbor.example/)", 0, "", false);

        NotesActivity notes = notesFromTheSheet();
        // The row's description is rendered from markdown with a link, but a touch on it opens the
        // note instead of the link.
        StartApp.touch(notes.findViewById(R.id.txt2), 50);
        NotesDetailActivity detail = InventoryJobsTest.open(NotesDetailActivity.class, Shadows.shadowOf(notes).getNextStartedActivity());
        EditText body = detail.findViewById(R.id.edtxt2);
        assertEquals("Harbor", ((EditText) detail.findViewById(R.id.edtxt1)).getText().toString());
        // A touch 5 px inside the body's padding hits the start of the text, which is the link's
        // text, and the started activity's data must be the link's address.
        StartApp.touch(body, body.getTotalPaddingLeft() + 5, body.getTotalPaddingTop() + 5, 50);
        assertEquals("https://harbor.example/", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void theSecondToolsTabsGalleryInsertsAPickedImage() throws Exception {
        // The content server starts on port 0, and the port it actually bound is read back from
        // its address and put into the server address property.
        HttpServer server = ContentServer.start(0, "stubs/www");
        // The property's earlier value is kept so the finally block can restore it.
        String saved = System.getProperty(ServerAddress.PROPERTY);
        System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Activity app = StartApp.launch();
            int pg = InventoryJobsTest.newCharacter(app);
            CharacterDatabase db = CharacterDatabase.getInstance(app);
            db.insertNote(pg, "Map", "", db.getNextNoteOrder(pg), "", false);
            NotesActivity notes = notesFromTheSheet();
            rows(notes, new ArrayList<>()).get(0).itemView.performClick();
            NotesDetailActivity detail = InventoryJobsTest.open(NotesDetailActivity.class, Shadows.shadowOf(notes).getNextStartedActivity());
            Shadows.shadowOf(detail).clickMenuItem(R.id.menu_edit);
            StartApp.settle();
            EditText body = detail.findViewById(R.id.edtxt2);
            body.requestFocus();

            // The tool with id 20 on the second tab opens the ImageListDialog, which is then
            // looked up by its tag.
            clickTool(detail, 1, 20);
            ImageListDialog gallery = (ImageListDialog) detail.getSupportFragmentManager().findFragmentByTag("ImageListDialog");
            RecyclerView images = gallery.getDialog().findViewById(R.id.popup_lista);
            // the gallery opens on its folders: a tap on the folder shows its images
            rowOfType(images, 1).itemView.performClick();
            StartApp.settle();
            rowOfType(images, 0).itemView.performClick();
            StartApp.settle();

            // The body must now hold a markdown image whose address is a .png on the local server,
            // on whatever port it bound.
            assertTrue(body.getText().toString(), body.getText().toString().matches("(?s).*!\\[.*\\]\\(http://127\\.0\\.0\\.1:\\d+/.*\\.png\\).*"));
            Shadows.shadowOf(detail).clickMenuItem(R.id.menu_save);
            Cursor note = db.getNoteById(noteId(db, pg, "Map"));
            note.moveToFirst();
            assertTrue(note.getString(1).contains(".png)"));
            note.close();
        } finally {
            server.stop(0);
            // Stops the server and puts the property back, or sets a fixed local address when it
            // had no value before, so later tests do not use the stopped server's port.
            System.setProperty(ServerAddress.PROPERTY, saved == null ? "http://127.0.0.1:8089" : saved);
        }
    }
}
