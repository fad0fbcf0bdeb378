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

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    private Application app;

    @Before
    public void grantFiles() throws Exception {
        // the database helper is a static singleton, which outlives the previous test's files;
        StartApp.forgetInstances(CharacterDatabase.class);
        // so is FileProvider's cache of the roots of its paths
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO");
    }

    /** A copy of the live database, as a backup the user keeps outside the app. */
    private File backupOfLiveDatabase(String name) throws Exception {
        CharacterDatabase.getInstance(app).close();
        File backup = new File(app.getFilesDir(), name);
        Files.copy(app.getDatabasePath("CharacterManager.db").toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CharacterDatabase.getInstance(app).getDatabase();
        return backup;
    }

    /** Opens file in RPPFileActivity as the given request (0 any, 1 backup, 3 import), without the restore warning. */
    private RPPFileActivity openRpp(File file, int request) {
        Intent intent = new Intent(app, RPPFileActivity.class).setData(Uri.fromFile(file))
                .putExtra("tipo_manuale_activity", request).putExtra("warning_se_ripristino_backup", false);
        RPPFileActivity activity = Robolectric.buildActivity(RPPFileActivity.class, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    @Test
    public void restoringABackupOverwritesTheDatabase() throws Exception {
        StartApp.launch();
        File backup = backupOfLiveDatabase("backup.rpp");
        CharacterDatabase.saveSetting(CharacterDatabase.getInstance(app).getDatabase(), "ProvaRipristino", "dopo il backup");

        RPPFileActivity activity = openRpp(backup, 1);

        assertEquals(app.getString(R.string.settings_restore_success), ShadowToast.getTextOfLatestToast());
        assertNull(CharacterDatabase.getInstance(app).lookupValue("ProvaRipristino"));
        assertEquals("13", CharacterDatabase.getInstance(app).lookupValue("VersioneContenuti"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filesThatAreNotTheRightRppAreRefused() throws Exception {
        StartApp.launch();
        File other = new File(app.getFilesDir(), "other.rpp");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(other, null);
        db.execSQL("CREATE TABLE Note (_id INTEGER PRIMARY KEY, testo TEXT)");
        db.close();
        assertTrue(openRpp(other, 0).isFinishing());
        assertEquals(app.getString(R.string.error_file_rpp_invalid), ShadowToast.getTextOfLatestToast());

        File text = new File(app.getFilesDir(), "text.rpp");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a database".getBytes("UTF-8"));
        }
        openRpp(text, 0);
        assertEquals(app.getString(R.string.error_file_rpp_open_update), ShadowToast.getTextOfLatestToast());

        File newer = backupOfLiveDatabase("newer.rpp");
        db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(newer, null);
        db.setVersion(106);
        db.close();
        openRpp(newer, 0);
        assertEquals(app.getString(R.string.error_app_needs_update_text), ShadowToast.getTextOfLatestToast());

        // a backup where an import is asked
        openRpp(backupOfLiveDatabase("backup.rpp"), 3);
        assertEquals(app.getString(R.string.error_file_dbtype), ShadowToast.getTextOfLatestToast());
    }

    /** A character of the bundled contents, made the current one (the settings need one). */
    static int newCharacter(Activity activity) {
        CharacterDatabase db = CharacterDatabase.getInstance(activity);
        int id = db.createCharacter(0, "Esportato", new CharacterSheet(activity, false), "Esportato", "M");
        Cursor types = db.getReadableDb().rawQuery("SELECT _id FROM TipiPg WHERE edizione = 0 LIMIT 1", null);
        types.moveToFirst();
        db.addCharacterLevel(id, types.getInt(0), 1, -1);
        types.close();
        activity.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit().putInt("UltimoPgUtilizzato", id).commit();
        return id;
    }

    private static SettingsActivity openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StartApp.settle();
        return settings;
    }

    @Test
    public void exportIsSharedThroughTheFileProvider() throws Exception {
        newCharacter(StartApp.launch());
        SettingsActivity settings = openSettings();
        settings.startDataExport();
        StartApp.settle();
        DialogFragment sheet = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ExportBottomSheet");
        sheet.getDialog().findViewById(R.id.view1).performClick();

        Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorvivan.roleplayerpages.provider", uri.getAuthority());
        File export = new File(app.getCacheDir(), uri.getLastPathSegment());
        net.sqlcipher.database.SQLiteDatabase db = CharacterDatabase.openDatabaseAt(export.getAbsolutePath());
        assertEquals(2, RPPFileActivity.checkFileType(app, db, 0, export));
        db.close();
    }
}
