/*
 * Robolectric tests of the settings pages, opened either directly or the way a user opens them,
 * from the sheet's character switcher. Several helpers here are also called from other test
 * classes. Each page is a RecyclerView: row finds a row by its exact title, scrolling every
 * position into view, and tap clicks that row and settles the queued work. Tests then check shared
 * preferences, started intents, dialogs found by tag, toasts, purchases and the character
 * database. Before each test the database singleton is forgotten and FileProvider's root cache
 * emptied; after each, test purchases are cleared.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.lorvivan.roleplayerpages.server.ContentServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUIModeManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void freshDatabase() throws Exception {
        // the database helper is a static singleton, which outlives the previous test's files;
        StartApp.forgetInstances(CharacterDatabase.class);
        // so is FileProvider's cache of the roots of its paths
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is made accessible and read with a null instance.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void unpaid() {
        // Clears the purchase fullVersionStaysLockedUnlessPurchased adds, so later tests start
        // without the full version.
        BillingClient.clearTestPurchases();
    }

    /** The settings open from a character's screens: a current character is needed. */
    private static SettingsActivity openSettings() {
        // Launches the app and adds a character first, then builds the settings directly with no
        // intent extras.
        Activity launcher = StartApp.launch();
        DataJobsTest.newCharacter(launcher);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StartApp.settle();
        return settings;
    }

    /**
     * The settings the way a user opens them: the sheet's toolbar opens the character switcher,
     * whose settings button opens them.
     */
    static SettingsActivity openSettingsFromSwitcher() {
        DataJobsTest.newCharacter(StartApp.launch());
        // The sheet is built only after a character exists, and is settled before its toolbar is
        // clicked.
        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class).setup().get();
        StartApp.settle();
        sheet.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        CharacterSelectorDialog picker = (CharacterSelectorDialog) sheet.getSupportFragmentManager()
                .findFragmentByTag("CharacterSelectorDialog");
        return settingsButton(sheet, picker.getDialog().getWindow().getDecorView());
    }

    /** The open switcher's settings button, and the settings it starts. */
    static SettingsActivity settingsButton(Activity sheet, View switcher) {
        // The click must start SettingsActivity: started intents are drained until it appears, and
        // if none does, the loop reaches a null intent and throws.
        switcher.findViewById(R.id.bt_settings).performClick();
        Intent next;
        do {
            next = Shadows.shadowOf(sheet).getNextStartedActivity();
        } while (!SettingsActivity.class.getName().equals(next.getComponent().getClassName()));
        // Built from the captured intent, so the settings receive whatever extras the switcher put
        // on it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        StartApp.settle();
        return settings;
    }

    /** The row of the shown page whose title is the given string, scrolled into view, or null. */
    static View row(SettingsActivity settings, int title) {
        return row(settings, settings.getString(title));
    }

    /**
     * Scrolls to each adapter position and idles the main looper, so that position's holder is
     * bound before it is read; a position without a holder is skipped. Returns the first row
     * holding a TextView whose text equals the title, or null, as for a folded group.
     */
    static View row(SettingsActivity settings, String title) {
        RecyclerView recycler = settings.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            recycler.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if (holder != null && hasText(holder.itemView, title)) return holder.itemView;
        }
        return null;
    }

    /**
     * Unlike the RemoteJobsTest helper, this one needs the whole text to equal the string.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    static void tap(SettingsActivity settings, int title) {
        View row = row(settings, title);
        // The title is the failure message, so a missing row is named in the test output.
        assertNotNull(settings.getString(title), row);
        row.performClick();
        StartApp.settle();
    }

    /**
     * The first tap stores true and the second false; each read uses the opposite default, so a
     * missing key cannot pass.
     */
    @Test
    public void aSwitchRowWritesItsPreference() {
        SettingsActivity settings = openSettings();
        tap(settings, R.string.settings_app);
        tap(settings, R.string.settings_app_keepawake);

        assertTrue(settings.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getBoolean("MantieniSveglio", false));
        tap(settings, R.string.settings_app_keepawake);
        assertFalse(settings.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getBoolean("MantieniSveglio", true));
    }

    /** A choice row shows its options as radio buttons; the one picked is saved and applied. */
    @Test
    public void themeRowSavesAndAppliesThePickedTheme() {
        SettingsActivity settings = openSettingsFromSwitcher();
        tap(settings, R.string.settings_app);
        // Rows share one layout: the switch row hides its radio group and the choice row hides its
        // switch.
        assertEquals(View.GONE, row(settings, R.string.settings_app_keepawake).findViewById(R.id.radioGroup).getVisibility());
        View theme = row(settings, R.string.settings_app_theme_choose);
        assertEquals(View.GONE, theme.findViewById(R.id.switch1).getVisibility());
        RadioButton dark = theme.findViewById(R.id.rb2);
        assertEquals(settings.getString(R.string.settings_app_theme_dark), dark.getText().toString());

        dark.performClick();
        StartApp.settle();
        // The dark option stores 1 under TemaApplicazione; with default 0, an unwritten key fails.
        assertEquals(1, settings.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getInt("TemaApplicazione", 0));
        assertFalse(((RadioButton) theme.findViewById(R.id.rb1)).isChecked());
        // The picked theme is also applied as the application's night mode through UiModeManager.
        ShadowUIModeManager uiMode = Shadow.extract(settings.getSystemService(UiModeManager.class));
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiMode.getApplicationNightMode());
    }

    /**
     * Deleting a character from the switcher marks the dice sets that lost their owner; quitting
     * the app deletes them.
     */
    @Test
    public void quitAfterDeletingACharacterClearsItsOrphanDice() {
        Activity launcher = StartApp.launch();
        CharacterDatabase db = CharacterDatabase.getInstance(launcher);
        // Creates "Gone" with a level; a second character follows, so one remains after the
        // deletion.
        int gone = db.createCharacter(0, "Gone", new CharacterSheet(launcher, false), "Gone", "M");
        db.addCharacterLevel(gone, 1, 1, -1);
        DataJobsTest.newCharacter(launcher);
        // A dice set written straight into Dadi with Standalone 'FALSE'; quitting must delete it.
        db.getDatabase().execSQL("INSERT INTO Dadi (Nome, Formula, Standalone) VALUES (?, ?, 'FALSE')", new Object[]{"Lost", "1d4"});
        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class).setup().get();
        StartApp.settle();
        sheet.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        View switcher = ((CharacterSelectorDialog) sheet.getSupportFragmentManager()
                .findFragmentByTag("CharacterSelectorDialog")).getDialog().getWindow().getDecorView();
        RecyclerView characters = switcher.findViewById(R.id.recycler1);
        // A long click on the row showing "Gone" selects it; the toolbar's delete action and the
        // red overlay button then remove it.
        for (int i = 0; i < characters.getChildCount(); i++) {
            if (hasText(characters.getChildAt(i), "Gone")) characters.getChildViewHolder(characters.getChildAt(i)).itemView.performLongClick();
        }
        ((androidx.appcompat.widget.Toolbar) switcher.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        StartApp.settle();
        switcher.findViewById(R.id.btn_overlay_red).performClick();
        StartApp.settle();
        assertFalse(db.characterExists(gone));

        sheet.onBackPressed();
        // Back opens the sheet's menu; the clock is moved a second so it shows before quit is
        // looked up.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        View quit = CharacterJobsTest.find(sheet.getWindow().getDecorView(), sheet.getString(R.string.menu_quit));
        quit.performClick();
        StartApp.settle();
        // No Dadi row named "Lost" remains after quitting.
        android.database.Cursor lost = db.getReadableDb().rawQuery("SELECT _id FROM Dadi WHERE Nome = ?", new String[]{"Lost"});
        assertEquals(0, lost.getCount());
        lost.close();
    }

    @Test
    public void resetTipsRowClearsTheTips() {
        SettingsActivity settings = openSettings();
        // commit writes synchronously, so the tip is stored before the row is tapped.
        settings.getSharedPreferences("Tips_instructions", Context.MODE_PRIVATE).edit().putBoolean("tip_1", true).commit();
        tap(settings, R.string.settings_app);
        tap(settings, R.string.settings_app_resetTips);

        // The whole Tips_instructions file is empty, not only tip_1.
        assertTrue(settings.getSharedPreferences("Tips_instructions", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(settings.getString(R.string.settings_reset_tips_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupRowSharesTheDatabaseThroughTheFileProvider() {
        SettingsActivity settings = openSettings();
        tap(settings, R.string.settings_data);
        tap(settings, R.string.settings_data_backup_title);

        // The backup is shared through a chooser that wraps the ACTION_SEND intent under
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorvivan.roleplayerpages.provider", uri.getAuthority());
        // The shared uri uses the app's provider authority, and its last segment names a non-empty
        // file in the cache directory.
        assertTrue(new File(settings.getCacheDir(), uri.getLastPathSegment()).length() > 0);
    }

    /** Restore asks RPPFileActivity for a backup, import for an export: each refuses the other kind. */
    @Test
    public void restoreAndImportRowsOpenThePickedFileForTheirKind() {
        SettingsActivity settings = openSettings();
        tap(settings, R.string.settings_data);
        ShadowActivity shadow = Shadows.shadowOf(settings);
        // The same picked file is handed back to both rows.
        Uri picked = Uri.parse("content://files/picked.rpp");

        tap(settings, R.string.settings_data_restore_title);
        // receiveResult answers the picker the row started, as if the user had picked the file.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent restore = shadow.getNextStartedActivity();
        assertEquals(RPPFileActivity.class.getName(), restore.getComponent().getClassName());
        // Restore sends 1 and the picked uri as a string; import below sends 2.
        assertEquals(1, restore.getIntExtra("tipo_manuale_activity", 0));
        assertEquals(picked.toString(), restore.getStringExtra("uri_manuale_file"));

        tap(settings, R.string.settings_data_import);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(2, shadow.getNextStartedActivity().getIntExtra("tipo_manuale_activity", 0));
    }

    @Test
    public void sourcesRowOpensTheSourcesEditor() {
        SettingsActivity settings = openSettings();
        tap(settings, R.string.settings_data);
        tap(settings, R.string.sources_title);

        // The sources editor is tagged with its simple class name.
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag(SourceEditorDialog.class.getSimpleName()));
    }

    /**
     * The purchase dialog offers the full version at the store's price; the stand-in store's flow
     * ends without a purchase, so the version stays locked until a purchase exists.
     */
    @Test
    public void fullVersionStaysLockedUnlessPurchased() {
        SettingsActivity settings = openSettingsFromSwitcher();
        // No purchase exists yet, since unpaid cleared the previous test's purchases.
        assertFalse(settings.hasFullPurchase());
        tap(settings, R.string.settings_info_title);
        tap(settings, R.string.settings_support_upgrade_title);
        ChoiceDialog choice = (ChoiceDialog) settings.getSupportFragmentManager().findFragmentByTag("ChoiceDialog");
        assertNotNull(choice);
        // A non-empty txt2 means the store's price is shown.
        assertTrue(((TextView) choice.getDialog().findViewById(R.id.txt2)).getText().length() > 0);
        // Clicking the rel_1 row checks its radio button rb1.
        choice.getDialog().findViewById(R.id.rel_1).performClick();
        assertTrue(((RadioButton) choice.getDialog().findViewById(R.id.rb1)).isChecked());
        // Earlier toasts are cleared, so any toast found afterwards came from this flow.
        ShadowToast.reset();
        choice.getDialog().findViewById(R.id.btn_ok).performClick();
        StartApp.settle();
        // the flow ran to its end: no bug report, no purchase
        assertNull(ShadowToast.getLatestToast());
        assertFalse(settings.hasFullPurchase());

        BillingClient.addTestPurchase("role_player_pages_full");
        // A new settings activity is built so it reads the purchase added just before it.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StartApp.settle();
        assertTrue(settings.hasFullPurchase());
        tap(settings, R.string.settings_info_title);
        // With the full version bought, the upgrade row is gone from the info page.
        assertNull(row(settings, R.string.settings_support_upgrade_title));
    }

    /** Info's Supporters group folds and unfolds its supporters (the stand-in server's list); a supporter leads to the upgrade. */
    @Test
    public void supportersGroupFoldsAndUnfolds() throws Exception {
        // This class starts no server in its setup, so the test runs its own and always stops it
        // and restores the address in finally.
        HttpServer server = ContentServer.start(0, "stubs/www");
        String saved = System.getProperty(ServerAddress.PROPERTY);
        System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            SettingsActivity settings = openSettingsFromSwitcher();
            tap(settings, R.string.settings_info_title);
            tap(settings, R.string.settings_info_group_supporters);
            // The first tap on the group hides the supporter rows, and the second shows them
            // again.
            assertNull(row(settings, "Sample Supporter"));
            tap(settings, R.string.settings_info_group_supporters);
            row(settings, "Sample Supporter").performClick();
            StartApp.settle();
            assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("ChoiceDialog"));
        } finally {
            server.stop(0);
            // setProperty rejects null, so a missing earlier value is replaced with the local
            // default address.
            System.setProperty(ServerAddress.PROPERTY, saved == null ? "http://127.0.0.1:8089" : saved);
        }
    }
}
