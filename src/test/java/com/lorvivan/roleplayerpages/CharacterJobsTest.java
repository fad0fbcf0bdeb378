/*
 * Robolectric tests that drive the app through its screens the way a user would: the launcher
 * menu, the create screen and its cards and dialogs, the sheet's editor round trip, deletion, the
 * avatar picker and cropper, the class dialog, and backup restore. The private helpers build on
 * each other, from openCreateScreen to nameAndClass to createCharacter. The sheet round trip has a
 * fixed order: openEditor peeks at the sheet's queued for-result intent and leaves it in place,
 * and returnToSheet later takes that intent and delivers the editor's result. Results are checked
 * through CharacterDatabase.getInstance and the "MieImpostazioni" preferences, which hold the last
 * used character. List rows and buttons are located by their visible text, through row and find.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.android.billingclient.api.BillingClient;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Launcher menu, creating (both editions), editing and deleting a character from its sheet, its
 * images, the class dialog, and the unsaved-changes guard.
 */
@RunWith(RobolectricTestRunner.class)
public class CharacterJobsTest {

    @Before
    public void freshDatabase() throws Exception {
        // JUnit runs this before each test, so the CharacterDatabase reset through StartApp
        // happens before the test's first launch.
        StartApp.forgetInstances(CharacterDatabase.class);
    }

    @After
    public void unpaid() {
        // Runs after each test, so a purchase added by one test, such as the full version, does
        // not unlock features in the next.
        BillingClient.clearTestPurchases();
    }

    /** Menu item 0 of the launcher opens the create screen. */
    private static CreateCharacterActivity openCreateScreen() {
        // With no character saved yet, the launch is expected to land on the launcher with its
        // menu list.
        Activity loader = StartApp.launch();
        ListView menu = loader.findViewById(R.id.listview1);
        // performItemClick needs the child view, so the list must already be laid out for
        // getChildAt(0) to be non-null.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only activities started after this click.
        Intent intent = Shadows.shadowOf(loader).getNextStartedActivity();
        assertEquals(CreateCharacterActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views and
        // menu are ready for clicks.
        return Robolectric.buildActivity(CreateCharacterActivity.class, intent).setup().get();
    }

    /** menu_next, then the name and a level of the class picked in the class dialog. */
    private static void nameAndClass(CreateCharacterActivity create, String name, String className) {
        // menu_next comes before the name is typed; every caller of this helper follows that
        // order.
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_next);
        ((EditText) create.findViewById(R.id.valueCharName)).setText(name);
        pickClass(openClassDialog(create), className);
        // The level goes into the last row of the class list, the row for the class just picked;
        // with one class that row is also the first.
        ViewGroup rows = create.findViewById(R.id.linear);
        ((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.editText)).setText("3");
    }

    /** The launcher's create screen, saved with one class: its sheet opens. */
    private static CreateCharacterActivity createCharacter(String name) {
        CreateCharacterActivity create = openCreateScreen();
        nameAndClass(create, name, "Wizard");
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_save);
        StartApp.settle();
        return create;
    }

    private static ClassEditorPopup openClassDialog(CreateCharacterActivity create) {
        // The dialog is a fragment shown through a transaction, so the looper must run before
        // findFragmentByTag can return it.
        create.findViewById(R.id.add_class).performClick();
        ShadowLooper.idleMainLooper();
        return (ClassEditorPopup) create.getSupportFragmentManager().findFragmentByTag("ClassEditorPopup");
    }

    /** The row of a list, laid out in full, that shows the text; null when none does. */
    private static RecyclerView.ViewHolder row(RecyclerView list, String text) {
        // A RecyclerView creates child views only after measure and layout; the fixed 1000 by
        // 20000 pixel size lets every row within that height become a child, and a row past it
        // would be reported as null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        // Only the children of the current layout are searched, so the result is the first bound
        // row whose subtree holds a TextView with exactly this text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildViewHolder(list.getChildAt(i));
        }
        return null;
    }

    private static RecyclerView.ViewHolder classRow(ClassEditorPopup popup, String className) {
        // Returns null when no class row shows the name, which lets tests assert that a class is
        // hidden.
        return row((RecyclerView) popup.getView().findViewById(R.id.list_classes), className);
    }

    private static void pickClass(ClassEditorPopup popup, String className) {
        // A missing class makes classRow return null, so this line fails the test with a
        // NullPointerException rather than an assertion message.
        classRow(popup, className).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The editor of the class dialog, filled and saved: the class task runs. */
    private static void saveClass(ClassEditorPopup popup, String name, int magicType) {
        View dialog = popup.getView();
        ((EditText) dialog.findViewById(R.id.txt_class_name)).setText(name);
        // magicType is the view id of a magic radio button, such as R.id.rb_magic_none; it is
        // clicked before save so the saved class carries that choice.
        dialog.findViewById(magicType).performClick();
        dialog.findViewById(R.id.btn_save_class).performClick();
        // settle follows the save because the class is written by a task, and the dialog's list
        // must reflect the new row before a caller looks for it.
        StartApp.settle();
    }

    /** The card of the create screen that shows the label, tapped. */
    private static void clickCard(CreateCharacterActivity create, String label) {
        // Like pickClass, a label with no card ends in a NullPointerException.
        row((RecyclerView) create.findViewById(R.id.recycler1), label).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** In the dice dialog of a card, the first die is tapped and the formula saved. */
    private static void saveFirstDie() {
        // The card's tap only queues the dice dialog, so settle runs first; without it
        // getLatestDialog could return an earlier dialog.
        StartApp.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dice list gets a 1000 by 5000 layout so its rows exist as children before they are
        // searched.
        RecyclerView dice = dialog.findViewById(R.id.recycler3);
        dice.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        dice.layout(0, 0, 1000, 5000);
        for (int i = 0; i < dice.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = dice.getChildViewHolder(dice.getChildAt(i));
            // Only a holder of view type 0 counts as a die; other row types are skipped, and the
            // first die found is the one tapped.
            if (holder.getItemViewType() == 0) {
                holder.itemView.performClick();
                break;
            }
        }
        ShadowLooper.idleMainLooper();
        View save = dialog.findViewById(R.id.bt_save);
        // The save button must be visible once a die is chosen; the assertion fails the test if
        // the pick did not register.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int lastCharacter(Activity activity) {
        // Mode 0 is Context.MODE_PRIVATE, opening the same preferences file the app reads for the
        // last used character.
        Integer id = CharacterDatabase.getInstance(activity)
                .getLastUsedCharacter(activity.getSharedPreferences("MieImpostazioni", 0));
        // Asserting before the return unboxes the Integer, so a missing id fails with an assertion
        // and not a NullPointerException.
        assertNotNull(id);
        return id;
    }

    /** The sheet of the last character, from the launcher. */
    private static SheetActivity openSheet() {
        // Once a character exists, the launch is expected to open its sheet rather than the
        // launcher menu.
        Activity sheet = StartApp.launch();
        assertTrue(sheet instanceof SheetActivity);
        return (SheetActivity) sheet;
    }

    /** The sheet's menu_edit: the editor, with the request the sheet started it for. */
    private static CreateCharacterActivity openEditor(SheetActivity sheet) {
        Shadows.shadowOf(sheet).clickMenuItem(R.id.menu_edit);
        // peek leaves the for-result intent queued; returnToSheet removes it later, so every
        // openEditor must be followed by returnToSheet or by a manual drain before the next
        // openEditor.
        Intent intent = Shadows.shadowOf(sheet).peekNextStartedActivityForResult().intent;
        CreateCharacterActivity edit = Robolectric.buildActivity(CreateCharacterActivity.class, intent).setup().get();
        StartApp.settle();
        return edit;
    }

    /** The editor has finished: its result goes back to the sheet. */
    private static void returnToSheet(SheetActivity sheet, CreateCharacterActivity edit) {
        assertTrue(edit.isFinishing());
        // Taking the queued intent here both matches the result to its request and empties the
        // queue for the next openEditor.
        Intent intent = Shadows.shadowOf(sheet).getNextStartedActivityForResult().intent;
        // The editor's result code and data are handed to the sheet as if the platform returned
        // them, and settle lets the sheet reload from the database.
        Shadows.shadowOf(sheet).receiveResult(intent, Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());
        StartApp.settle();
    }

    private static String header(Activity sheet, int view) {
        return ((TextView) sheet.findViewById(view)).getText().toString();
    }

    private static String stat(Activity activity, int characterId, String key) {
        // Only the first element of the stored array is compared, which suffices for the
        // single-valued fields these tests write.
        return CharacterDatabase.getInstance(activity).queryStringArray(characterId, key)[0];
    }

    /** Clicks the button of the latest dialog's button row that shows the given text. */
    private static void clickDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The search is limited to the dialog's button row, so text elsewhere in the dialog cannot
        // match.
        View button = find(dialog.findViewById(R.id.linear), text);
        assertNotNull("no button " + text, button);
        button.performClick();
        StartApp.settle();
    }

    static View find(View view, String text) {
        // contentEquals compares characters only, so spans or styling on the label do not prevent
        // a match; buttons match too, since Button extends TextView.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // A depth-first, pre-order walk: the first match in child order wins, and null means no
        // view in the subtree shows the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void createFromTheLauncherSavesTheCharacterAndOpensItsSheet() {
        // The class is Wizard at level 3, as set by nameAndClass.
        CreateCharacterActivity create = createCharacter("Aldric");

        int id = lastCharacter(create);
        assertEquals("Aldric", CharacterDatabase.getInstance(create).getNomePersonaggio(id));
        assertTrue(create.isFinishing());
        // Saving both finishes the create screen and starts the sheet; the extra "notifica"
        // carries "creatoprimopg" to the sheet.
        Intent sheet = Shadows.shadowOf(create).getNextStartedActivity();
        assertEquals(SheetActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals("creatoprimopg", sheet.getStringExtra("notifica"));
    }

    @Test
    public void aNameWithAnApostropheThatAnotherCharacterHasIsRefused() {
        createCharacter("D'Artagnan");
        // a second character needs the full version
        BillingClient.addTestPurchase("role_player_pages_full");
        SheetActivity sheet = openSheet();

        // the switcher's new row opens the create screen: the same name is refused and it stays open
        sheet.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        View picker = sheet.getSupportFragmentManager().findFragmentByTag("CharacterSelectorDialog").getView();
        // The row labelled with menu_new_character starts the create screen for result from the
        // sheet, not from the launcher.
        row((RecyclerView) picker.findViewById(R.id.recycler1), sheet.getString(R.string.menu_new_character)).itemView.performClick();
        StartApp.settle();
        // The same create screen runs here in its second-character form, built from the intent the
        // sheet queued.
        CreateCharacterActivity again = Robolectric.buildActivity(CreateCharacterActivity.class,
                Shadows.shadowOf(sheet).getNextStartedActivityForResult().intent).setup().get();
        nameAndClass(again, "D'Artagnan", "Wizard");
        Shadows.shadowOf(again).clickMenuItem(R.id.menu_save);
        StartApp.settle();

        // A refused save leaves the screen open, so it is not finishing.
        assertFalse(again.isFinishing());
        // The count of distinct ids stays 1, so no second character with the apostrophe name was
        // written; the name is bound as a query parameter and never pasted into the SQL text.
        assertEquals(1, SpellJobsTest.intOf(again, "SELECT COUNT(DISTINCT id_pg) FROM Personaggi WHERE nome = ?", "D'Artagnan"));
    }

    @Test
    public void aCharacterSavedWhileTheScreenTurnsIsTheOneItsSheetOpens() {
        Activity loader = StartApp.launch();
        ListView menu = loader.findViewById(R.id.listview1);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ActivityController<CreateCharacterActivity> screen = Robolectric.buildActivity(CreateCharacterActivity.class,
                Shadows.shadowOf(loader).getNextStartedActivity()).setup();
        CreateCharacterActivity create = screen.get();
        nameAndClass(create, "Aldric", "Wizard");

        // the write reaches the database while the turned screen is gone and the new one not yet made
        ArrayList<Runnable> writes = new ArrayList<>();
        // The paused AsyncTask executor now collects each task instead of running it, so the
        // save's write can be released at a chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(writes::add);
        // The click queues the write in writes; nothing reaches the database yet.
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_save);
        create.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
            // onActivityPreCreated fires just before the recreated activity is created, after the
            // old one is gone, so the first queued write runs in that gap.
            @Override public void onActivityPreCreated(Activity activity, Bundle state) {
                // Only the first queued task runs here; any others wait until after recreate.
                if (!writes.isEmpty()) writes.remove(0).run();
            }
        });
        // recreate destroys the activity and builds a new one, the same path as a screen turn.
        screen.recreate();
        // reset restores the default executor, so tasks started from here on run as usual.
        ShadowPausedAsyncTask.reset();
        // Tasks still held are released on the thread pool, and settle then waits for them and
        // their posted results.
        writes.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        StartApp.settle();

        Cursor named = CharacterDatabase.getInstance(create).getReadableDb().rawQuery("SELECT DISTINCT id_pg FROM Personaggi WHERE nome = ?", new String[]{"Aldric"});
        assertTrue(named.moveToFirst());
        int id = named.getInt(0);
        named.close();
        // The last used id must be the saved character's id, proving the write completed across
        // the turn.
        assertEquals(id, create.getSharedPreferences("MieImpostazioni", 0).getInt("UltimoPgUtilizzato", -1));
        // screen.get() now returns the recreated activity, and that activity, not the destroyed
        // one, must start the sheet.
        Intent sheet = Shadows.shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SheetActivity.class.getName(), sheet.getComponent().getClassName());
    }

    @Test
    public void fifthEditionCharacterKeepsHitDiceDamageAndGender() {
        CreateCharacterActivity create = openCreateScreen();
        ((ViewGroup) create.findViewById(R.id.rg_editions)).findViewWithTag("1").performClick();
        // fifth edition has no class yet: one is written in the class dialog and picked
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_next);
        ((EditText) create.findViewById(R.id.valueCharName)).setText("Brenna");
        // The fifth edition offers no classes yet, so the class is written in the dialog before it
        // can be picked.
        ClassEditorPopup classes = openClassDialog(create);
        classes.getView().findViewById(R.id.img_create).performClick();
        saveClass(classes, "Fighter", R.id.rb_magic_none);
        pickClass(classes, "Fighter");
        ((EditText) ((ViewGroup) create.findViewById(R.id.linear)).getChildAt(0).findViewById(R.id.editText)).setText("2");
        create.findViewById(R.id.rbFemale).performClick();
        // Tapping female unchecks male, so the pair acts as one radio group.
        assertFalse(((RadioButton) create.findViewById(R.id.rbMale)).isChecked());

        clickCard(create, create.getString(R.string.hit_dice));
        saveFirstDie();
        clickCard(create, create.getString(R.string.damage));
        saveFirstDie();
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_save);
        StartApp.settle();

        int id = lastCharacter(create);
        // getEdizioneByLivello returns 1 for this character, matching the edition tagged "1" on
        // the create screen.
        assertEquals(1, CharacterDatabase.getInstance(create).getEdizioneByLivello(false, id));
        assertEquals("F", stat(create, id, "pgprefs_genere"));
        // the first die is a d2; the hit dice serve the rests, the damage shows on the sheet
        assertEquals("1d2", stat(create, id, "hit_dice"));
        // Page 0 of the sheet is where the damage formula is expected.
        ArrayList<String> sheet = SheetJobsTest.pageTexts(openSheet(), 0);
        assertEquals("txt2: 1d2", SheetJobsTest.valueOf(sheet, create.getString(R.string.damage)));
    }

    /** Picks "only" as the sources filter, with Core rules chosen in its picker. */
    private static void onlyCoreRules(CreateCharacterActivity create) {
        // Choosing "only" opens the sources picker, which settle lets appear before it is read.
        create.findViewById(R.id.rb_source_only).performClick();
        StartApp.settle();
        Dialog sources = ShadowDialog.getLatestDialog();
        // Core rules is found by its text in the picker's list and ticked.
        row((RecyclerView) sources.findViewById(R.id.popup_lista), "Core rules").itemView.performClick();
        // imgDone confirms the choice and closes the picker.
        sources.findViewById(R.id.imgDone).performClick();
        StartApp.settle();
    }

    @Test
    public void anAttackAndASourcesFilterAreSavedAndTheSheetOpensWithItsSkills() {
        CreateCharacterActivity create = openCreateScreen();
        onlyCoreRules(create);
        nameAndClass(create, "Aldric", "Wizard");
        clickCard(create, create.getString(R.string.attacks));
        Dialog attacks = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) attacks.findViewById(R.id.contenitore)).getChildAt(0)).setText("5");
        // txt3 shows the typed value before save, so the dialog mirrors its first field as it
        // changes.
        assertEquals("5", ((TextView) attacks.findViewById(R.id.txt3)).getText().toString());
        attacks.findViewById(R.id.bt_save).performClick();
        clickCard(create, create.getString(R.string.strength));
        // Strength is edited in a fragment popup, found by its tag, not in a Dialog.
        View strength = create.getSupportFragmentManager().findFragmentByTag("StatEditPopup").getView();
        ((EditText) strength.findViewById(R.id.etValore)).setText("14");
        strength.findViewById(R.id.savePopup).performClick();
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_save);
        StartApp.settle();

        int id = lastCharacter(create);
        assertEquals("5", stat(create, id, "attacks"));
        assertEquals("14", stat(create, id, "strength"));
        // The sources filter chosen through onlyCoreRules is stored under sources_handbooks as
        // "1".
        assertEquals("1", stat(create, id, "sources_handbooks"));
        ArrayList<String> skills = SheetJobsTest.pageTexts(openSheet(), 2);
        // Page 2 of the sheet lists skills; with only Core rules chosen, its first entry is Climb.
        assertEquals("skillClass: Climb", skills.get(0));
    }

    @Test
    public void leavingTheExceptPickerWithBackKeepsTheOnlySources() {
        CreateCharacterActivity create = openCreateScreen();
        onlyCoreRules(create);
        // Choosing "except" opens its own picker over the chosen "only" filter.
        create.findViewById(R.id.rb_source_except).performClick();
        StartApp.settle();
        // Back cancels that picker without confirming a choice.
        ShadowDialog.getLatestDialog().onBackPressed();
        StartApp.settle();

        // After the cancel, "only" stays checked and its label of chosen sources stays visible.
        assertTrue(((RadioButton) create.findViewById(R.id.rb_source_only)).isChecked());
        assertEquals(View.VISIBLE, create.findViewById(R.id.tv_source_only).getVisibility());
    }

    /** The class dialog's list of checkbox rows, with a divider row (type 7) after a class. */
    @Test
    public void aCheckboxClassListLaysOutADividerRow() {
        CreateCharacterActivity create = openCreateScreen();
        // The column names are those the adapter reads: the name, the checked state and the row's
        // group-or-child type.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "Nome", "CHECKED", "recycler_tipo_gruppo_o_figlio"});
        rows.addRow(new Object[]{1, "Wizard", "TRUE", 0});
        // A divider row has an empty name and type 7.
        rows.addRow(new Object[]{2, "", "FALSE", 7});
        RecyclerView list = new RecyclerView(create);
        list.setLayoutManager(new LinearLayoutManager(create));
        // The list is built outside any dialog, straight over the cursor, so only the adapter's
        // layout of rows is tested.
        list.setAdapter(new GroupedCursorAdapter(create, rows, 25, null, R.layout.class_editor_checkbox_item));

        assertNotNull(row(list, "Wizard"));
        // Both cursor rows, class and divider, become laid-out children.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void theAttacksDialogOfTheEditorShowsTheStoredAttack() {
        CreateCharacterActivity create = openCreateScreen();
        nameAndClass(create, "Aldric", "Wizard");
        clickCard(create, create.getString(R.string.attacks));
        Dialog attacks = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) attacks.findViewById(R.id.contenitore)).getChildAt(0)).setText("5");
        attacks.findViewById(R.id.bt_save).performClick();
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_save);
        StartApp.settle();

        // The editor opened from the sheet loads the saved character, not a blank form.
        CreateCharacterActivity edit = openEditor(openSheet());
        clickCard(edit, edit.getString(R.string.attacks));
        attacks = ShadowDialog.getLatestDialog();
        // The first field of the attacks dialog holds the stored "5".
        assertEquals("5", ((EditText) ((ViewGroup) attacks.findViewById(R.id.contenitore)).getChildAt(0)).getText().toString());
    }

    @Test
    public void editingFromTheSheetShowsTheNewHeaderAndDeletingLeavesForTheNextCharacterThenLoadApp() {
        createCharacter("Aldric");
        // a second character, "Aria", the last used
        int aria = SheetJobsTest.createCharacter("Wizard", 1, 0);
        // The sheet opens on Aria, the last used character.
        SheetActivity sheet = openSheet();

        CreateCharacterActivity edit = openEditor(sheet);
        ((EditText) edit.findViewById(R.id.valueCharName)).setText("Brenna");
        pickClass(openClassDialog(edit), "Battle Scholar");
        // Row 1 is the second class row, the one added after Aria's Wizard; it is set to level 1.
        ViewGroup rows = edit.findViewById(R.id.linear);
        ((EditText) rows.getChildAt(1).findViewById(R.id.editText)).setText("1");
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
        StartApp.settle();
        // The sheet applies the editor's result and reloads its header.
        returnToSheet(sheet, edit);
        assertEquals("Brenna", header(sheet, R.id.toolbarTitle));
        assertTrue(header(sheet, R.id.toolbarSubtitle), header(sheet, R.id.toolbarSubtitle).contains("Battle Scholar"));

        edit = openEditor(sheet);
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_delete);
        clickDialogButton(edit.getString(R.string.ok));
        // The first delete removes the character open in the sheet, Aria's id, renamed Brenna.
        assertFalse(CharacterDatabase.getInstance(edit).characterExists(aria));
        returnToSheet(sheet, edit);
        // With Aria gone, the sheet falls back to Aldric.
        assertEquals("Aldric", header(sheet, R.id.toolbarTitle));

        edit = openEditor(sheet);
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_delete);
        clickDialogButton(edit.getString(R.string.ok));
        returnToSheet(sheet, edit);
        // Deleting the last character closes the sheet and starts LoadApp.
        assertTrue(sheet.isFinishing());
        assertEquals(LoadApp.class.getName(), Shadows.shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheEditorWithUnsavedChangesAsksFirst() {
        int id = lastCharacter(createCharacter("Aldric"));
        SheetActivity sheet = openSheet();

        CreateCharacterActivity edit = openEditor(sheet);
        // With no change, back finishes the editor at once.
        edit.onBackPressed();
        assertTrue("no change, no question", edit.isFinishing());
        // The for-result intent is drained by hand, since returnToSheet is not called; otherwise
        // the next openEditor would peek at this stale intent.
        Shadows.shadowOf(sheet).getNextStartedActivityForResult();

        edit = openEditor(sheet);
        ((EditText) edit.findViewById(R.id.valueCharName)).setText("Brenna");
        edit.onBackPressed();
        // After the rename, back shows a question instead of finishing.
        assertFalse(edit.isFinishing());
        // Leaving without saving is confirmed through the dialog's button with that label.
        clickDialogButton(edit.getString(R.string.exit_without_saving_ok));
        assertTrue(edit.isFinishing());
        // The name stays Aldric, because the unsaved rename was discarded.
        assertEquals("Aldric", CharacterDatabase.getInstance(edit).getNomePersonaggio(id));
    }

    @Test
    public void startOpensTheLastCharacterWhoseSwitcherListsItAndQuitRunsTheCleanup() {
        int id = lastCharacter(createCharacter("Aldric"));

        Activity sheet = StartApp.launch();
        assertTrue(sheet instanceof SheetActivity);
        // "UltimoPgUtilizzato" holds the id the launch opened, matching the saved character.
        assertEquals(id, sheet.getSharedPreferences("MieImpostazioni", 0).getInt("UltimoPgUtilizzato", -1));

        sheet.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        CharacterSelectorDialog picker = (CharacterSelectorDialog) ((SheetActivity) sheet).getSupportFragmentManager()
                .findFragmentByTag("CharacterSelectorDialog");
        // The switcher dialog shows and lists Aldric by name.
        assertTrue(picker.isShowing2());
        assertNotNull(find(picker.getDialog().getWindow().getDecorView(), "Aldric"));
        picker.dismiss();
        StartApp.settle();

        CharacterDatabase database = CharacterDatabase.getInstance(sheet);
        // Scheduling the cleanup before quitting lets the test check that quit runs it.
        database.scheduleOrphanDiceCleanup();
        sheet.onBackPressed();
        // a short idle: the snackbar hides itself after a few seconds
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // A single back press does not finish the sheet; it shows a prompt with a quit action.
        assertFalse(sheet.isFinishing());
        // Quit is found by its label anywhere in the window, since the snackbar is not part of a
        // dialog.
        View quit = find(sheet.getWindow().getDecorView(), sheet.getString(R.string.menu_quit));
        assertNotNull(quit);
        quit.performClick();
        StartApp.settle();
        assertTrue(sheet.isFinishing());
        // DeleteOrphanDiceTask ran and cleared its flag
        assertNull(database.lookupValue("DeleteDadiOrfani"));
    }

    /** The avatar of the editor tapped, a photo picked and cropped. */
    private static void pickAndCropIcon(CreateCharacterActivity edit, File photo) {
        // The caller must have tapped the avatar first, so the next started intent is the photo
        // picker.
        Intent pick = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's result is the photo's file URI.
        Shadows.shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Receiving the photo starts the cropper, whose intent is next in the queue.
        Intent cropIntent = Shadows.shadowOf(edit).getNextStartedActivity();
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The crop activity's own result is passed back to the editor, as the platform would.
        Shadows.shadowOf(edit).receiveResult(cropIntent, Shadows.shadowOf(crop).getResultCode(),
                Shadows.shadowOf(crop).getResultIntent());
        StartApp.settle();
        // The icon reaches the database only when the editor is saved.
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
        StartApp.settle();
    }

    private static byte[] savedIcon(Activity activity, int id) {
        // buildImmagineQuery selects the icon blob for this character under "pg_icon".
        Cursor icon = CharacterDatabase.getInstance(activity).getReadableDb()
                .rawQuery(CharacterDatabase.buildImmagineQuery(id, "pg_icon", false), null);
        // Returns null when the query yields no row, meaning the character has no icon.
        byte[] bytes = icon.moveToFirst() ? icon.getBlob(0) : null;
        icon.close();
        return bytes;
    }

    /** The bubble of an avatar that has an image: option 2 picks another, 1 removes it. */
    private static void tapBubble(CreateCharacterActivity edit, int drawable) {
        edit.findViewById(R.id.sheet_avatar).performClick();
        // Idling one second runs delayed posts, so the bubble list is shown before it is searched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup bubbles = edit.findViewById(R.id.bubble_list);
        for (int i = 0; i < bubbles.getChildCount(); i++) {
            View button = bubbles.getChildAt(i).findViewById(R.id.btn_1);
            // A bubble is chosen by the resource its btn_1 image came from, not by position.
            if (drawable == Shadows.shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId()) {
                button.performClick();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return;
            }
        }
        // Reached only when no bubble shows the drawable.
        throw new AssertionError("no bubble");
    }

    @Test
    public void anIconIsPickedCroppedThenReplacedAndRemoved() throws Exception {
        int id = lastCharacter(createCharacter("Aldric"));
        // The permission is granted first, so the avatar tap leads to the picker intent that
        // pickAndCropIcon expects.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 60 by 40 image, wider than it is tall, so a square result shows that cropping took
            // place.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SheetActivity sheet = openSheet();

        CreateCharacterActivity edit = openEditor(sheet);
        edit.findViewById(R.id.sheet_avatar).performClick();
        pickAndCropIcon(edit, photo);
        byte[] first = savedIcon(edit, id);
        // the crop is square
        Bitmap saved = BitmapFactory.decodeByteArray(first, 0, first.length);
        // The saved icon is square even though the photo was 60 by 40.
        assertEquals(saved.getWidth(), saved.getHeight());
        returnToSheet(sheet, edit);

        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 90 by 30 image replaces the photo, so its crop differs from the first.
            Bitmap.createBitmap(90, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit = openEditor(sheet);
        tapBubble(edit, R.drawable.ic_account_circle_white_48dp);
        pickAndCropIcon(edit, photo);
        // The replaced icon's bytes differ from the first icon's bytes.
        assertFalse(java.util.Arrays.equals(first, savedIcon(edit, id)));
        returnToSheet(sheet, edit);

        edit = openEditor(sheet);
        // The undo bubble removes the icon, and the save writes that removal.
        tapBubble(edit, R.drawable.ic_undo_white_48dp);
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
        StartApp.settle();
        // No icon row remains for the character.
        assertNull(savedIcon(edit, id));
    }

    @Test
    public void aClassIsWrittenEditedSharedAndDeletedInTheClassDialog() {
        CreateCharacterActivity create = openCreateScreen();
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_next);
        ClassEditorPopup classes = openClassDialog(create);
        // domains are not offered for a level
        assertNull(classRow(classes, "Fire"));
        classes.getView().findViewById(R.id.img_create).performClick();
        // The class is saved with circle magic, stored as "TRUE" in MagiaCircoli.
        saveClass(classes, "Runecaster", R.id.rb_magic_circles);
        CharacterDatabase database = CharacterDatabase.getInstance(create);
        int runecaster = SheetJobsTest.classId(database, "Runecaster");
        Cursor row = CharacterDatabase.queryPlayerType(database.getReadableDb(), false, runecaster);
        row.moveToFirst();
        assertEquals("TRUE", row.getString(row.getColumnIndex("MagiaCircoli")));
        row.close();

        // the search card finds it
        View search = classes.getView().findViewById(R.id.search_fragment);
        search.findViewById(R.id.search_btn).performClick();
        ((EditText) search.findViewById(R.id.search_box)).setText("rune");
        ShadowLooper.idleMainLooper();
        // Searching "rune" hides Wizard.
        assertNull(classRow(classes, "Wizard"));
        // Runecaster is still found with a lowercase query, so the search ignores case.
        assertNotNull(classRow(classes, "Runecaster"));

        // a long press selects it: edit, then share
        classRow(classes, "Runecaster").itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        ToolbarCustom toolbar = classes.getView().findViewById(R.id.toolbar);
        // The toolbar's edit action loads the selected class into the editor.
        toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        ShadowLooper.idleMainLooper();
        // The editor shows the selected class's name before it is changed.
        assertEquals("Runecaster", ((EditText) classes.getView().findViewById(R.id.txt_class_name)).getText().toString());
        saveClass(classes, "Rune Priest", R.id.rb_magic_divine);
        assertEquals("Rune Priest", database.getRoleName(runecaster));

        ((EditText) search.findViewById(R.id.search_box)).setText("");
        ShadowLooper.idleMainLooper();
        classRow(classes, "Rune Priest").itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        // Sharing the selected class opens the export sheet as a fragment.
        toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        ShadowLooper.idleMainLooper();
        assertNotNull(create.getSupportFragmentManager().findFragmentByTag("ExportBottomSheet"));

        classRow(classes, "Rune Priest").itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        toolbar.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // The delete is confirmed with the button labelled menu_delete.
        clickDialogButton(create.getString(R.string.menu_delete));
        Cursor deleted = CharacterDatabase.queryPlayerType(database.getReadableDb(), false, runecaster);
        // The query returns no row for the deleted class.
        assertEquals(0, deleted.getCount());
        deleted.close();
        assertNull(classRow(classes, "Rune Priest"));
    }

    @Test
    public void restoringABackupFromTheLauncherRestartsItWhenTheDataChange() {
        Activity loader = StartApp.launch();
        ListView menu = loader.findViewById(R.id.listview1);
        // Menu item 1 starts a file pick for a backup.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Intent picker = Shadows.shadowOf(loader).getNextStartedActivity();
        // The picker is a GET_CONTENT request, answered with a content URI.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Shadows.shadowOf(loader).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/backup.rpp")));
        Intent restore = Shadows.shadowOf(loader).getNextStartedActivity();
        assertEquals(RPPFileActivity.class.getName(), restore.getComponent().getClassName());
        // The restore screen receives type 1 and the picked URI.
        assertEquals(1, restore.getIntExtra("tipo_manuale_activity", 0));
        assertEquals("content://files/backup.rpp", restore.getStringExtra("uri_manuale_file"));
        StartApp.settle();

        // the restore announces new data on URI 10
        SourcesLoader.notifySlots(loader, 10);
        StartApp.settle();
        // The launcher finishes once data changes are announced.
        assertTrue(loader.isFinishing());
        Intent restart = Shadows.shadowOf(loader).getNextStartedActivity();
        // A new LoadApp starts in its place, reloading the changed data.
        assertEquals(LoadApp.class.getName(), restart.getComponent().getClassName());
    }
}
