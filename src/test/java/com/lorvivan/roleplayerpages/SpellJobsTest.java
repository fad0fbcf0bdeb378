/*
 * Reaches the spell screens with clicks, starting from a character's sheet, and checks their
 * effects as rows in the database: the full lists and their selection actions, a spell's detail,
 * the spell editor and its dialogs, the spellbook settings, and preparing, casting and resting. A
 * screen that another one starts is rebuilt from that screen's next started intent by next, with
 * the frame clock paused and the main looper run in 250 ms steps by idle. Rows are found by laying
 * a list out tall and matching the text it shows, and results are read back through raw queries
 * with intOf and stringOf. The last two tests call the database's spell slot methods directly,
 * with no screen.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;


/**
 * Jobs 27 to 31: the spellbook (pages, settings, preparing and casting), the full spell lists, the
 * spell detail and the spell editor, each reached from LoadApp by clicks.
 */
@RunWith(RobolectricTestRunner.class)
public class SpellJobsTest {

    /**
     * Each test starts on its own files, so the shared database helper is opened again, and on an
     * empty queue of messages.
     */
    @Before
    public void freshDatabase() throws Exception {
        // The reset can fail through reflection, and the throws clause hands that failure to JUnit
        // as a test error.
        StartApp.forgetInstances(CharacterDatabase.class, SnackbarQueue.class);
    }

    static int intOf(Activity activity, String sql, String... args) {
        // Returns the first column of the first row as an int, or -1 when the query returns no
        // rows; the tests use -1 to check that a deleted spell is gone.
        Cursor cursor = CharacterDatabase.getInstance(activity).getReadableDb().rawQuery(sql, args);
        int value = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return value;
    }

    /** A level-n wizard of the bundled contents, made the current character. */
    static int createWizard(Activity activity, int level) {
        // Unlike SheetJobsTest.createCharacter, this neither resets the database nor relaunches:
        // it adds a character with an empty CharacterSheet to the instance the activity already
        // uses.
        CharacterDatabase db = CharacterDatabase.getInstance(activity);
        // The class id and its edition are both read from the TipiPg row named Wizard.
        int classId = intOf(activity, "SELECT _id FROM TipiPg WHERE Nome = 'Wizard'");
        int edition = intOf(activity, "SELECT edizione FROM TipiPg WHERE Nome = 'Wizard'");
        int id = db.createCharacter(edition, "Merlin", new CharacterSheet(activity, false), "Merlin", "M");
        db.addCharacterLevel(id, classId, level, -1);
        // The id is stored as the last character used, so of two calls the second one wins.
        activity.getSharedPreferences("MieImpostazioni", 0).edit().putInt("UltimoPgUtilizzato", id).commit();
        return id;
    }

    private static int wizardClass(Activity activity) {
        return intOf(activity, "SELECT _id FROM TipiPg WHERE Nome = 'Wizard'");
    }

    private static int lightBolt(Activity activity) {
        return intOf(activity, "SELECT _id FROM Magie WHERE nome = 'Light Bolt'");
    }

    /** Slots per circle as the settings dialog saves them, and Light Bolt learned at circle 1. */
    private static int learnLightBolt(Activity activity, int pg, int[] slots) {
        CharacterDatabase db = CharacterDatabase.getInstance(activity);
        // Slots are saved per circle, index 0 being circle 0, and the class's spellbook is then
        // made visible.
        db.saveSpellSlots(pg, wizardClass(activity), slots);
        db.setSpellbookVisibile(pg, wizardClass(activity), true, false);
        // Returns the LibroMagie row id of Light Bolt at circle 1, which the callers pass around
        // as book.
        return db.getOrInsertLibroMagia(pg, lightBolt(activity), wizardClass(activity), 1, null, null, false, true);
    }

    private static int[] memory(Activity activity, int book) {
        // Two queries give {memoria_totale, memoria_residua} of one LibroMagie row; after
        // preparing once and casting once this is {1, 0}.
        return new int[]{intOf(activity, "SELECT memoria_totale FROM LibroMagie WHERE _id = ?", "" + book),
                intOf(activity, "SELECT memoria_residua FROM LibroMagie WHERE _id = ?", "" + book)};
    }

    /** Lets the screen's loaders, tasks and animations run, about a second. */
    private static void idle() {
        // 20 steps of 250 ms on the looper clock.
        idle(20);
    }

    /** Runs the clock for steps of 250 ms, letting the background tasks work between them. */
    private static void idle(int steps) {
        for (int i = 0; i < steps; i++) {
            // Each step advances the main looper by 250 ms and runs whatever is due.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            try {
                // The 50 ms of real time lets work on other threads post its results before the
                // next step of the looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** LoadApp with a Wizard 3 as the last character: its sheet. */
    private static Activity wizardSheet() {
        // This is SheetJobsTest's character, named "Aria", which the rest message in
        // longRestOfSpells is looked for by.
        SheetJobsTest.createCharacter("Wizard", 3, 0);
        return StartApp.launch();
    }

    /** The activity the screen started last, built the way Android starts it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is taken once and in start order; the assert checks the screen's class before
        // building it.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // screens with a focused text field never idle in Robolectric's default frame mode
        ShadowChoreographer.setPaused(true);
        // setup runs the activity through create, start, post-create, resume and becoming visible,
        // as a launch would, with the caller's intent and its extras.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The sheet's bottom bar, tab 2. */
    private static SpellsActivity spellbook(Activity sheet) {
        // btmBar_2 starts SpellsActivity, and next fails if some other screen was started.
        sheet.findViewById(R.id.btmBar_2).performClick();
        return next(sheet, SpellsActivity.class);
    }

    /** The spellbook's menu item, the full spell lists. */
    private static SpellsListActivity fullLists(SpellsActivity spells) {
        // The menu helper checks that the item exists and is visible, so a hidden entry fails
        // there instead of being run anyway.
        menu(spells, R.id.menu_complete_spell_list);
        return next(spells, SpellsListActivity.class);
    }

    /** Taps a visible item of the screen's toolbar menu. */
    private static void menu(Activity activity, int itemId) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(itemId);
        // A null item or a hidden one fails the test before performIdentifierAction runs the
        // item's handler as a tap would.
        assertTrue(item != null && item.isVisible());
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    /** The list laid out in full, as a tall screen shows it. */
    private static RecyclerView laidOut(RecyclerView list) {
        // The same fixed size as SheetJobsTest.listTexts, so every row of the list is bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    /** The row of the list that shows the text. */
    private static RecyclerView.ViewHolder row(RecyclerView list, String text) {
        // The list is laid out first so that its rows exist; a row matches when any TextView in it
        // shows exactly the text, unlike the suffix match of SheetJobsTest.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildViewHolder(list.getChildAt(i));
        }
        // The failure message lists every text of the list, so a failing test shows what was
        // there.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Every text the view and its children show. */
    private static ArrayList<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        // Empty texts are kept as well, which is why the DC test removes them before comparing.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The names of the spell rows of a full list. */
    private static ArrayList<String> spellNames(RecyclerView list) {
        ArrayList<String> names = new ArrayList<>();
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows of view type 0 are counted as spells; rows of any other type are left out
            // of the names.
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == 0) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt1)).getText().toString());
            }
        }
        return names;
    }

    /** Long-presses the row and taps the item of the action mode it starts. */
    private static void onSelection(SpellsListActivity lists, RecyclerView list, String spell, int itemId) {
        // The long press starts the list's action mode, and the subtitle check proves that exactly
        // one row is selected before an item is run.
        assertTrue(row(list, spell).itemView.performLongClick());
        idle();
        assertEquals(lists.getString(R.string.multiselection_currently) + " 1", lists.actionMode.getSubtitle());
        MenuItem item = lists.actionMode.getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        // The action mode's menu item is run like a tap, and the clock then runs so the action can
        // finish.
        lists.actionMode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps the first button of the dialog shown last. */
    private static void confirm() {
        // The first child of the button row R.id.linear in the latest dialog is taken as its
        // confirming button.
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.linear);
        buttons.getChildAt(0).performClick();
        idle();
    }

    private static int spell(Activity activity, String name) {
        return intOf(activity, "SELECT _id FROM Magie WHERE nome = ?", name);
    }

    private static int characterOf(Activity activity) {
        // Gives -1 when no character was stored.
        return activity.getSharedPreferences("MieImpostazioni", 0).getInt("UltimoPgUtilizzato", -1);
    }

    @Test
    public void theFullListsShowTheLibraryByTabAndALongPressActsOnTheSelection() {
        Activity sheet = wizardSheet();
        int pg = characterOf(sheet);
        // A favourite is added directly, so the favourites tab holds one spell.
        CharacterDatabase.getInstance(sheet).addFavoriteSpell(pg, spell(sheet, "Spark"));
        SpellsListActivity lists = fullLists(spellbook(sheet));

        // every spell of the edition, and the Wizard's by circle
        assertEquals(7, spellNames(lists.allRecycler).size());
        assertTrue(spellNames(lists.allRecycler).contains("Mending Light"));
        // The favourites tab shows only Spark.
        assertEquals("[Spark]", spellNames(lists.favoritesRecycler).toString());
        // The available tab lists the Wizard by class and level, up to "Level 3", and leaves out
        // Mending Light, which the all tab has.
        ArrayList<String> available = texts(laidOut(lists.availableRecycler));
        assertTrue(available.contains("Wizard") && available.contains("Level 3"));
        assertFalse(available.contains("Mending Light"));

        // learn from the available spells, then remove from the known ones
        row(lists.availableRecycler, "Level 1").itemView.performClick();
        // The "Level 1" row is tapped first, then Arcane Shield is long-pressed and learned with
        // menu_add_spell, giving one LibroMagie row.
        onSelection(lists, lists.availableRecycler, "Arcane Shield", R.id.menu_add_spell);
        assertEquals(1, intOf(lists, "SELECT COUNT(*) FROM LibroMagie WHERE id_pg = ? AND id_magia = ?", "" + pg, "" + spell(lists, "Arcane Shield")));
        // Removing from the known tab needs confirm() before the count drops to 0, while the
        // favourites removal below is checked without a confirmation.
        onSelection(lists, lists.knownRecycler, "Arcane Shield", R.id.menu_remove_all);
        confirm();
        assertEquals(0, intOf(lists, "SELECT COUNT(*) FROM LibroMagie WHERE id_pg = ?", "" + pg));

        onSelection(lists, lists.favoritesRecycler, "Spark", R.id.menu_remove_all);
        assertEquals(0, intOf(lists, "SELECT COUNT(*) FROM Magie_Preferite"));

        // Sharing adds an ExportBottomSheet, and any fragment of that type in the manager counts.
        onSelection(lists, lists.allRecycler, "Fire Burst", R.id.menu_share);
        boolean sheetShown = false;
        for (Object fragment : lists.getSupportFragmentManager().getFragments()) sheetShown |= fragment instanceof ExportBottomSheet;
        assertTrue(sheetShown);

        // Deleting from the all tab needs a confirmation and removes the Magie row, so spell()
        // then returns -1 and the list no longer shows the spell.
        onSelection(lists, lists.allRecycler, "Wind Wall", R.id.menu_delete);
        confirm();
        StartApp.settle();
        assertEquals(-1, spell(lists, "Wind Wall"));
        assertFalse(spellNames(lists.allRecycler).contains("Wind Wall"));
    }

    @Test
    public void aTappedSpellOpensItsDetailWithItsBonusListWhereItIsFavouredActivatedAndLearned() {
        Activity sheet = wizardSheet();
        int pg = characterOf(sheet);
        SpellsListActivity lists = fullLists(spellbook(sheet));

        // Tapping a row of the all tab starts SpellDetailActivity for that spell.
        row(lists.allRecycler, "Arcane Shield").itemView.performClick();
        SpellDetailActivity detail = next(lists, SpellDetailActivity.class);

        assertEquals("Arcane Shield", ((TextView) detail.findViewById(R.id.txtSpellName)).getText().toString());
        assertNotNull(detail.findViewById(R.id.container_bonus).findViewById(R.id.lista_bonus));
        // menu_spell_favno adds a row to Magie_Preferite, and menu_activate adds one to
        // Magie_Attive.
        menu(detail, R.id.menu_spell_favno);
        assertEquals(1, intOf(detail, "SELECT COUNT(*) FROM Magie_Preferite"));
        menu(detail, R.id.menu_activate);
        assertEquals(1, intOf(detail, "SELECT COUNT(*) FROM Magie_Attive"));
        // the only class that has it learns it at its circle
        detail.findViewById(R.id.big_fab_lay1).performClick();
        idle();
        // The learned row is stored at circle 1.
        assertEquals(1, intOf(detail, "SELECT circolo FROM LibroMagie WHERE id_pg = ? AND id_magia = ?", "" + pg, "" + spell(detail, "Arcane Shield")));
    }

    @Test
    public void theEditorCreatesASpellWithItsDiceAndClassesAndEditsIt() {
        SpellsListActivity lists = fullLists(spellbook(wizardSheet()));
        lists.findViewById(R.id.fab).performClick();
        CreateSpellActivity create = next(lists, CreateSpellActivity.class);
        // For a new spell the editor's bonus section shows its add button.
        assertEquals(View.VISIBLE, create.findViewById(R.id.container_bonus).findViewById(R.id.btnBonusAdd).getVisibility());

        ((EditText) create.findViewById(R.id.txtSpellName)).setText("Frost Needle");
        // the spell resistance dialog refuses to save without a choice
        create.findViewById(R.id.valueSpellres).performClick();
        Dialog resistance = ShadowDialog.getLatestDialog();
        resistance.findViewById(R.id.bt_save).performClick();
        assertTrue(resistance.isShowing());
        // Both radio buttons are tapped in turn and radioButton2, the last one, is saved: it shows
        // as the string "no" and is stored as FALSE.
        resistance.findViewById(R.id.radioButton1).performClick();
        resistance.findViewById(R.id.radioButton2).performClick();
        resistance.findViewById(R.id.bt_save).performClick();
        assertEquals(create.getString(R.string.no), ((TextView) create.findViewById(R.id.valueSpellres)).getText().toString());
        create.findViewById(R.id.valueComponents).performClick();
        Dialog components = ShadowDialog.getLatestDialog();
        // Components cb_1 and cb_3 are checked, and they are stored as "V;M", joined by a
        // semicolon.
        components.findViewById(R.id.cb_1).performClick();
        components.findViewById(R.id.cb_3).performClick();
        components.findViewById(R.id.bt_save).performClick();
        idle();
        // diceSelector opens DiceQuickCreateDialog, and choosing "d8" and saving gives the spell
        // the stored formula "1d8".
        create.findViewById(R.id.diceSelector).performClick();
        idle();
        Dialog dice = ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("DiceQuickCreateDialog")).getDialog();
        // clickText climbs to the nearest parent that takes taps, in case the "d8" label has no
        // listener of its own.
        clickText(dice.getWindow().getDecorView(), "d8");
        dice.findViewById(R.id.btn_save).performClick();
        idle();
        create.findViewById(R.id.add_class).performClick();
        idle();
        Dialog classes = ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("ClassEditorPopup")).getDialog();
        // Picking Wizard and pressing ok opens a value prompt, and the 2 typed there becomes the
        // spell's circle for the Wizard in TipiMagie.
        row(classes.findViewById(R.id.list_classes), "Wizard").itemView.performClick();
        classes.findViewById(R.id.btn_ok).performClick();
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.valuePopupEdit)).setText("2");
        confirm();
        // The editor's fab saves the spell, and settle lets the write finish before the queries
        // read it.
        create.findViewById(R.id.fab).performClick();
        StartApp.settle();

        int frost = spell(create, "Frost Needle");
        // Components and res_spell are joined with a space into one string.
        assertEquals("V;M FALSE", stringOf(create, "SELECT componenti || ' ' || res_spell FROM Magie WHERE _id = ?", "" + frost));
        assertEquals("1d8", stringOf(create, "SELECT d.Formula FROM Magie m JOIN Dadi d ON d._id = m.id_dadi WHERE m._id = ?", "" + frost));
        assertEquals(2, intOf(create, "SELECT circolo FROM TipiMagie WHERE id_magia = ? AND id_tipoPg = ?", "" + frost, "" + wizardClass(create)));
        // Robolectric does not hand a finished screen's result to its caller by itself, so the
        // editor's result code and intent are passed to the lists screen here, after which the
        // list shows the new spell.
        Shadows.shadowOf(lists).receiveResult(new Intent(lists, CreateSpellActivity.class), Shadows.shadowOf(create).getResultCode(),
                Shadows.shadowOf(create).getResultIntent());
        idle();
        assertTrue(spellNames(lists.allRecycler).contains("Frost Needle"));

        row(lists.allRecycler, "Frost Needle").itemView.performClick();
        SpellDetailActivity detail = next(lists, SpellDetailActivity.class);
        menu(detail, R.id.menu_spell_edit);
        CreateSpellActivity edit = next(detail, CreateSpellActivity.class);
        // The editor for an existing spell lists its classes, here the Wizard.
        assertTrue(texts(edit.findViewById(R.id.contenitore_conosciMagia)).contains("Wizard"));
        ((EditText) edit.findViewById(R.id.txtSpellName)).setText("Frost Spike");
        edit.findViewById(R.id.fab).performClick();
        StartApp.settle();
        // The rename saves over the same Magie row, so the _id stays the same and the dice are
        // kept.
        assertEquals(frost, spell(edit, "Frost Spike"));
        assertEquals("1d8", stringOf(edit, "SELECT d.Formula FROM Magie m JOIN Dadi d ON d._id = m.id_dadi WHERE m._id = ?", "" + frost));
    }

    /** The editor's class picker lists the divine classes and their domains: a Cleric's new spell is in its list. */
    @Test
    public void theEditorGivesANewSpellAClericAndADomainLevel() {
        SheetJobsTest.createCharacter("Cleric", 3, 0);
        SpellsListActivity lists = fullLists(spellbook(StartApp.launch()));
        lists.findViewById(R.id.fab).performClick();
        CreateSpellActivity create = next(lists, CreateSpellActivity.class);
        ((EditText) create.findViewById(R.id.txtSpellName)).setText("Sacred Flame");
        create.findViewById(R.id.add_class).performClick();
        idle();
        RecyclerView classes = ((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("ClassEditorPopup"))
                .getDialog().findViewById(R.id.list_classes);
        // Both the Cleric and the Fire rows are picked before ok, and the 1 typed after it becomes
        // circle 1 for both.
        row(classes, "Cleric").itemView.performClick();
        row(classes, "Fire").itemView.performClick();
        // getRootView reaches the dialog's root view from the list, where btn_ok is.
        classes.getRootView().findViewById(R.id.btn_ok).performClick();
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.valuePopupEdit)).setText("1");
        confirm();
        create.findViewById(R.id.fab).performClick();
        StartApp.settle();

        // The classes that have the spell at circle 1 are joined by name order with a space,
        // giving "Cleric Fire".
        assertEquals("Cleric Fire", stringOf(create, "SELECT group_concat(p.Nome, ' ') FROM (SELECT p.Nome FROM TipiMagie t "
                + "JOIN TipiPg p ON p._id = t.id_tipoPg WHERE t.id_magia = ? AND t.circolo = 1 ORDER BY p.Nome) p", "" + spell(create, "Sacred Flame")));
        Shadows.shadowOf(lists).receiveResult(new Intent(lists, CreateSpellActivity.class), Shadows.shadowOf(create).getResultCode(),
                Shadows.shadowOf(create).getResultIntent());
        idle();
        // Once the result reaches the lists screen, the available tab lists the spell for the
        // Cleric.
        assertTrue(texts(laidOut(lists.availableRecycler)).contains("Sacred Flame"));
    }

    /** A spell name with an apostrophe that is already taken is refused: the second editor stays open. */
    @Test
    public void aSpellNameWithAnApostropheAlreadyTakenIsRefused() {
        SpellsListActivity lists = fullLists(spellbook(wizardSheet()));
        CreateSpellActivity create = null;
        // Each round starts a new editor from the fab, so create is the second editor after the
        // loop.
        for (int i = 0; i < 2; i++) {
            lists.findViewById(R.id.fab).performClick();
            create = next(lists, CreateSpellActivity.class);
            ((EditText) create.findViewById(R.id.txtSpellName)).setText("Mage's Bolt");
            create.findViewById(R.id.fab).performClick();
            idle();
            // saved with no classes, as the prompt allows
            confirm();
            StartApp.settle();
        }

        // Magie has one row with the name, and the second editor has not finished.
        assertEquals(1, intOf(create, "SELECT COUNT(*) FROM Magie WHERE nome = ?", "Mage's Bolt"));
        assertFalse(create.isFinishing());
    }

    @Test
    public void theSpellbookIsSetUpFromTheSettingsDialogAndAnEmptiedDcBaseIsRefused() {
        Activity sheet = wizardSheet();
        int pg = characterOf(sheet);
        SpellsActivity spells = spellbook(sheet);
        // The spellbook's pager has 10 pages for this character.
        assertEquals(10, ((ViewPager) spells.findViewById(R.id.pager)).getAdapter().getCount());

        menu(spells, R.id.menu_spell_settings);
        // The settings dialog is found by its tag, and getView gives its content for the
        // findViewById calls.
        SpellSettingsDialog settings = (SpellSettingsDialog) spells.getSupportFragmentManager().findFragmentByTag("SpellSettingsDialog");
        View dialog = settings.getView();
        // Tapping the class row opens the editing panel layEditSpellbook.
        row(dialog.findViewById(R.id.recyclerSpellSettings), "Wizard").itemView.performClick();
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layEditSpellbook).getVisibility());
        ((EditText) dialog.findViewById(R.id.value0)).setText("3");
        ((EditText) dialog.findViewById(R.id.value1)).setText("4");
        ((EditText) dialog.findViewById(R.id.value2)).setText("2");
        // The values 3, 4 and 2 fill circles 0, 1 and 2, and imgNext moves on to the DC fields.
        dialog.findViewById(R.id.imgNext).performClick();
        ((EditText) dialog.findViewById(R.id.et_spelldc_base)).setText("");
        // Saving with an empty DC base is refused: the error shows, the panel stays open, and
        // circle 1's total is still 0, so nothing was written.
        dialog.findViewById(R.id.imgSaveEditor).performClick();
        // the message shows for a moment and the panel stays open
        for (int i = 0; i < 4; i++) ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        // Only four looper steps of 250 ms are run, without the real-time pauses of idle, so the
        // message is found while it is still showing.
        assertTrue(texts(settings.getDialog().getWindow().getDecorView()).contains(spells.getString(R.string.spell_sett_error_novaluebase)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layEditSpellbook).getVisibility());
        assertEquals(0, CharacterDatabase.getInstance(spells).getTotalMemory(pg, 1, wizardClass(spells)));

        ((EditText) dialog.findViewById(R.id.et_spelldc_base)).setText("8");
        // With a base of 8 the save goes through, the panel closes, and the slots 3, 4 and 2 are
        // stored per circle.
        dialog.findViewById(R.id.imgSaveEditor).performClick();
        idle();
        assertEquals(View.GONE, dialog.findViewById(R.id.layEditSpellbook).getVisibility());
        CharacterDatabase db = CharacterDatabase.getInstance(spells);
        assertEquals("3 4 2", db.getTotalMemory(pg, 0, wizardClass(spells)) + " " + db.getTotalMemory(pg, 1, wizardClass(spells))
                + " " + db.getTotalMemory(pg, 2, wizardClass(spells)));
        // shown again when the class is opened again, and on the circle pages
        row(dialog.findViewById(R.id.recyclerSpellSettings), "Wizard").itemView.performClick();
        idle();
        // Opening the class again shows the stored values, circle 1's 4 and the base of 8.
        assertEquals("4", ((EditText) dialog.findViewById(R.id.value1)).getText().toString());
        assertEquals("8", ((EditText) dialog.findViewById(R.id.et_spelldc_base)).getText().toString());
        settings.dismiss();
        idle();
        // The circle page shows prepared uses over slots: nothing prepared yet out of 4.
        assertTrue(texts(laidOut(circlePage(spells, 1))).contains("0 / 4"));
    }

    @Test
    public void aSpellIsPreparedRolledActivatedAndCastFromTheSpellbookAndItsSlotsCountDown() {
        Activity sheet = wizardSheet();
        int pg = characterOf(sheet);
        CharacterDatabase db = CharacterDatabase.getInstance(sheet);
        // Circle 1 has 4 slots here, and Light Bolt is learned at circle 1.
        int book = learnLightBolt(sheet, pg, new int[]{3, 4, 2, 0, 0, 0, 0, 0, 0, 0});
        // a formula of its own, as the editor's dice picker stores it
        db.getDatabase().execSQL("UPDATE Magie SET id_dadi = ? WHERE _id = ?",
                new Object[]{db.findIdByName("Light Bolt", "1d8", false), lightBolt(sheet)});
        // Light Bolt's id_dadi now points to the Dadi row that findIdByName gives for "1d8", so
        // the roll below lands between 1 and 8.
        SpellsActivity spells = spellbook(sheet);

        RecyclerView circle1 = circlePage(spells, 1);
        assertTrue(texts(laidOut(circle1)).contains("0 / 4"));
        // card1 of the memorize row opens the learned spells of the circle, and tapping Light Bolt
        // prepares it: total 1, left 1, and the page shows "1 / 4".
        row(circle1, spells.getString(R.string.memorize)).itemView.findViewById(R.id.card1).performClick();
        idle();
        row(ShadowDialog.getLatestDialog().findViewById(R.id.recycler1), "Light Bolt").itemView.performClick();
        idle();
        assertEquals("1 1", memory(spells, book)[0] + " " + memory(spells, book)[1]);
        assertTrue(texts(laidOut(circle1)).contains("1 / 4"));

        // Tapping the prepared spell's row starts its detail screen.
        row(circle1, "Light Bolt").itemView.performClick();
        SpellDetailActivity detail = next(spells, SpellDetailActivity.class);
        // menu_roll rolls the spell's dice and shows its name and result in a dialog; 1d8 gives 1
        // to 8.
        menu(detail, R.id.menu_roll);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("Light Bolt", ((TextView) result.findViewById(R.id.txt1)).getText().toString());
        int rolled = Integer.parseInt(((TextView) result.findViewById(R.id.txt2)).getText().toString());
        assertTrue(rolled >= 1 && rolled <= 8);
        menu(detail, R.id.menu_activate);
        assertEquals(1, intOf(detail, "SELECT COUNT(*) FROM Magie_Attive WHERE p_pk = ?", "" + pg));
        // big_fab_lay1 casts the spell: the uses left go from 1 to 0 while the total stays 1, and
        // the detail screen finishes.
        detail.findViewById(R.id.big_fab_lay1).performClick();
        idle();
        assertEquals("1 0", memory(detail, book)[0] + " " + memory(detail, book)[1]);
        assertTrue(detail.isFinishing());

        // the prepared spell is back after a long rest
        longRestOfSpells(spells);
        // The long rest refills the uses left up to the total, back to 1 and 1.
        assertEquals("1 1", memory(spells, book)[0] + " " + memory(spells, book)[1]);

    }

    @Test
    public void aSorcerersChargesLeftOnEachCircleAreSetFromTheSpellbooksEditor() {
        SheetJobsTest.createCharacter("Sorcerer", 3, 0);
        Activity sheet = StartApp.launch();
        int pg = characterOf(sheet);
        CharacterDatabase db = CharacterDatabase.getInstance(sheet);
        int sorcerer = SheetJobsTest.classId(db, "Sorcerer");
        // 6 slots at circle 0 and 5 at circle 1, with Light Bolt learned at circle 1.
        db.saveSpellSlots(pg, sorcerer, new int[]{6, 5, 0, 0, 0, 0, 0, 0, 0, 0});
        db.setSpellbookVisibile(pg, sorcerer, true, false);
        db.getOrInsertLibroMagia(pg, lightBolt(sheet), sorcerer, 1, null, null, false, true);
        SpellsActivity spells = spellbook(sheet);

        // For a Sorcerer, menu_edit opens a charges dialog that shows each circle as left over
        // total, "6/6" and "5/5".
        menu(spells, R.id.menu_edit);
        Dialog charges = ShadowDialog.getLatestDialog();
        assertTrue(texts(charges.getWindow().getDecorView()).containsAll(Arrays.asList("6/6", "5/5")));
        // linear3 holds one seek bar per circle in circle order, so child 1 is circle 1, and
        // progress 3 leaves 3 of its 5 charges.
        ViewGroup bars = charges.findViewById(R.id.linear3);
        ((SeekBar) bars.getChildAt(1)).setProgress(3);
        charges.findViewById(R.id.imgSave).performClick();
        idle();
        // Saving changes only the charges left; the total stays 5.
        assertEquals(3, db.getResidualMemory(pg, 1, sorcerer));
        assertEquals(5, db.getTotalMemory(pg, 1, sorcerer));

        // a long rest restores the circle's charges
        longRestOfSpells(spells);
        // The long rest brings circle 1 back to 5 of 5, both in the database and on its page.
        assertEquals(5, db.getResidualMemory(pg, 1, sorcerer));
        assertTrue(texts(laidOut(circlePage(spells, 1))).contains("5 / 5"));
    }

    /** A long rest from the bottom bar with the spells on: the dialog closes and the rest's message shows. */
    static void longRestOfSpells(Activity screen) {
        // The screen must be a RolePlayerActivity, since SheetJobsTest.rest reads its
        // dialogFragment field.
        Dialog rest = SheetJobsTest.rest(screen);
        ((CompoundButton) rest.findViewById(R.id.switchSpellbook)).setChecked(true);
        rest.findViewById(R.id.big_fab_lay1).performClick();
        // the message waits for the bars shown before it, then shows for its own time: it is looked for while the clock runs
        View message = null;
        // Up to 200 single steps, 50 seconds of looper time, stop as soon as a view shows "Aria"
        // followed by the rest_ok text; Aria is the name SheetJobsTest.createCharacter gives.
        for (int i = 0; i < 200 && message == null; i++) {
            idle(1);
            message = CharacterJobsTest.find(screen.getWindow().getDecorView(), "Aria " + screen.getString(R.string.rest_ok));
        }
        // After the message, the dialog must be closed and the message must have been found.
        StartApp.settle();
        assertFalse(rest.isShowing());
        assertNotNull(message);
    }

    @Test
    public void aWizardsSpellDcAddsTheIntelligenceModifierToItsBaseAndTheCircle() {
        SheetJobsTest.createCharacter("Wizard", 3, 0, "intelligence", "16");
        Activity sheet = StartApp.launch();
        int pg = characterOf(sheet);
        int[] slots = {3, 4, 2, 0, 0, 0, 0, 0, 0, 0};
        // Circle 1 gets its slots and a learned spell, so its page has a Wizard row to check.
        learnLightBolt(sheet, pg, slots);
        // the settings dialog's DC: base 10, the intelligence and the circle
        CharacterDatabase.getInstance(sheet).updateSpellbookSettings(pg, wizardClass(sheet), slots, 0, 0, false, "intelligence",
                "10|STAT|CIRCLE", "", "", "");
        SpellsActivity spells = spellbook(sheet);

        View circle1 = row(circlePage(spells, 1), "Wizard").itemView;
        // The circle 1 row already shows the sum of 14 before its breakdown is opened.
        assertTrue(texts(circle1).contains("DC 14"));
        // text4 opens the dialog that breaks the DC into its parts.
        circle1.findViewById(R.id.text4).performClick();
        idle();
        ArrayList<String> dc = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Empty TextViews are dropped so that the list alternates label and value.
        dc.removeIf(String::isEmpty);
        // 10, +3 for intelligence 16 and +1 for the circle
        assertEquals("[Spell save DC, 14, Base value, 10, Intelligence, +3, Level, +1]", dc.subList(0, 8).toString());
    }

    /** The list of a circle's page in the spellbook. */
    private static RecyclerView circlePage(SpellsActivity spells, int circle) {
        ViewPager pager = spells.findViewById(R.id.pager);
        // The pager index is the circle, and the page is settled before it is searched.
        pager.setCurrentItem(circle);
        idle();
        // The page's list is found by its adapter from getSpellAdapters, not by its place in the
        // view tree, since the pages beside it are attached as well.
        return findList(pager, SpellsActivity.getSpellAdapters(spells)[circle]);
    }

    private static RecyclerView findList(View view, RecyclerView.Adapter adapter) {
        // Depth-first search that returns the first RecyclerView holding this very adapter object,
        // or null when there is none.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() == adapter) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i), adapter);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view that shows the text, or the nearest parent that takes taps. */
    private static boolean clickText(View view, String text) {
        // A view matches only on its exact text; the search climbs to the nearest parent with
        // click listeners, or the root, and clicks it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View target = view;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
            // This returns performClick's result, so a match whose click is not handled returns
            // false and the search goes on through the remaining views.
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static String stringOf(Activity activity, String sql, String... args) {
        Cursor cursor = CharacterDatabase.getInstance(activity).getReadableDb().rawQuery(sql, args);
        // Gives null when the query returns no rows.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void spellSlotsAreKeptPerCircleAndRefilled() {
        Activity start = StartApp.launch();
        // Two wizards share one database, at levels 3 and 1, and the second is left as the last
        // one used.
        int pg = createWizard(start, 3);
        int other = createWizard(start, 1);
        CharacterDatabase db = CharacterDatabase.getInstance(start);
        int wizard = wizardClass(start);
        // Slot counts are saved for circles 0 to 9, and circle 9 gets 1.
        db.saveSpellSlots(pg, wizard, new int[]{4, 3, 2, 0, 0, 0, 0, 0, 0, 1});
        assertEquals(4, db.getTotalMemory(pg, 0, wizard));
        assertEquals(2, db.getTotalMemory(pg, 2, wizard));
        // Circle 9 has 1 use left straight after saving, so saving fills the uses left as well as
        // the totals.
        assertEquals(1, db.getResidualMemory(pg, 9, wizard));
        // The other wizard has a level row but no saved slots, which gives a total of 0.
        assertEquals(0, db.getTotalMemory(other, 0, wizard));
        // no level in the class: no slots at all
        assertEquals(-1, db.getTotalMemory(pg, 0, wizard + 1000));
    }

    @Test
    public void preparingTakesTheCircleSlotsAndCastingConsumesThem() {
        Activity start = StartApp.launch();
        int pg = createWizard(start, 1);
        CharacterDatabase db = CharacterDatabase.getInstance(start);
        // Circle 1 has 2 slots for this level 1 wizard.
        int book = learnLightBolt(start, pg, new int[]{3, 2, 0, 0, 0, 0, 0, 0, 0, 0});

        // resetSpellMemory returns circle 1's 2 slots, and the book's total becomes 2.
        assertEquals(2, db.resetSpellMemory(pg, book, wizardClass(start)));
        assertEquals(2, memory(start, book)[0]);
        // consumeMemory takes one use, so the uses left go from 2 to 1; the book id is passed as
        // text.
        db.consumeMemory(pg, "" + book);
        assertEquals(1, memory(start, book)[1]);
        db.consumeMemory(pg, "" + book);
        // With three uses taken from 2, both the total and the uses left read 0.
        db.consumeMemory(pg, "" + book);
        // never below zero
        assertEquals(0, memory(start, book)[0]);
        assertEquals(0, memory(start, book)[1]);
        // incrementSpellMemory returns 1 after the counts were at 0.
        assertEquals(1, db.incrementSpellMemory(pg, book));
        // clearSpellMemory sets the uses left to 0.
        db.clearSpellMemory(pg, "" + book);
        assertEquals(0, memory(start, book)[1]);
        // a class without a level row prepares one use
        assertEquals(1, db.resetSpellMemory(pg, book, wizardClass(start) + 1000));
    }
}
