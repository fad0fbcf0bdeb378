/*
 * Exercises the app's data file jobs under Robolectric: restoring a backup .rpp file over the live
 * database, refusing files that are not a valid or matching .rpp, opening old-version files,
 * exporting through the FileProvider, editing handbooks (Sources), and importing exported
 * characters through the conflicts dialog. The tests start from StartApp.launch(), and the @Before
 * method clears the static database singleton and FileProvider's root cache before each test, so
 * no test reuses the previous test's files. Private helpers drive the screens as a user would, by
 * opening dialogs, finding list rows by their text and tapping with touch events. count() then
 * reads the live database to check what each job wrote. Tests that pause the Choreographer rely on
 * the @After method to resume it.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Runs on Robolectric, so Activities, fragments and Android's SQLite work on the JVM, with the
 * live database held in the application's own directories.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /**
     * The Robolectric application, set in grantFiles; its files, cache and database directories
     * hold the backups and exports the tests make.
     */
    private Application app;

    /**
     * Runs before each test. Without this step, CharacterDatabase would hand back a helper opened
     * on the previous test's database file, and FileProvider would map its paths to roots it
     * cached earlier.
     */
    @Before
    public void grantFiles() throws Exception {
        // the database helper is a static singleton, which outlives the previous test's files;
        StartApp.forgetInstances(CharacterDatabase.class);
        // so is FileProvider's cache of the roots of its paths
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field: setAccessible lets reflection read it, and get(null)
        // reads it as a static.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // Grants the storage and media read permissions to the application for the whole test.
        Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO");
    }

    /**
     * Runs after each test, including a failed one. It clears any purchase a test registered and
     * resumes the Choreographer that some tests pause, so neither carries into the next test.
     */
    @After
    public void unpaid() {
        BillingClient.clearTestPurchases();
        ShadowChoreographer.setPaused(false);
    }

    /** A copy of the live database, as a backup the user keeps outside the app. */
    private File backupOfLiveDatabase(String name) throws Exception {
        // Closes the live database first, so the file is not being written while it is copied.
        CharacterDatabase.getInstance(app).close();
        File backup = new File(app.getFilesDir(), name);
        // REPLACE_EXISTING lets a test reuse a name such as backup.rpp within one run.
        Files.copy(app.getDatabasePath("CharacterManager.db").toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Reopens the live database through the singleton, so later steps and the app find it open
        // again.
        CharacterDatabase.getInstance(app).getDatabase();
        return backup;
    }

    /** Opens file in RPPFileActivity as the given request (0 any, 1 backup, 3 import), without the restore warning. */
    private RPPFileActivity openRpp(File file, int request) {
        // The request type goes in the tipo_manuale_activity extra. warning_se_ripristino_backup
        // set to false skips the restore warning, so a restore request proceeds without a dialog.
        Intent intent = new Intent(app, RPPFileActivity.class).setData(Uri.fromFile(file))
                .putExtra("tipo_manuale_activity", request).putExtra("warning_se_ripristino_backup", false);
        // setup() takes the activity through create, start and resume. The settle before returning
        // gives its file job time to run before the caller checks toasts or isFinishing.
        RPPFileActivity activity = Robolectric.buildActivity(RPPFileActivity.class, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    @Test
    public void restoringABackupOverwritesTheDatabase() throws Exception {
        // The launch creates the live database that the backup copies.
        StartApp.launch();
        File backup = backupOfLiveDatabase("backup.rpp");
        // A setting written after the backup was taken: the restore must remove it, which the
        // assertNull below checks.
        CharacterDatabase.saveSetting(CharacterDatabase.getInstance(app).getDatabase(), "ProvaRipristino", "dopo il backup");

        // Request 1 asks for the copy to be restored as a backup.
        RPPFileActivity activity = openRpp(backup, 1);

        assertEquals(app.getString(R.string.settings_restore_success), ShadowToast.getTextOfLatestToast());
        assertNull(CharacterDatabase.getInstance(app).lookupValue("ProvaRipristino"));
        assertEquals("13", CharacterDatabase.getInstance(app).lookupValue("VersioneContenuti"));
        // A finished restore closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBackupRestoredFromTheLauncherWhileTheScreenTurnsClosesTheTurnedScreen() throws Exception {
        Activity loader = StartApp.launch();
        File backup = backupOfLiveDatabase("backup.rpp");
        // Item 1 of the launcher's list asks for a file to restore. Its picker's result is fed
        // back below as the chosen backup.
        ListView menu = loader.findViewById(R.id.listview1);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        ShadowActivity shadow = Shadows.shadowOf(loader);
        // receiveResult hands the picker's result to the launcher, which then starts
        // RPPFileActivity with the file; getNextStartedActivity takes that intent.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // Only setup() and no settle: the restore must still be running when the screen turns.
        ActivityController<RPPFileActivity> screen = Robolectric.buildActivity(RPPFileActivity.class, shadow.getNextStartedActivity()).setup();

        // the screen turns while the restore runs
        AsyncTaskFragment tasks = (AsyncTaskFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.async);
        // Polls at most 200 times, with 10 ms of main looper and 10 ms of real time each, so about
        // 4 s at most, until the AsyncTaskFragment holds a RestoreBackupTask. The sleep gives the
        // background work real time that idling the looper alone does not.
        for (int i = 0; i < 200 && !(tasks.task instanceof RestoreBackupTask); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(tasks.task instanceof RestoreBackupTask);
        // recreate() destroys the activity and builds a new one, as a rotation does. The checks
        // after it expect the new instance to get the success toast and to finish.
        screen.recreate();
        StartApp.settle();

        assertEquals(app.getString(R.string.settings_restore_success), ShadowToast.getTextOfLatestToast());
        // screen.get() now returns the recreated activity, not the one that started the restore.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void filesThatAreNotTheRightRppAreRefused() throws Exception {
        StartApp.launch();
        // A valid SQLite file holding only an unrelated table opens, but is refused with the
        // invalid-file toast.
        File other = new File(app.getFilesDir(), "other.rpp");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(other, null);
        db.execSQL("CREATE TABLE Note (_id INTEGER PRIMARY KEY, testo TEXT)");
        db.close();
        assertTrue(openRpp(other, 0).isFinishing());
        assertEquals(app.getString(R.string.error_file_rpp_invalid), ShadowToast.getTextOfLatestToast());

        // Plain text cannot be opened as a database, which gives the open/update error instead of
        // the invalid-file one.
        File text = new File(app.getFilesDir(), "text.rpp");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a database".getBytes("UTF-8"));
        }
        openRpp(text, 0);
        assertEquals(app.getString(R.string.error_file_rpp_open_update), ShadowToast.getTextOfLatestToast());

        // A real copy of the live database with its user_version raised, which the app refuses
        // with its needs-update message.
        File newer = backupOfLiveDatabase("newer.rpp");
        db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(newer, null);
        db.setVersion(106);
        db.close();
        openRpp(newer, 0);
        assertEquals(app.getString(R.string.error_app_needs_update_text), ShadowToast.getTextOfLatestToast());

        // a backup where an import is asked
        openRpp(backupOfLiveDatabase("backup.rpp"), 3);
        // A backup opened where an import is asked is refused with the file-type error.
        assertEquals(app.getString(R.string.error_file_dbtype), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Undoes on a copy of the live database what the upgrade steps from 69 add; from the
     * Talenti_Pg id_importazione drop on, what the steps from 84 add.
     */
    private static final String[] ADDED_SINCE_69 = {
            "ALTER TABLE BonusMalus DROP COLUMN activationMode", "ALTER TABLE BonusPersonaggi DROP COLUMN p_pk",
            "ALTER TABLE BonusPersonaggi DROP COLUMN numero_attivazioni", "ALTER TABLE BonusPersonaggi DROP COLUMN nome",
            "ALTER TABLE BonusPersonaggi DROP COLUMN descrizione", "ALTER TABLE BonusPersonaggi DROP COLUMN formula_prerisolta",
            "ALTER TABLE Inventari DROP COLUMN stackable", "ALTER TABLE Inventari DROP COLUMN quantita",
            "ALTER TABLE Talenti_Pg DROP COLUMN bopg_pk", "ALTER TABLE Talenti_Pg ADD bo_pk INTEGER", "ALTER TABLE Talenti_Pg ADD in_pk INTEGER",
            "ALTER TABLE LibroMagie ADD bo_pk INTEGER", "ALTER TABLE LibroMagie ADD in_pk INTEGER",
            "ALTER TABLE AbilitaPg DROP COLUMN proficienza", "ALTER TABLE Talenti_Pg DROP COLUMN livello_istanza_feat",
            "ALTER TABLE Talenti_Pg DROP COLUMN descrizione_istanza_feat", "ALTER TABLE Talenti_Pg DROP COLUMN origine",
            "ALTER TABLE LibroMagie DROP COLUMN power_cost", "ALTER TABLE BonusMalus DROP COLUMN livello_classe",
            "ALTER TABLE Dadi DROP COLUMN Standalone", "ALTER TABLE Personaggi DROP COLUMN stat_selezionata",
            "ALTER TABLE BonusPersonaggi DROP COLUMN visibile", "ALTER TABLE BonusMalus DROP COLUMN note_bonus",
            "ALTER TABLE BonusMalus DROP COLUMN differenza_set", "ALTER TABLE BonusMalus DROP COLUMN ta_pk",
            "ALTER TABLE BonusPersonaggi DROP COLUMN taPg_pk",
            "ALTER TABLE Talenti_Pg DROP COLUMN id_importazione", "ALTER TABLE Inventari DROP COLUMN id_importazione",
            "ALTER TABLE BonusMalus DROP COLUMN id_importazione", "ALTER TABLE BonusPersonaggi DROP COLUMN id_importazione",
            "DROP TABLE Sources", "ALTER TABLE Inventari DROP COLUMN note_inventario", "ALTER TABLE Inventari DROP COLUMN visibilm_utilizz",
            "ALTER TABLE LibroMagie DROP COLUMN visibilm_utilizz", "ALTER TABLE Talenti_Pg DROP COLUMN visibilm_utilizz",
            "ALTER TABLE Livelli DROP COLUMN spellbook_multiclass", "ALTER TABLE Livelli DROP COLUMN trucchetti_preparabili_fifth",
            "DROP TABLE Magie_Attive", "ALTER TABLE BonusMalus DROP COLUMN resolFormulaMode", "ALTER TABLE BonusMalus DROP COLUMN m_pk",
            "ALTER TABLE BonusPersonaggi DROP COLUMN mat_pk", "ALTER TABLE BonusMalus DROP COLUMN tp_pk",
            "ALTER TABLE BonusPersonaggi DROP COLUMN liv_pk", "ALTER TABLE Livelli DROP COLUMN id_importazione"};

    @Test
    public void filesOfVersions69And84OpenWithTheirNumberBonusAsADiceFormula() throws Exception {
        StartApp.launch();
        // Each pass builds an old-format file from a fresh copy of the live database, then checks
        // that it opens and upgrades.
        for (int version : new int[]{69, 84}) {
            File old = backupOfLiveDatabase("v" + version + ".rpp");
            SQLiteDatabase db = CharacterDatabase.openDatabaseAt(old.getAbsolutePath());
            // Drops the idx_ indexes first, because SQLite refuses DROP COLUMN on an indexed
            // column.
            Cursor indexes = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND name LIKE 'idx_%'", null);
            while (indexes.moveToNext()) db.execSQL("DROP INDEX " + indexes.getString(0));
            indexes.close();
            // The position of the first statement that undoes the steps from 84. Version 69 runs
            // the whole list from 0; version 84 runs only from that position to the end.
            int since84 = java.util.Arrays.asList(ADDED_SINCE_69).indexOf("ALTER TABLE Talenti_Pg DROP COLUMN id_importazione");
            for (int i = version == 69 ? 0 : since84; i < ADDED_SINCE_69.length; i++) db.execSQL(ADDED_SINCE_69[i]);
            // A bonus whose valore_bonus holds the plain number 3. After the upgrade it must point
            // at a Dadi row whose Formula is "3".
            db.execSQL("INSERT INTO BonusMalus (og_pk, tipo_bonus, chiave_bonus, valore_bonus, giornaliera) VALUES (-1, 1, 'forza', 3, 'FALSE')");
            // last_insert_rowid() is kept per connection, so it returns the id of the insert just
            // made on db.
            Cursor row = db.rawQuery("SELECT last_insert_rowid()", null);
            row.moveToFirst();
            int bonusId = row.getInt(0);
            row.close();
            // setVersion writes SQLite's user_version, the number the earlier test raised to get
            // the needs-update refusal.
            db.setVersion(version);
            db.close();

            // opened and upgraded, then refused as a backup where an import is asked
            openRpp(old, 3);
            // The file is refused as a backup, but only after RPPFileActivity has opened it.
            assertEquals(app.getString(R.string.error_file_dbtype), ShadowToast.getTextOfLatestToast());

            // Reopens the file through RPPFileActivity's own opener to read what the upgrade left
            // in it.
            db = RPPFileActivity.openDatabaseForUpdate(app, old, true);
            // The nested select follows valore_bonus, now a Dadi _id, to that row's formula; for
            // the value 3 the formula must read "3".
            row = db.rawQuery("SELECT Formula FROM Dadi WHERE _id = (SELECT valore_bonus FROM BonusMalus WHERE _id = " + bonusId + ")", null);
            assertTrue(row.moveToFirst());
            assertEquals("3", row.getString(0));
            row.close();
            // Only checks that formula_prerisolta exists again: rawQuery on a missing column
            // throws an SQLiteException.
            db.rawQuery("SELECT formula_prerisolta FROM BonusPersonaggi", null).close();
            db.close();
        }
    }

    /** Selects the named characters in the sheet's switcher, shares them as a file and returns the file. */
    private File sharedFromTheSwitcher(RolePlayerActivity sheet, String first, String... others) {
        // The clickable toolbar opens the CharacterSelectorDialog, found below by its tag.
        sheet.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        BaseDialog2 picker = (BaseDialog2) sheet.getSupportFragmentManager().findFragmentByTag("CharacterSelectorDialog");
        RecyclerView characters = picker.getDialog().findViewById(R.id.recycler1);
        // A long press on the first name's row starts the selection; each further name is added
        // with a plain tap.
        row(characters, first).performLongClick();
        for (String other : others) tapRow(characters, other);
        ((Toolbar) picker.getDialog().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        StartApp.settle();
        ((DialogFragment) sheet.getSupportFragmentManager().findFragmentByTag("ExportBottomSheet")).getDialog().findViewById(R.id.view1).performClick();
        StartApp.settle();
        // The started activity is a chooser. The ACTION_SEND intent inside it carries the file's
        // content Uri, and the last segment of that Uri names the file in the cache directory.
        Intent send = Shadows.shadowOf(sheet).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return new File(app.getCacheDir(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    /** A character of the bundled contents, made the current one (the settings need one). */
    static int newCharacter(Activity activity) {
        CharacterDatabase db = CharacterDatabase.getInstance(activity);
        // Creates a character in edition 0 and gives it one level in the first TipiPg row of that
        // edition; if that edition has no row, getInt on the empty cursor throws.
        int id = db.createCharacter(0, "Esportato", new CharacterSheet(activity, false), "Esportato", "M");
        Cursor types = db.getReadableDb().rawQuery("SELECT _id FROM TipiPg WHERE edizione = 0 LIMIT 1", null);
        types.moveToFirst();
        db.addCharacterLevel(id, types.getInt(0), 1, -1);
        types.close();
        // commit() writes synchronously, so the screen launched next already reads this id as the
        // last used character.
        activity.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit().putInt("UltimoPgUtilizzato", id).commit();
        return id;
    }

    private static SettingsActivity openSettings() {
        // Builds and shows SettingsActivity, then settles the work it posts while starting up.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StartApp.settle();
        return settings;
    }

    @Test
    public void exportIsSharedThroughTheFileProvider() throws Exception {
        newCharacter(StartApp.launch());
        SettingsActivity settings = openSettings();
        // Opens the export bottom sheet; view1 in it is the option that shares the file.
        settings.startDataExport();
        StartApp.settle();
        DialogFragment sheet = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ExportBottomSheet");
        sheet.getDialog().findViewById(R.id.view1).performClick();

        Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
        // The share goes through a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri's authority is the app's FileProvider, whose cached roots the @Before method
        // reset for this test.
        assertEquals("com.lorvivan.roleplayerpages.provider", uri.getAuthority());
        File export = new File(app.getCacheDir(), uri.getLastPathSegment());
        net.sqlcipher.database.SQLiteDatabase db = CharacterDatabase.openDatabaseAt(export.getAbsolutePath());
        // checkFileType, with request 0, must classify the export file as type 2.
        assertEquals(2, RPPFileActivity.checkFileType(app, db, 0, export));
        db.close();
    }

    /** The editor of every handbook, opened from the character switcher's handbooks button. */
    private static SourceEditorDialog openHandbooks(Activity sheet) {
        // Uses the same switcher as sharedFromTheSwitcher; its handbooks button opens the
        // SourceEditorDialog, found by its tag.
        sheet.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        BaseDialog2 picker = (BaseDialog2) ((RolePlayerActivity) sheet).getSupportFragmentManager().findFragmentByTag("CharacterSelectorDialog");
        picker.getDialog().findViewById(R.id.bt_handbooks).performClick();
        StartApp.settle();
        return (SourceEditorDialog) ((RolePlayerActivity) sheet).getSupportFragmentManager().findFragmentByTag("SourceEditorDialog");
    }

    /** Types a name in the open editor and taps its save button. */
    private static void saveAs(View editor, String name) {
        ((EditText) editor.findViewById(R.id.edtxt1)).setText(name);
        // big_fab_lay1 is the editor's save button. Idling a second runs what the tap posts to the
        // main looper before the next step.
        editor.findViewById(R.id.big_fab_lay1).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aHandbookIsAddedAndRenamedRefusingBlankAndDuplicateNames() {
        newCharacter(StartApp.launch());
        // The second launch returns the character sheet, now that a current character exists.
        Activity sheet = StartApp.launch();
        SourceEditorDialog editor = openHandbooks(sheet);
        View root = editor.getView();
        RecyclerView list = root.findViewById(R.id.popup_lista);
        // each handbook counts its contents: "17 classes • 1 spells..."
        TextView counts = row(list, "Core rules").findViewById(R.id.txt2);
        // The counts line must start with a number followed by the localized classes word. The
        // line's text doubles as the failure message.
        assertTrue(counts.getText().toString(), counts.getText().toString().matches(
                "\\d+ " + Pattern.quote(app.getString(R.string.import_progress_analyze_classes)) + " .*"));
        // imgAdd opens the editor for a new handbook.
        root.findViewById(R.id.imgAdd).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A blank name and an existing name are both refused: Core rules still has its 2 rows, and
        // no blank row appears.
        saveAs(root, " ");
        saveAs(root, "Core rules");
        assertEquals(2, count("SELECT COUNT(*) FROM Sources WHERE nome = ?", "Core rules"));
        assertEquals(0, count("SELECT COUNT(*) FROM Sources WHERE nome = ?", " "));
        saveAs(root, "Homebrew");
        assertEquals(1, count("SELECT COUNT(*) FROM Sources WHERE nome = ?", "Homebrew"));

        StartApp.settle();
        // Selecting the new row and tapping imgEdit opens the same editor on that row, for a
        // rename.
        tapRow(list, "Homebrew");
        root.findViewById(R.id.imgEdit).performClick();
        ShadowLooper.idleMainLooper();

        // An empty name and a duplicate name leave Homebrew unchanged. A fresh name renames the
        // row in place, so Homebrew drops to 0 rows and Homebrew tales has 1.
        saveAs(root, "");
        saveAs(root, "Core rules");
        assertEquals(1, count("SELECT COUNT(*) FROM Sources WHERE nome = ?", "Homebrew"));
        saveAs(root, "Homebrew tales");
        assertEquals(0, count("SELECT COUNT(*) FROM Sources WHERE nome = ?", "Homebrew"));
        assertEquals(1, count("SELECT COUNT(*) FROM Sources WHERE nome = ?", "Homebrew tales"));
        StartApp.settle();
        // row() throws if the renamed handbook is missing from the list, so this line is itself
        // the check.
        row(list, "Homebrew tales");
    }

    /** A handbook named with an apostrophe is found by the search and its name refused to a second one (the screen tall enough for the list under the search bar). */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void aHandbookNameWithAnApostropheIsRefusedOnAnotherAndFoundBySearch() {
        newCharacter(StartApp.launch());
        Activity sheet = StartApp.launch();
        View root = openHandbooks(sheet).getView();
        root.findViewById(R.id.imgAdd).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The apostrophe is the case under test, both for the search filter and for the duplicate
        // check.
        saveAs(root, "Xanathar's Notes");
        StartApp.settle();

        root.findViewById(R.id.imgSearch).performClick();
        StartApp.settle();
        ((EditText) root.findViewById(R.id.search_box)).setText("Xanathar's");
        StartApp.settle();
        // The row is found only if the search text, apostrophe included, matches; row() fails
        // otherwise.
        row(root.findViewById(R.id.popup_lista), "Xanathar's Notes");

        // the same name again, in the same edition, is refused
        root.findViewById(R.id.imgAdd).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        saveAs(root, "Xanathar's Notes");
        // The second save with the same name adds no row.
        assertEquals(1, count("SELECT COUNT(*) FROM Sources WHERE nome = ?", "Xanathar's Notes"));
    }

    /** The creation screen's "only these handbooks": a tap selects a handbook, a second tap drops it. */
    @Test
    public void handbooksChosenForANewCharacterFilterItsClassesAndAreSaved() {
        Activity loader = StartApp.launch();
        SQLiteDatabase db = CharacterDatabase.getInstance(loader).getDatabase();
        // Moves edition 0's Wizard into a new handbook, so choosing only that handbook leaves
        // exactly one class.
        int homebrew = CharacterDatabase.insertSource(db, "Homebrew", null, null, 0, "en", false);
        db.execSQL("UPDATE TipiPg SET so_pk = " + homebrew + " WHERE Nome = 'Wizard' AND edizione = 0");
        ListView menu = loader.findViewById(R.id.listview1);
        // Item 0 of the launcher's list starts CreateCharacterActivity, built from the intent it
        // started.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        CreateCharacterActivity create = Robolectric.buildActivity(CreateCharacterActivity.class,
                Shadows.shadowOf(loader).getNextStartedActivity()).setup().get();
        StartApp.settle();

        create.findViewById(R.id.rb_source_only).performClick();
        StartApp.settle();
        SourceEditorDialog picker = (SourceEditorDialog) create.getSupportFragmentManager().findFragmentByTag("SourceEditorDialog");
        RecyclerView list = picker.getView().findViewById(R.id.popup_lista);
        // The taps select Homebrew, select Core rules, then deselect Core rules, so only Homebrew
        // stays, as the label then shows.
        tapRow(list, "Homebrew");
        tapRow(list, "Core rules");
        tapRow(list, "Core rules");
        picker.getView().findViewById(R.id.imgDone).performClick();
        StartApp.settle();
        assertEquals("Homebrew", ((TextView) create.findViewById(R.id.tv_source_only)).getText().toString());

        Shadows.shadowOf(create).clickMenuItem(R.id.menu_next);
        StartApp.settle();
        ((EditText) create.findViewById(R.id.valueCharName)).setText("Nuovo");
        create.findViewById(R.id.add_class).performClick();
        StartApp.settle();
        ClassEditorPopup popup = (ClassEditorPopup) create.getSupportFragmentManager().findFragmentByTag("ClassEditorPopup");
        RecyclerView classes = popup.getView().findViewById(R.id.list_classes);
        // Only the Wizard, now in Homebrew, is offered.
        assertEquals(1, classes.getAdapter().getItemCount());
        tapRow(classes, "Wizard");
        LinearLayout rows = create.findViewById(R.id.linear);
        ((EditText) rows.getChildAt(0).findViewById(R.id.editText)).setText("1");
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_save);
        StartApp.settle();
        // The saved sources_handbooks value is the chosen handbook's id; with Homebrew alone, it
        // equals that id.
        assertEquals(homebrew, count("SELECT valore_stat FROM Personaggi WHERE tipo_stat = 'sources_handbooks'"));
    }

    /** A character with a level, a feat, a spell and an item of its own that carries a bonus. */
    private static int exportedCharacter(Activity activity, String name) {
        CharacterDatabase db = CharacterDatabase.getInstance(activity);
        // The Wizard's id and edition set the edition of the character, and of the feat and item
        // made for it.
        int wizard = SpellJobsTest.intOf(activity, "SELECT _id FROM TipiPg WHERE Nome = 'Wizard'");
        int edition = SpellJobsTest.intOf(activity, "SELECT edizione FROM TipiPg WHERE Nome = 'Wizard'");
        int id = db.createCharacter(edition, name, new CharacterSheet(activity, false), name, "M");
        db.addCharacterLevel(id, wizard, 2, -1);
        db.insertTalentoPg(id, SpellJobsTest.intOf(activity, "SELECT _id FROM Talenti WHERE edizione = ? LIMIT 1", "" + edition),
                wizard, -1, 0, 0, 0, null, 0, false);
        db.getOrInsertLibroMagia(id, SpellJobsTest.intOf(activity, "SELECT _id FROM Magie WHERE nome = 'Light Bolt'"), wizard, 1, null, null, false, true);
        // insertItem returns an array whose first element is the new item's id.
        int ring = db.insertItem(db.getDatabase(), "Ring of " + name, "", 0, 0, false, null, -1, true, edition, -1, -1)[0];
        // a +2 to strength, its value a saved formula as the bonus editor stores it
        int two = CharacterDatabase.insertDice(db.getDatabase(), "Ring", "2", false);
        // Ties the strength bonus to the ring. Its value is the id of the Dadi row just made, not
        // the number 2.
        db.insertBonusMalus(ring, -1, -1, -1, 1, "strength", two, 0, false, 1, 1, 0, "", true, 0, -1, -1, true);
        // Puts the ring in the character's inventory, so an export of the character carries the
        // ring and its bonus.
        db.addInventoryItem(ring, id, 0, 1, 1, true, null);
        activity.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit().putInt("UltimoPgUtilizzato", id).commit();
        return id;
    }

    /** The row of a list that shows the given text, scrolled into view. */
    private static View row(RecyclerView list, String text) {
        // Scrolls each position into view in turn, because a RecyclerView holds views only for
        // rows it has laid out; the first row whose view contains the text is returned.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // a frame lays the list out, also while frames wait for the clock
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // The holder can be null when the row is not laid out yet; that position is then
            // skipped.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && CharacterJobsTest.find(holder.itemView, text) != null) return holder.itemView;
        }
        // Reaching the end fails the test, so row() also serves as a check that a row exists.
        throw new AssertionError("no row " + text);
    }

    private static void tapRow(RecyclerView list, String text) {
        // The second of idle time lets the click's work finish before the caller goes on.
        row(list, text).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Pauses and stops a screen, as Android does when the user opens another one over it. */
    private static void leave(Activity activity) {
        // Robolectric keeps an activity's controller in a private field of its shadow. Reflection
        // fetches it, so the activity can be paused and stopped without being finished.
        ActivityController<?> controller = ReflectionHelpers.getField(Shadows.shadowOf(activity), "controller");
        controller.pause().stop();
    }

    /** A finger's tap at the centre of the part of view that shows on the window, sent to that window. */
    private static void tap(View window, View view) {
        // getGlobalVisibleRect returns false when no part of the view shows; the assert then fails
        // and names the view.
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue("not on the window: " + view, view.getGlobalVisibleRect(shown));
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by an UP at the same point and time reaches whichever view lies under
        // that point on the window, as a real tap does.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        // frames wait for the clock: it runs in steps, so the views shown are laid out before the next tap
        for (int i = 0; i < 8; i++) ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    }

    /** In the import's conflicts dialog, with a finger: opens the row of name, then its choices, and takes the one labelled choice. */
    private static void choose(View conflicts, String name, int choice) {
        // Makes three taps in order: the name's row, then the fab that opens its choices, then the
        // parent of the text that matches the choice's string.
        tap(conflicts, row(conflicts.findViewById(R.id.recycler1), name));
        tap(conflicts, conflicts.findViewById(R.id.fab));
        View row = CharacterJobsTest.find(conflicts.findViewById(R.id.lay_1), conflicts.getContext().getString(choice));
        tap(conflicts, (View) row.getParent());
    }

    /** The conflicts header's check button, then its save button, which starts the import. */
    private static void confirmImport(View conflicts) {
        // Row 0 is the header. Scrolling to it and running a frame makes sure its holder exists,
        // as findViewHolderForAdapterPosition returns null for a row that is not laid out.
        RecyclerView rows = conflicts.findViewById(R.id.recycler1);
        rows.scrollToPosition(0);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_check).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_save).performClick();
        StartApp.settle();
    }

    /** The first column of the first row of a query on the live database, -1 without rows. */
    private static int count(String sql, String... args) {
        // Reads through the singleton's readable database, so it sees what the jobs wrote. Callers
        // use it both for COUNT(*) and for single ids or values.
        Cursor cursor = CharacterDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDb().rawQuery(sql, args);
        // Returning -1 when there are no rows makes a missing id show up as a failed comparison
        // rather than a cursor exception.
        int value = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return value;
    }

    /**
     * Two characters shared from the switcher, one renamed since, come back through the settings'
     * import row: Aldo updates the local one, Bruna is created new, her ring too, Aldo's ring is kept.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void anExportOfCharactersImportsWithTheChosenSolutions() throws Exception {
        // Registers a test purchase before the launch; the @After method clears it.
        BillingClient.addTestPurchase("role_player_pages_full");
        Activity start = StartApp.launch();
        int aldo = exportedCharacter(start, "Aldo");
        int bruna = exportedCharacter(start, "Bruna");
        RolePlayerActivity sheet = (RolePlayerActivity) StartApp.launch();
        File export = sharedFromTheSwitcher(sheet, "Aldo", "Bruna");
        // Renamed only after the export: the local Brunilde keeps this name through the import,
        // while the file's Bruna is added as a new character.
        CharacterDatabase.getInstance(app).getDatabase().execSQL("UPDATE Personaggi SET nome = 'Brunilde' WHERE id_pg = " + bruna);
        // Pauses and stops the sheet, as if the import screen had opened over it.
        leave(sheet);

        SettingsActivity settings = openSettings();
        settings.importData();
        ShadowActivity shadow = Shadows.shadowOf(settings);
        // Feeds the picker's result with the export file back to the settings screen, which then
        // starts RPPFileActivity.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
        leave(settings);
        // the progress dialog's animations loop while it shows: frames run only as the clock advances
        ShadowChoreographer.setPaused(true);
        RPPFileActivity rpp = Robolectric.buildActivity(RPPFileActivity.class, shadow.getNextStartedActivity()).setup().get();
        StartApp.settle();
        // The conflicts dialog's decor view is the window that the taps are dispatched to.
        View conflicts = ((DialogFragment) rpp.getSupportFragmentManager().findFragmentByTag("conflitti")).getDialog().getWindow().getDecorView();
        // Aldo updates the local character, Bruna's ring is added as a new copy, and Aldo's ring
        // keeps the local one.
        choose(conflicts, "Aldo", R.string.import_solution_update_button);
        choose(conflicts, "Ring of Bruna", R.string.import_solution_new_btn);
        choose(conflicts, "Ring of Aldo", R.string.import_solution_keep_button);
        StartApp.settle();
        confirmImport(conflicts);

        assertEquals(app.getString(R.string.import_progress_completed), ShadowToast.getTextOfLatestToast());
        // After the update no character is left at Aldo's old id; the loop below finds him under a
        // new one.
        assertEquals(0, count("SELECT COUNT(*) FROM Personaggi WHERE id_pg = " + aldo));
        assertEquals("Brunilde", CharacterDatabase.getInstance(app).getNomePersonaggio(bruna));
        // Two Rings of Bruna, the local one and the new copy, while the kept Ring of Aldo stays a
        // single row.
        assertEquals(2, count("SELECT COUNT(*) FROM Oggetti WHERE nome = 'Ring of Bruna'"));
        assertEquals(1, count("SELECT COUNT(*) FROM Oggetti WHERE nome = 'Ring of Aldo'"));
        for (String name : new String[]{"Aldo", "Bruna"}) {
            // Picks the character of that name whose id is neither of the two made above, which is
            // the imported one.
            int id = count("SELECT id_pg FROM Personaggi WHERE nome = ? AND id_pg NOT IN (" + aldo + ", " + bruna + ")", name);
            assertEquals(name, 1, count("SELECT COUNT(*) FROM Livelli WHERE ChiavePg = " + id));
            assertEquals(name, 1, count("SELECT COUNT(*) FROM Talenti_Pg WHERE p_pk = " + id));
            assertEquals(name, 1, count("SELECT COUNT(*) FROM LibroMagie WHERE id_pg = " + id));
            // the ring and its bonus: Bruna's new copy, the kept Aldo's one
            assertEquals(name, 1, count("SELECT COUNT(*) FROM Inventari, BonusPersonaggi, BonusMalus, Oggetti WHERE Inventari.p_pk = " + id
                    + " AND BonusPersonaggi.in_pk = Inventari._id AND BonusMalus._id = BonusPersonaggi.bo_pk AND Oggetti._id = Inventari.og_pk"
                    + " AND BonusMalus.og_pk = Oggetti._id AND Oggetti.nome = 'Ring of " + name + "'"));
        }
        // The newest Ring of Bruna belongs to exactly one inventory.
        assertEquals(1, count("SELECT COUNT(*) FROM Inventari WHERE og_pk = (SELECT MAX(_id) FROM Oggetti WHERE nome = 'Ring of Bruna')"));
    }

    /** An imported character's "Find" lists the local characters whose name holds the typed text, an apostrophe too. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void anImportedCharactersSearchFindsALocalNameWithAnApostrophe() throws Exception {
        Activity start = StartApp.launch();
        exportedCharacter(start, "D'Artagnan");
        exportedCharacter(start, "Aldo");
        RolePlayerActivity sheet = (RolePlayerActivity) StartApp.launch();
        // Only Aldo is exported; D'Artagnan stays local as the name to search for.
        File export = sharedFromTheSwitcher(sheet, "Aldo");
        leave(sheet);

        ShadowChoreographer.setPaused(true);
        // Opened through ACTION_VIEW with no request extra, as a file manager would open the file.
        RPPFileActivity rpp = Robolectric.buildActivity(RPPFileActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(export), app, RPPFileActivity.class)).setup().get();
        StartApp.settle();
        View conflicts = ((DialogFragment) rpp.getSupportFragmentManager().findFragmentByTag("conflitti")).getDialog().getWindow().getDecorView();
        // The Find choice shows a search among the local characters.
        choose(conflicts, "Aldo", R.string.import_details_find);
        AutoCompleteTextView search = conflicts.findViewById(R.id.search_autocompl_1);
        search.setText("D'Art");
        StartApp.settle();

        // A single suggestion: the typed text, apostrophe included, matches D'Artagnan and nothing
        // else.
        assertEquals(1, search.getAdapter().getCount());
        // convertToString gives the text the adapter shows for the cursor's row.
        assertEquals("D'Artagnan", ((SimpleCursorAdapter) search.getAdapter()).convertToString((Cursor) search.getAdapter().getItem(0)).toString());
    }

    /** An import's dialog closed as the import ends, and one closed during its exit animation, stop animating. */
    @Test
    public void aProgressDialogStopsAnimatingOnceClosed() {
        Activity start = StartApp.launch();
        // With the Choreographer paused, animation frames run only as frames() advances the clock.
        ShadowChoreographer.setPaused(true);
        ProgressDialog importing = new ProgressDialog(start, R.style.MioDialog);
        // The first dialog is later dismissed plainly while it animates; the second gets
        // dismissAnimated(500) and is dismissed during that exit.
        importing.showAnimated();
        frames(3000);
        importing.dismiss();
        ProgressDialog leaving = new ProgressDialog(start, R.style.MioDialog);
        leaving.showAnimated();
        leaving.dismissAnimated(500);
        frames(3000);
        leaving.dismiss();
        // each loop may finish the pass it is in
        frames(6000);

        // Samples one animated view of each dialog. The 40 frames of 50 ms that follow, 2 s in
        // all, must leave both translation and alpha exactly as sampled.
        View line = importing.findViewById(R.id.imgLineHori);
        View piece = leaving.findViewById(R.id.imgPz1);
        float lineAt = line.getTranslationY(), pieceAlpha = piece.getAlpha();
        for (int frame = 0; frame < 40; frame++) {
            frames(50);
            // A delta of 0 means that any motion at all fails the test.
            assertEquals(lineAt, line.getTranslationY(), 0);
            assertEquals(pieceAlpha, piece.getAlpha(), 0);
        }
    }

    /** Runs the paused frames for the given time, one 50 ms frame at a time. */
    private static void frames(int millis) {
        // 3000 ms gives 60 idles of 50 ms. A time that is not a multiple of 50 rounds up: 120 runs
        // at 0, 50 and 100, so 150 ms in all.
        for (int time = 0; time < millis; time += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** An export opened from a file manager (ACTION_VIEW, no request type) brings back an item deleted since. */
    @Test
    public void anExportOpenedFromAFileManagerImportsWhatIsMissing() throws Exception {
        newCharacter(StartApp.launch());
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        // A Lantern item in edition 0, deleted after the export below, so the import has something
        // to bring back.
        int lantern = db.insertItem(db.getDatabase(), "Lantern", "", 0, 0, false, null, -1, true, 0, -1, -1)[0];
        SettingsActivity settings = openSettings();
        settings.startDataExport();
        StartApp.settle();
        ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ExportBottomSheet")).getDialog().findViewById(R.id.view1).performClick();
        Intent send = Shadows.shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File export = new File(app.getCacheDir(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // Deleted from the live database only; the export file in the cache still holds the item.
        db.getDatabase().delete("Oggetti", "_id = " + lantern, null);
        leave(settings);

        ShadowChoreographer.setPaused(true);
        RPPFileActivity rpp = Robolectric.buildActivity(RPPFileActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(export), app, RPPFileActivity.class)).setup().get();
        StartApp.settle();
        // No conflict is chosen here: the header's check and save run the import as the dialog
        // offers it.
        confirmImport(((DialogFragment) rpp.getSupportFragmentManager().findFragmentByTag("conflitti")).getDialog().getWindow().getDecorView());

        assertEquals(app.getString(R.string.import_progress_completed), ShadowToast.getTextOfLatestToast());
        // The deleted Lantern is back, as a single row.
        assertEquals(1, count("SELECT COUNT(*) FROM Oggetti WHERE nome = 'Lantern'"));
        assertTrue(rpp.isFinishing());
    }
}
