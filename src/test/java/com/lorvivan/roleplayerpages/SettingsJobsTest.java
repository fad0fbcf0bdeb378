package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void freshDatabase() throws Exception {
        // the database helper is a static singleton, which outlives the previous test's files;
        StartApp.forgetInstances(CharacterDatabase.class);
        // so is FileProvider's cache of the roots of its paths
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void unpaid() {
        BillingClient.clearTestPurchases();
    }

    /** The settings open from a character's screens: a current character is needed. */
    private static SettingsActivity openSettings() {
        Activity launcher = StartApp.launch();
        DataJobsTest.newCharacter(launcher);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StartApp.settle();
        return settings;
    }

    /** The row of the shown page whose title is the given string, scrolled into view, or null. */
    private static View row(SettingsActivity settings, int title) {
        RecyclerView recycler = settings.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            recycler.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if (holder != null && hasText(holder.itemView, settings.getString(title))) return holder.itemView;
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void tap(SettingsActivity settings, int title) {
        View row = row(settings, title);
        assertNotNull(settings.getString(title), row);
        row.performClick();
        StartApp.settle();
    }

    @Test
    public void aSwitchRowWritesItsPreference() {
        SettingsActivity settings = openSettings();
        tap(settings, R.string.settings_app);
        tap(settings, R.string.settings_app_keepawake);

        assertTrue(settings.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getBoolean("MantieniSveglio", false));
        tap(settings, R.string.settings_app_keepawake);
        assertFalse(settings.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getBoolean("MantieniSveglio", true));
    }

    @Test
    public void resetTipsRowClearsTheTips() {
        SettingsActivity settings = openSettings();
        settings.getSharedPreferences("Tips_instructions", Context.MODE_PRIVATE).edit().putBoolean("tip_1", true).commit();
        tap(settings, R.string.settings_app);
        tap(settings, R.string.settings_app_resetTips);

        assertTrue(settings.getSharedPreferences("Tips_instructions", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(settings.getString(R.string.settings_reset_tips_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupRowSharesTheDatabaseThroughTheFileProvider() {
        SettingsActivity settings = openSettings();
        tap(settings, R.string.settings_data);
        tap(settings, R.string.settings_data_backup_title);

        Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorvivan.roleplayerpages.provider", uri.getAuthority());
        assertTrue(new File(settings.getCacheDir(), uri.getLastPathSegment()).length() > 0);
    }

    /** Restore asks RPPFileActivity for a backup, import for an export: each refuses the other kind. */
    @Test
    public void restoreAndImportRowsOpenThePickedFileForTheirKind() {
        SettingsActivity settings = openSettings();
        tap(settings, R.string.settings_data);
        ShadowActivity shadow = Shadows.shadowOf(settings);
        Uri picked = Uri.parse("content://files/picked.rpp");

        tap(settings, R.string.settings_data_restore_title);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent restore = shadow.getNextStartedActivity();
        assertEquals(RPPFileActivity.class.getName(), restore.getComponent().getClassName());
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

        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag(SourceEditorDialog.class.getSimpleName()));
    }

    /** The billing stand-in answers unpaid and sells nothing; only the test hook makes a purchase. */
    @Test
    public void fullVersionStaysLockedUnlessPurchased() {
        SettingsActivity settings = openSettings();
        assertFalse(settings.hasFullPurchase());
        tap(settings, R.string.settings_info_title);
        tap(settings, R.string.settings_support_upgrade_title);
        ChoiceDialog choice = null;
        for (androidx.fragment.app.Fragment f : settings.getSupportFragmentManager().getFragments())
            if (f instanceof ChoiceDialog) choice = (ChoiceDialog) f;
        assertNotNull(choice);
        choice.getDialog().findViewById(R.id.rel_1).performClick();
        choice.getDialog().findViewById(R.id.btn_ok).performClick();
        StartApp.settle();
        assertFalse(settings.hasFullPurchase());

        BillingClient.addTestPurchase("role_player_pages_full");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StartApp.settle();
        assertTrue(settings.hasFullPurchase());
        tap(settings, R.string.settings_info_title);
        assertNull(row(settings, R.string.settings_support_upgrade_title));
    }
}
