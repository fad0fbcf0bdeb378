/*
 * Robolectric tests that drive the app's remote features through its real screens: achievements
 * that need a signed-in player, supporter and package lists fetched over HTTP from a local
 * ContentServer, the changelog, pushed notifications and the event pages they open. Before each
 * test, a fresh server is bound to a free port and ServerAddress.PROPERTY points at it. The same
 * setup forgets cached singletons, signs the player out and empties FileProvider's root cache.
 * After each test, the server is stopped, the property is restored and test purchases are cleared.
 * Tests click views, run queued work with StartApp.settle, then assert on started intents, dialogs
 * found by tag, the database or notifications.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvivan.roleplayerpages.server.ContentServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Achievements, content packages from the stand-in ContentServer, news, and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    /**
     * The Robolectric application, used for strings, shadows, system services and shared
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The address property's value before this test, put back in stopServer.
     */
    private String savedAddress;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the real port is read back from getAddress()
        // on the next lines.
        server = ContentServer.start(0, "stubs/www");
        savedAddress = System.getProperty(ServerAddress.PROPERTY);
        System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // Drops the remembered instances of these three classes, so this test does not reuse those
        // built during an earlier one.
        StartApp.forgetInstances(CharacterDatabase.class, PartyEngine.class, RequestQueues.class);
        // A null account leaves no player signed in; achievementUnlocksOnlyForASignedInPlayer
        // relies on starting signed out.
        GoogleSignIn.signInForTest(null);
        // FileProvider keeps the roots of its paths, which outlive the previous test's files
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field: it must be made accessible before get(null) can read
        // it.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        // A test may already have stopped this server, and a second stop throws
        // IllegalStateException.
        try {
            server.stop(0);
        } catch (IllegalStateException alreadyStopped) {
            // the connection-error test stops it itself
        }
        // System.setProperty rejects a null value, so when no address was set before, a local
        // address on port 8089 is written instead.
        System.setProperty(ServerAddress.PROPERTY, savedAddress == null ? "http://127.0.0.1:8089" : savedAddress);
        // Removes purchases added with addTestPurchase, such as the full version bought in the
        // updater test, so the next test starts unpaid.
        BillingClient.clearTestPurchases();
    }

    /**
     * The first unlock runs while nobody is signed in, so signing in afterwards still finds the
     * achievement locked; only the second call, made with a player, unlocks it.
     */
    @Test
    public void achievementUnlocksOnlyForASignedInPlayer() {
        String id = app.getString(R.string.achievement_id_export);
        AchievementsEngine.unlockWithDefaultDelay(app, R.string.achievement_id_export);
        // Runs the delayed unlock to its end before the sign-in, so it cannot be credited to the
        // player signed in next.
        StartApp.settle();
        GoogleSignIn.signInForTest(GoogleSignInAccount.forTest("achiever", "Achiever", null));
        assertFalse(unlocked(id));

        AchievementsEngine.unlockWithDefaultDelay(app, R.string.achievement_id_export);
        StartApp.settle();
        assertTrue(unlocked(id));
    }

    /** Signed in from the switcher, a backup and an export unlock their achievements, which its achievements button lists. */
    @Test
    public void switcherOpensTheAchievementsOfTheSignedInPlayer() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        PartyJobsTest.createCharacter();
        SheetActivity sheet = (SheetActivity) StartApp.launch();
        // Signs in as "lister" through the switcher, so the backup and the export below run with a
        // signed-in player.
        PartyJobsTest.signIn(sheet, openSwitcher(sheet), "lister");
        SettingsActivity settings = SettingsJobsTest.settingsButton(sheet, openSwitcher(sheet));
        SettingsJobsTest.tap(settings, R.string.settings_data);
        SettingsJobsTest.tap(settings, R.string.settings_data_backup_title);
        SettingsJobsTest.tap(settings, R.string.settings_data_export);
        View export = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("ExportBottomSheet"))
                .getDialog().getWindow().getDecorView();
        export.findViewById(R.id.view4).performClick();
        ((TextView) export.findViewById(R.id.etFileName)).setText("Lister's data");
        // imgSave saves the export under the name typed above; settle lets the save and its unlock
        // complete.
        export.findViewById(R.id.imgSave).performClick();
        StartApp.settle();

        // The switcher is opened again, because the earlier dialog's views were left behind when
        // settings opened.
        View switcher = openSwitcher(sheet);
        switcher.findViewById(R.id.vAccountCard).performClick();
        // Runs the work the card click posted, which shows the achievements button checked next.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.btn_achievements).getVisibility());
        switcher.findViewById(R.id.btn_achievements).performClick();
        StartApp.settle();

        // The achievements list is an activity the sheet starts; comparing sets ignores order but
        // still needs exactly the backup and export ids.
        Intent list = shadowOf(sheet).getNextStartedActivity();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", list.getAction());
        assertEquals(Set.of(app.getString(R.string.achievement_id_backup), app.getString(R.string.achievement_id_export)),
                new HashSet<>(list.getStringArrayListExtra(AchievementsClient.EXTRA_UNLOCKED)));
    }

    /**
     * Opens the character switcher from the sheet's toolbar and returns the decor view of the
     * CharacterSelectorDialog found by its tag; each call yields the dialog now showing.
     */
    private static View openSwitcher(SheetActivity sheet) {
        sheet.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        return ((CharacterSelectorDialog) sheet.getSupportFragmentManager()
                .findFragmentByTag("CharacterSelectorDialog")).getDialog().getWindow().getDecorView();
    }

    /** Info lists the supporters from the server, each with its level; a supporter leads to the upgrade. */
    @Test
    public void infoPageListsTheSupporters() {
        // The server from startServer serves stubs/www, whose supporter list has the "Sample
        // Supporter" row looked up below.
        SettingsActivity settings = SettingsJobsTest.openSettingsFromSwitcher();
        SettingsJobsTest.tap(settings, R.string.settings_info_title);
        View supporter = SettingsJobsTest.row(settings, "Sample Supporter");
        assertNotNull(supporter);
        // Checks that the supporter's row shows the level-3 label; this class's hasText matches
        // substrings.
        assertTrue(hasText(supporter, app.getString(R.string.settings_support_level_3)));

        supporter.performClick();
        StartApp.settle();
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("ChoiceDialog"));
    }

    /** A supporter whose name ends in " - " (an empty subtitle) is listed under the name before it. */
    @Test
    public void infoPageListsASupporterWithAnEmptySubtitle() throws Exception {
        // Builds a one-file site holding only data/supporters_v2.json, with a single supporter
        // "Ann - " at level 2.
        java.nio.file.Path www = java.nio.file.Files.createTempDirectory("www");
        java.nio.file.Files.createDirectories(www.resolve("data"));
        java.nio.file.Files.writeString(www.resolve("data/supporters_v2.json"), "[{\"name\": \"Ann - \", \"level\": 2}]");
        // The setup's server is stopped and the field reassigned, so stopServer stops this
        // replacement; savedAddress still holds the address from before the test.
        server.stop(0);
        server = ContentServer.start(0, www.toString());
        System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());

        SettingsActivity settings = SettingsJobsTest.openSettingsFromSwitcher();
        SettingsJobsTest.tap(settings, R.string.settings_info_title);
        // SettingsJobsTest.row matches titles exactly, so the row must read "Ann", without the
        // trailing " - ".
        assertNotNull(SettingsJobsTest.row(settings, "Ann"));
    }

    /** Data > updates: a downloaded package is imported as an export, with the dice sets of its feat. */
    @Test
    public void updaterDownloadsAPackageWhoseImportSavesItsDiceSets() {
        // The full purchase stays until stopServer clears it.
        BillingClient.addTestPurchase("role_player_pages_full");
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        SettingsActivity settings = SettingsJobsTest.openSettingsFromSwitcher();
        SettingsJobsTest.tap(settings, R.string.settings_data);
        SettingsJobsTest.tap(settings, R.string.settings_updater_title);
        View dialog = updater(settings).getDialog().getWindow().getDecorView();
        RecyclerView list = dialog.findViewById(R.id.popup_lista);
        // Without a layout pass the list has no bound children, getChildCount is 0 and no item
        // would be found.
        layOut(list);
        View item = null;
        // Scans the bound rows for "Sample feat"; if several match, the last one is kept.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), "Sample feat")) item = list.getChildAt(i);
        }
        assertNotNull(item);

        item.performClick();
        dialog.findViewById(R.id.btn_download).performClick();
        StartApp.settle();

        // The download hands the package to RPPFileActivity with tipo_manuale_activity 2, the
        // value the import row also sends, so it is imported as an export.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(RPPFileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("tipo_manuale_activity", 0));
        // the import dialog animates without end: its frames run only as the clock moves
        ShadowChoreographer.setPaused(true);
        RPPFileActivity file = Robolectric.buildActivity(RPPFileActivity.class, next).setup().get();
        StartApp.settle();
        // The import shows its conflicts in a dialog fragment tagged "conflitti"; row 0 is
        // checked, then saved.
        View conflicts = ((DialogFragment) file.getSupportFragmentManager().findFragmentByTag("conflitti"))
                .getDialog().getWindow().getDecorView();
        RecyclerView rows = conflicts.findViewById(R.id.recycler1);
        layOut(rows);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_check).performClick();
        // Lays the list out again after the check click, so the holder at position 0 is found
        // afresh before save is clicked.
        layOut(rows);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_save).performClick();
        StartApp.settle();

        // After the save the import activity is finishing.
        assertTrue(file.isFinishing());
        // the feat came with its dice set, which the dice roller lists
        Cursor sets = CharacterDatabase.getInstance(app).getReadableDb()
                .rawQuery(CharacterDatabase.buildStandaloneDiceQuery(null), null);
        boolean listed = false;
        while (sets.moveToNext()) listed |= "Sample sword".equals(sets.getString(1)) && "1d8+2".equals(sets.getString(2));
        sets.close();
        assertTrue(listed);
    }

    /**
     * Measures and places the list at exactly 1000 by 2000 pixels, so it binds the rows that fit
     * before children or holders are read.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    @Test
    public void updaterShowsAConnectionErrorWhenTheListFails() {
        PartyJobsTest.createCharacter();
        // With the server stopped before the updater opens, its list request fails; stopServer's
        // catch absorbs the second stop.
        server.stop(0);
        // openUpdater starts settings with startup_execute_expansions, which shows the
        // UpdaterDialog on its own.
        SettingsActivity settings = openUpdater();
        TextView status = updater(settings).getDialog().findViewById(R.id.txtZenHint);

        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(status.getText().toString().contains(app.getString(R.string.cloud_error_connection)));
        // No activity was started, so nothing was downloaded or imported.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void newsOpenTheChangelog() {
        StartApp.launch();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Applies the news menu item with a null second argument; settle lets it show the
        // ChangelogDialog.
        new NewsMenuItem().apply(settings, null);
        StartApp.settle();

        ChangelogDialog news = (ChangelogDialog) settings.getSupportFragmentManager().findFragmentByTag("ChangelogDialog");
        assertTrue(news.getDialog().isShowing());
    }

    @Test
    public void notificationIsPostedOnTheNewsChannelAndOpensTheUpdater() {
        StartApp.launch();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // After launch, the manager holds three notification channels.
        assertEquals(3, manager.getNotificationChannels().size());

        RPPNotificationService service = Robolectric.setupService(RPPNotificationService.class);
        // A message with a title and text, and data naming evento_notifica_settings_updater as its
        // event.
        service.onMessageReceived(new RemoteMessage.Builder("app").setNotification("New content", "Two packages", null)
                .addData("msg_evento_interno", "evento_notifica_settings_updater").build());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.notification_channel_id_news), posted.get(0).getChannelId());
        assertEquals("New content", posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        // The posted notification's PendingIntent holds the intent that opens the event page;
        // running that page forwards to SettingsActivity with startup_execute_expansions, as
        // openUpdater does, and finishes it.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        NotificationEventActivity event = Robolectric.buildActivity(NotificationEventActivity.class, open).setup().get();
        Intent next = shadowOf(event).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("startup_execute_expansions", false));
        assertTrue(event.isFinishing());
    }

    @Test
    public void newerMinimumVersionAsksForAnUpdateAndTheLauncherReplaysLaterEvents() {
        // An event that demands minimum version 999; the page then shows a dialog, stays open and
        // starts nothing.
        NotificationEvent tooNew = new NotificationEvent(Map.of("msg_evento_interno", "evento_notifica_community", "msg_minimum_version", "999"));
        NotificationEventActivity event = Robolectric.buildActivity(NotificationEventActivity.class,
                NotificationEventActivity.createIntent(app, tooNew)).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(event.isFinishing());
        assertNull(shadowOf(event).getNextStartedActivity());

        // an event the launcher does not open at once waits until its menu is set up
        LoadApp launcher = Robolectric.buildActivity(LoadApp.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("msg_evento_interno", "evento_notifica_settings_updater")).setup().get();
        StartApp.settle();
        Intent next;
        boolean opened = false;
        // Drains every activity the launcher started, since other pages can come before the event
        // page; opened is true if any of them was NotificationEventActivity.
        while ((next = shadowOf(launcher).getNextStartedActivity()) != null) {
            opened |= NotificationEventActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(opened);
    }

    @Test
    public void anEventTheLauncherOpenedIsNotOpenedAgainWhenItsMenuIsRecreated() {
        // The controller is kept so the same launcher can be recreated later.
        org.robolectric.android.controller.ActivityController<LoadApp> launcher = Robolectric.buildActivity(LoadApp.class,
                new Intent(Intent.ACTION_MAIN).putExtra("msg_evento_interno", "evento_notifica_settings_updater")).setup();
        StartApp.settle();
        // The first setup opens the event page exactly once.
        assertEquals(1, eventPagesOpened());

        // the screen turns with the menu open
        launcher.recreate();
        StartApp.settle();
        assertEquals(0, eventPagesOpened());
    }

    /**
     * Counts NotificationEventActivity starts in the application's queue, draining it, so each
     * call counts only the starts since the previous call.
     */
    private int eventPagesOpened() {
        int opened = 0;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (NotificationEventActivity.class.getName().equals(next.getComponent().getClassName())) opened++;
        }
        return opened;
    }

    @Test
    public void disabledNotificationsAreWarnedOnceOnTheSheet() {
        // Notifications are switched off before the sheet opens, which makes it warn.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        PartyJobsTest.createCharacter();
        Robolectric.buildActivity(SheetActivity.class).setup();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(hasText(warning.getWindow().getDecorView(), app.getString(R.string.notifications_disabled_title)));

        // Tapping ok_got_it stores notifiche_disabilitate as true in the Warnings preferences.
        clickText(warning.getWindow().getDecorView(), app.getString(R.string.ok_got_it));
        assertTrue(app.getSharedPreferences("Warnings", Context.MODE_PRIVATE).getBoolean("notifiche_disabilitate", false));
        Robolectric.buildActivity(SheetActivity.class).setup();
        // The latest dialog is still the first warning, so the second sheet showed none.
        assertTrue(ShadowDialog.getLatestDialog() == warning);
    }

    private SettingsActivity openUpdater() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("startup_execute_expansions", true)).setup().get();
        StartApp.settle();
        return settings;
    }

    /**
     * The updater dialog shown by the settings, looked up by tag; null if none is showing.
     */
    private static UpdaterDialog updater(SettingsActivity settings) {
        return (UpdaterDialog) settings.getSupportFragmentManager().findFragmentByTag("UpdaterDialog");
    }

    /**
     * Loads the achievements of the last signed-in account and returns whether the one with this
     * id is unlocked; an id not in the buffer gives false.
     */
    private boolean unlocked(String id) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(app);
        AchievementBuffer buffer = Games.getAchievementsClient(app, account).load(false).getResult().get();
        for (int i = 0; i < buffer.getCount(); i++) {
            if (buffer.get(i).getAchievementId().equals(id)) return buffer.get(i).getState() == Achievement.STATE_UNLOCKED;
        }
        return false;
    }

    /**
     * Depth-first search for a TextView whose text contains the string.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for a TextView whose text equals the string; it clicks the first such
     * view and returns that click's result, and a sibling is tried only when a subtree returns
     * false.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
