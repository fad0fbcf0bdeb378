/*
 * Drives the party features end to end under Robolectric by starting a local HTTP party server on
 * a free port before each test and pointing the app at it through a system property. It also
 * resets the app's process-wide singletons so that no database, engine, request queue or auth
 * state carries over from an earlier test. Tests act through the real UI, such as the switcher
 * dialog, account panel, confirmation overlay and dice activity, or call PartyEngine directly.
 * They check results by posting form requests straight to the server's endpoints and matching the
 * raw JSON text. The helpers must run in a set order: write the local character first, then open
 * and sign in a sheet, and only then create or join a party. StartApp.settle follows each step
 * that queues network or UI work, so assertions see its outcome.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvivan.roleplayerpages.server.PartyServer;
import com.sun.net.httpserver.HttpServer;
import com.theartofdev.edmodo.cropper.CropImageActivity;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The party jobs against the stand-in PartyServer, from the character switcher that the sheet's
 * toolbar opens: sign in/out, character sync, managing the party, shared rolls in its chat and
 * the refresh pushes. The sheet's own resume starts the party engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyJobsTest {
    /**
     * Started anew before each test; post builds every request URL from its port.
     */
    private HttpServer server;
    /**
     * The property's value before this test, which may be null; stopServer restores it.
     */
    private String savedAddress;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the operating system choose a free port, so tests never depend on a fixed
        // one being open.
        server = PartyServer.start(0);
        savedAddress = System.getProperty(ServerAddress.PROPERTY);
        System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // Process-wide singletons would keep the previous test's database, engine, queue and user.
        StartApp.forgetInstances(CharacterDatabase.class, PartyEngine.class, RequestQueues.class, FirebaseAuth.class);
        // A null account means Google reports no signed-in user, so each test starts signed out
        // until it signs in.
        GoogleSignIn.signInForTest(null);
        // Grants INTERNET to the Robolectric application so that permission checks on it pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void stopServer() {
        try {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        } catch (IllegalStateException alreadyStopped) {
            // the unreachable-server test stops it itself
        }
        // System.setProperty throws on a null value, so when no address was set before, a fixed
        // local address is written instead.
        System.setProperty(ServerAddress.PROPERTY, savedAddress == null ? "http://127.0.0.1:8089" : savedAddress);
    }

    @Test
    public void theSwitchersAccountPanelSignsInSyncsAndSignsOut() throws Exception {
        // The character is written before launch so the sheet opens on it.
        createCharacter();
        Activity sheet = StartApp.launch();
        View switcher = openSwitcher(sheet);

        signIn(sheet, switcher, "u1");
        // signIn gives the account the display name "Player " plus its id, so u1 shows as "Player
        // u1".
        assertEquals("Player u1", ((TextView) switcher.findViewById(R.id.txtAccountTitle)).getText().toString());
        // The last row's Create button is visible only while the character has no party.
        assertEquals(View.VISIBLE, row(switcher, -1).findViewById(R.id.btn_create).getVisibility());

        // another device left an older copy of Aria on the server: the sync sends the local one
        post("rep_personaggio.php", "_id_pg=-1&userid_pg=u1&p_pk=0&nome=Old&iniziativa=0&icona=&id_gruppo=-1&lastModified=1");
        // The account card is tapped before each of its buttons is used, here to reach Sync.
        switcher.findViewById(R.id.vAccountCard).performClick();
        View sync = switcher.findViewById(R.id.btn_sync);
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        // Lets the upload finish before the server is queried.
        StartApp.settle();
        // The server's row for key 0 now holds the local name and no longer the older "Old".
        assertTrue(post("sel_personaggio.php", "userid_pg=u1&p_pk=0").contains("\"nome\":\"Aria\""));

        switcher.findViewById(R.id.vAccountCard).performClick();
        switcher.findViewById(R.id.btn_logout).performClick();
        // Sign-out only takes effect once the overlay's red button is pressed.
        confirm(switcher);
        switcher.findViewById(R.id.vAccountCard).performClick();
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.btn_login).getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(sheet));
        // The fallback in getBoolean is true, so this passes only if sign-out stored false
        // explicitly.
        assertFalse(prefs().getBoolean("allow_silent_signin", true));
        // After sign-out the engine must also report that it is no longer connected.
        assertFalse(engine((RolePlayerActivity) sheet).isConnected());
    }

    @Test
    public void signInSendsDeletedAndReplacedCharacters() throws Exception {
        // Two server rows for u1 under keys 7 and 8, which the local records below mark as deleted
        // and renumbered.
        post("rep_personaggio.php", "_id_pg=-1&userid_pg=u1&p_pk=7&nome=Gone&iniziativa=0&icona=&id_gruppo=-1&lastModified=1");
        post("rep_personaggio.php", "_id_pg=-1&userid_pg=u1&p_pk=8&nome=Moved&iniziativa=0&icona=&id_gruppo=-1&lastModified=1");
        Context context = createCharacter();
        // as DeleteDataTask and an import that renumbers characters record them
        PartyEngine.addDeletedCharacter(context, "7");
        HashMap<Integer, Integer> replaced = new HashMap<>();
        replaced.put(8, 9);
        // Records that character 8 now has the id 9, so the sync must move the server row from key
        // 8 to key 9.
        PartyEngine.saveReplacedCharacters(context, replaced);

        // Opening a signed-in sheet starts the sync that sends both pending lists.
        openSheet("u1");

        // The server answers with the text null when no row matches.
        assertEquals("null", post("sel_personaggio.php", "userid_pg=u1&p_pk=7"));
        assertTrue(post("sel_personaggio.php", "userid_pg=u1&p_pk=9").contains("\"nome\":\"Moved\""));
        // Both pending lists are emptied once sent, so a later sign-in does not send them again.
        assertFalse(PartyEngine.hasDeletedCharacters(context));
        assertFalse(PartyEngine.hasReplacedCharacters(context));
    }

    @Test
    public void aPartyCreatedInTheSwitcherShowsItsInviteCodeAndLeavingEmptiesIt() throws Exception {
        createCharacter();
        Activity sheet = StartApp.launch();
        View switcher = openSwitcher(sheet);
        signIn(sheet, switcher, "u1");

        row(switcher, -1).findViewById(R.id.btn_create).performClick();
        StartApp.settle();
        Dialog invite = ShadowDialog.getLatestDialog();
        // Keeps only the dialog text after its last whitespace: "Your code is ABCDE" becomes
        // "ABCDE".
        String code = ((TextView) invite.findViewById(R.id.txt2)).getText().toString().trim().replaceAll("(?s).*\\s", "");
        assertEquals(5, code.length());
        // Looking up the group by that token finds the local character as a member.
        assertTrue(post("sel_gruppo.php", "tokenInvito=" + code).contains("\"nome\":\"Aria\""));
        // The invite dialog is closed by the button showing the menu_close text.
        find(invite.getWindow().getDecorView(), sheet.getString(R.string.menu_close)).performClick();
        // After creation, position 1 of the party list holds the local character.
        assertEquals("Aria", ((TextView) row(switcher, 1).findViewById(R.id.txt1)).getText().toString());

        // On the character's own row, the menu's first action leaves the party.
        memberAction(row(switcher, 1), R.id.pulsantiera_btn1_lay);
        confirm(switcher);
        assertEquals(View.VISIBLE, row(switcher, -1).findViewById(R.id.btn_create).getVisibility());
        // An id_gruppo of -1 is the value the seeded rows carry before joining any group.
        assertTrue(post("sel_personaggio.php", "userid_pg=u1&p_pk=0").contains("\"id_gruppo\":\"-1\""));
        // Leaving clears the engine's party as well as the server row.
        assertNull(engine((RolePlayerActivity) sheet).getParty());
    }

    @Test
    public void joiningWithAnotherUsersCodeShowsTheirMemberWhoCanBeKicked() throws Exception {
        // The other user's character sits in group 1 with this code; the local character then
        // joins it from the switcher.
        seedGroup("QWERT");
        Activity sheet = joinParty("QWERT");
        View switcher = switcher(sheet);
        assertEquals("Aria", ((TextView) row(switcher, 1).findViewById(R.id.txt1)).getText().toString());
        assertEquals("Bram", ((TextView) row(switcher, 2).findViewById(R.id.txt1)).getText().toString());

        // The first menu action on another member's row removes that member from the party.
        memberAction(row(switcher, 2), R.id.pulsantiera_btn1_lay);
        confirm(switcher);
        // The removed member's server row no longer points to any group.
        assertTrue(post("sel_personaggio.php", "userid_pg=u2&p_pk=1").contains("\"id_gruppo\":\"-1\""));
        // Only the local character is left in the engine's party.
        assertEquals(1, engine((RolePlayerActivity) sheet).getParty().itemCount());
    }

    @Test
    public void theInitiativeSetOnTheOwnRowReachesTheParty() throws Exception {
        seedGroup("QWERT");
        Activity sheet = joinParty("QWERT");
        View own = row(switcher(sheet), 1);

        // The second menu action opens the initiative editor inside the row.
        memberAction(own, R.id.pulsantiera_btn2_lay);
        ((EditText) own.findViewById(R.id.et_initiative)).setText("12.5");
        // Saving sends the new initiative to the server.
        own.findViewById(R.id.btn_save).performClick();
        StartApp.settle();
        // The row shows only the whole part, while the server keeps the full "12.5" checked below.
        assertEquals("12", ((TextView) row(switcher(sheet), 1).findViewById(R.id.tv_initiative)).getText().toString());
        String aria = post("sel_personaggio.php", "userid_pg=u1&p_pk=0");
        assertTrue(aria.contains("\"iniziativa\":\"12.5\""));
        // and Aria stays in the party she joined
        assertTrue(aria.contains("\"id_gruppo\":\"1\""));
    }

    @Test
    public void anNpcWithAPortraitIsSavedInTheParty() throws Exception {
        seedGroup("QWERT");
        Activity sheet = joinParty("QWERT");
        View switcher = switcher(sheet);
        // The Add button on the last row opens the NPC editor in the switcher.
        row(switcher, -1).findViewById(R.id.btn_add).performClick();
        View editor = switcher.findViewById(R.id.lay_NPC);
        assertEquals(View.VISIBLE, editor.getVisibility());

        // the portrait: a picture picked from the gallery, then cropped
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 60 by 40 PNG in the cache directory serves as the picked photo.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Tapping the portrait starts the gallery picker.
        editor.findViewById(R.id.pgIconImg).performClick();
        Intent pick = shadowOf(sheet).getNextStartedActivity();
        // Answers the picker with the photo file's Uri, and the sheet then starts the crop step.
        shadowOf(sheet).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropIntent = shadowOf(sheet).getNextStartedActivity();
        // The crop activity is actually run so that its own result code and intent can be handed
        // back to the sheet.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(sheet).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ((EditText) editor.findViewById(R.id.et_npc_name)).setText("Goblin");
        ((EditText) editor.findViewById(R.id.et_npc_initiative)).setText("3");
        // Saving uploads the NPC with its name, initiative and cropped portrait.
        editor.findViewById(R.id.btn_npc_save).performClick();
        StartApp.settle();

        // The editor closes after a save.
        assertEquals(View.GONE, editor.getVisibility());
        // The server stores initiative "3" as "3.0", and the icon field must be non-empty, proving
        // that the portrait was sent.
        assertTrue(post("sel_gruppo.php", "tokenInvito=QWERT").matches("(?s).*\"nome\":\"Goblin\",\"iniziativa\":\"3.0\",\"icona\":\"[^\"]+\".*"));
        // the server's refresh push brings the new member into the list
        Robolectric.setupService(RPPNotificationService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").addData("msg_type", "party_refresh").build());
        // Lets the reload that the push starts finish before the list is read.
        StartApp.settle();
        View npc = row(switcher, 1);
        assertEquals("Goblin", ((TextView) npc.findViewById(R.id.txt1)).getText().toString());
        // NPC rows show the fixed NPC subtitle in place of a player's details.
        assertEquals(sheet.getString(R.string.party_npc_subtitle), ((TextView) npc.findViewById(R.id.txt2)).getText().toString());
    }

    @Test
    public void aRollFromTheDiceButtonShowsInThePartyChat() throws Exception {
        seedGroup("QWERT");
        Activity sheet = joinParty("QWERT");
        ((CharacterSelectorDialog) ((SheetActivity) sheet).getSupportFragmentManager()
                .findFragmentByTag("CharacterSelectorDialog")).dismiss();

        // The floating button starts the dice roller for a result.
        sheet.findViewById(R.id.fab).performClick();
        Intent roller = shadowOf(sheet).getNextStartedActivity();
        ShadowChoreographer.setPaused(true);
        Activity dice = Robolectric.buildActivity(DiceActivity.class, roller).setup().get();
        StartApp.settle();
        ((RecyclerView) dice.findViewById(R.id.calcolatrice_dadi).findViewById(R.id.recycler3)).getChildAt(0).performClick();
        dice.findViewById(R.id.btn_throw).performClick();
        // The formula the roller reports, used to recognise the shared chat entry.
        String formula = shadowOf(dice).getResultIntent().getStringExtra("res_form");
        // Passes the roller's result back to the sheet, which shares the roll with the party.
        shadowOf(sheet).receiveResult(roller, shadowOf(dice).getResultCode(), shadowOf(dice).getResultIntent());
        StartApp.settle();
        // Pulls out the value of the chat entry's "note" field from the JSON text.
        String roll = post("sel_gruppo_chat.php", "id_gruppo_reg=1&data=-1").replaceAll("(?s).*\"note\":\"([^\"]*)\".*", "$1");
        // The shared note starts with the formula and then " (", and the message shows the note
        // when the check fails.
        assertTrue(roll, roll.startsWith(formula + " ("));

        // with two members the party page opens on its chat
        assertNotNull(find(openSwitcher(sheet).findViewById(R.id.recycler2), roll));
    }

    @Test
    public void unknownOrMalformedCodeJoinsNothing() throws Exception {
        seedGroup("QWERT");
        createCharacter();
        PartyEngine engine = engine(openSheet("u1"));

        // Six characters, one more than the five-character codes the app issues, joins no party.
        engine.tryToJoinParty("QWERTY");
        StartApp.settle();
        assertNull(engine.getParty());

        // A code of the right length that no group has also joins nothing.
        engine.tryToJoinParty("ZZZZZ");
        StartApp.settle();
        assertNull(engine.getParty());
        // A failed join must not leave the engine loading.
        assertFalse(engine.isLoading());
        assertTrue(post("sel_personaggio.php", "userid_pg=u1&p_pk=0").contains("\"id_gruppo\":\"-1\""));
    }

    @Test
    public void rollsAreSharedToThePartyChatUnlessTurnedOff() throws Exception {
        createCharacter();
        SheetActivity sheet = openSheet("u1");
        PartyEngine engine = engine(sheet);
        // Gives the character a fresh group so its shared rolls have a chat to reach.
        createParty(engine);
        int group = engine.getParty().getId();

        sheet.sharePartySkillRoll("Stealth", "1d20+3", "17");
        // commit writes at once, so the switch is already off when the spell roll is shared.
        prefs().edit().putBoolean("party_share_rolls_spells", false).commit();
        sheet.sharePartySpellRoll("Fireball", "8d6", "30");
        StartApp.settle();

        String chat = post("sel_gruppo_chat.php", "id_gruppo_reg=" + group + "&data=-1");
        assertTrue(chat.contains("\"testo\":\"Stealth\""));
        assertTrue(chat.contains("\"note\":\"17\""));
        assertTrue(chat.contains("\"tipo\":\"6\""));
        // The spell roll made after switching off spell sharing never reaches the chat.
        assertFalse(chat.contains("Fireball"));
    }

    @Test
    public void aRollTheServerFailsToStoreIsNotShownAsSentInThePartyChat() throws Exception {
        createCharacter();
        SheetActivity sheet = openSheet("u1");
        PartyEngine engine = engine(sheet);
        createParty(engine);
        // the chat's insert answers with a server error
        server.createContext("/the20/api/v2/ins_registro.php", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });

        sheet.sharePartySkillRoll("Stealth", "1d20+3", "17");
        StartApp.settle();

        // No entry was stored on the server.
        assertEquals("null", post("sel_gruppo_chat.php", "id_gruppo_reg=" + engine.getParty().getId() + "&data=-1"));
        // The failed roll is not kept locally as a sent chat entry either.
        assertEquals(0, engine.queryParty(false).getCount());
    }

    @Test
    public void aStatAndASkillRolledOnTheSheetShowTheirResultAndReachThePartyChatUnlessTurnedOff() throws Exception {
        // A character with a Strength of 16, so the stat page has a Strength row.
        SheetJobsTest.createCharacter("Fighter", 4, 0, "strength", "16");
        SheetActivity sheet = openSheet("u1");
        PartyEngine engine = engine(sheet);
        createParty(engine);
        String chat = "id_gruppo_reg=" + engine.getParty().getId() + "&data=-1";

        // each roll shows its result, and the chat gets a roll of the stat's type (an ability, 2) and a skill roll (6)
        assertTrue(rollOnTheSheet(sheet, 0, "Strength").matches("Strength \\d+"));
        // Page 2 holds the skills, with Climb among them.
        assertTrue(rollOnTheSheet(sheet, 2, "Climb").matches("Climb \\d+"));
        StartApp.settle();
        String shared = post("sel_gruppo_chat.php", chat);
        // The pattern keeps the type and the text inside one JSON object by allowing no closing
        // brace between them.
        assertTrue(shared, shared.matches("(?s).*\"tipo\":\"2\"[^}]*\"testo\":\"Strength\".*"));
        assertTrue(shared, shared.matches("(?s).*\"tipo\":\"6\"[^}]*\"testo\":\"Climb\".*"));

        // Turns off sharing for both sheet stats and skills.
        prefs().edit().putBoolean("party_share_rolls_sheet", false).putBoolean("party_share_rolls_skills", false).commit();
        rollOnTheSheet(sheet, 0, "Strength");
        rollOnTheSheet(sheet, 2, "Climb");
        StartApp.settle();
        // An unchanged chat proves that neither of the later rolls was sent.
        assertEquals(shared, post("sel_gruppo_chat.php", chat));
    }

    /** Taps the row of a sheet page that shows the name, then its dialog's Roll: the result shown. */
    private static String rollOnTheSheet(Activity sheet, int page, String name) {
        // Shows the page first so that its row can be found.
        SheetJobsTest.pageTexts(sheet, page);
        SheetJobsTest.row(sheet, page, name).itemView.performClick();
        // The Roll button sits in the dialog that opens with the tag "StatDialog".
        SheetJobsTest.dialog(sheet, "StatDialog").findViewById(R.id.roll).performClick();
        Dialog result = ShadowDialog.getLatestDialog();
        // Joins the result dialog's two text views with a space, as in "Strength 14".
        return ((TextView) result.findViewById(R.id.txt1)).getText() + " " + ((TextView) result.findViewById(R.id.txt2)).getText();
    }

    @Test
    public void partyRefreshPushReloadsTheMembers() throws Exception {
        createCharacter();
        PartyEngine engine = engine(openSheet("u1"));
        createParty(engine);
        int group = engine.getParty().getId();
        // Keeps only the server-assigned _id_pg from the reply, as that is the id join_gruppo
        // needs.
        String other = post("rep_personaggio.php", "_id_pg=-1&userid_pg=u2&p_pk=1&nome=Bram&iniziativa=0&icona=&id_gruppo=-1&lastModified=1")
                .replaceAll("(?s).*\"_id_pg\":\"(\\d+)\".*", "$1");
        // Another player joins on the server, which the local engine cannot yet know about.
        post("join_gruppo.php", "_id_gr=" + group + "&_id_pg=" + other);

        RPPNotificationService service = Robolectric.setupService(RPPNotificationService.class);
        // The push makes the engine reload the party from the server.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("msg_type", "party_refresh").build());
        StartApp.settle();
        assertEquals(2, engine.getParty().itemCount());
        // The reload also clears the stored flag marking the party out of date.
        assertFalse(PartyEngine.isPartyObsolete(prefs()));

        // Adds a chat entry as the other player, so only a chat refresh can bring it in.
        post("ins_registro.php", "id_personaggio=" + other + "&data=" + System.currentTimeMillis()
                + "&tipo=6&testo=Climb&valore=1d20&note=12&id_gruppo_reg=" + group + "&isInitiative=false");
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("msg_type", "party_refresh_chat").build());
        StartApp.settle();
        // The chat reload brings in that one entry.
        assertEquals(1, engine.queryParty(false).getCount());
    }

    @Test
    public void unreachableServerLeavesTheUserSignedOut() {
        // Stopping the server first makes every request in this test fail; stopServer's second
        // stop is caught.
        server.stop(0);
        createCharacter();
        SheetActivity sheet = openSheet("u1");
        PartyEngine engine = engine(sheet);

        assertFalse(engine.isConnected());
        assertNull(engine.getUser());
        // The fallback is true, so false here means the failed start stored it.
        assertFalse(prefs().getBoolean("was_signed_in", true));

        // the account panel's sign-in button
        engine.signIn();
        StartApp.settle();
        assertFalse(engine.isConnected());
        assertFalse(engine.isLoading());
        assertFalse(engine.isAllowed());
        // Without a connection the engine returns no character query at all.
        assertNull(engine.queryCharacters(2, true, true));
    }

    /** Opens the character switcher from the sheet's toolbar and taps its Party tab. */
    private static View openSwitcher(Activity sheet) {
        // Tapping the toolbar opens the character switcher.
        sheet.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        View switcher = switcher(sheet);
        ((TabLayout) switcher.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        return switcher;
    }

    private static View switcher(Activity sheet) {
        // The switcher is found by its fragment tag, and its dialog window's decor view holds all
        // its views.
        return ((CharacterSelectorDialog) ((SheetActivity) sheet).getSupportFragmentManager()
                .findFragmentByTag("CharacterSelectorDialog")).getDialog().getWindow().getDecorView();
    }

    /** The account panel's sign-in button; Google's sign-in screen answers with the given account. */
    static void signIn(Activity sheet, View switcher, String account) {
        switcher.findViewById(R.id.vAccountCard).performClick();
        switcher.findViewById(R.id.btn_login).performClick();
        StartApp.settle();
        // The login tap started Google's sign-in screen, which is read here so it can be answered.
        Intent google = shadowOf(sheet).getNextStartedActivity();
        // The account that Google reports once the screen returns.
        GoogleSignIn.signInForTest(GoogleSignInAccount.forTest(account, "Player " + account, null));
        // Reuses the started intent as the result data, and the sheet then reads the account set
        // above.
        shadowOf(sheet).receiveResult(google, Activity.RESULT_OK, google);
        StartApp.settle();
    }

    /** Aria's sheet, signed in as u1 from the switcher, whose Join button joined the code's party. */
    private Activity joinParty(String code) {
        createCharacter();
        Activity sheet = StartApp.launch();
        View switcher = openSwitcher(sheet);
        signIn(sheet, switcher, "u1");
        // The Join button on the last row opens the code dialog.
        row(switcher, -1).findViewById(R.id.btn_join).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.autocompl_1)).setText(code);
        // Presses the dialog button found by the party_join_btn text.
        find(dialog.getWindow().getDecorView(), sheet.getString(R.string.party_join_btn)).performClick();
        StartApp.settle();
        return sheet;
    }

    /** The party page's list row at a position (negative: from the end), scrolled into view. */
    private static View row(View switcher, int position) {
        RecyclerView list = switcher.findViewById(R.id.recycler2);
        // Negative positions count from the end: with 4 items, -1 becomes index 3.
        int index = position < 0 ? list.getAdapter().getItemCount() + position : position;
        list.scrollToPosition(index);
        // Lets the list lay out and bind the scrolled-to row, since its view holder would
        // otherwise be null.
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** A tap on a member row's card opens its menu; then a tap on one of its actions. */
    private static void memberAction(View row, int action) {
        row.findViewById(R.id.lay_1).performClick();
        // Advances the main looper by one second so the menu opens before its action is tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row.findViewById(action).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The red button of the switcher's confirmation overlay. */
    private static void confirm(View switcher) {
        View overlay = switcher.findViewById(R.id.char_selector_overlay_container);
        // Each confirmation must actually show the overlay first.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.findViewById(R.id.btn_overlay_red).performClick();
        StartApp.settle();
    }

    private static View find(View view, String text) {
        return CharacterJobsTest.find(view, text);
    }

    /** The character sheet's "add member" action: creates the group and returns its invite code. */
    private static String createParty(PartyEngine engine) {
        // An array, because the callback lambda cannot assign a local variable.
        String[] code = new String[1];
        // Stores the code string only when the callback reports success, and null otherwise.
        engine.tryToRefreshParty((i, ok, s, array, bundle) -> code[0] = ok ? s : null);
        StartApp.settle();
        // Null when creation failed or the callback had not run by the time settle returned.
        return code[0];
    }

    /** Another user's character "Bram" (server id 1) in a group with the given invite code. */
    private int seedGroup(String code) throws Exception {
        // On a fresh server these inserts receive id 1 for both the character and the group, which
        // the later calls use.
        post("rep_personaggio.php", "_id_pg=-1&userid_pg=u2&p_pk=1&nome=Bram&iniziativa=0&icona=&id_gruppo=-1&lastModified=1");
        post("rep_gruppo.php", "_id_gr=-1&dataCreazione_gr=1&dataLastLogin_gr=1");
        // Gives group 1 the requested invite code in place of a generated one.
        post("sel_generate_token_gruppo.php", "_id_gr=1&tokenInvito=" + code);
        post("join_gruppo.php", "_id_gr=1&_id_pg=1");
        // Always 1, the group id that the inserts above receive.
        return 1;
    }

    /** Starts the app and writes one character, "Aria" (id 0, a level in the first class). */
    static Context createCharacter() {
        Activity launcher = StartApp.launch();
        CharacterDatabase db = CharacterDatabase.getInstance(launcher);
        // Writes the character with key 0, the p_pk value the server checks above use.
        int id = db.createCharacter(0, "Aria", new CharacterSheet(launcher, false), "Aria", "M");
        // One level in the first class, so the sheet has a class to show.
        db.addCharacterLevel(id, 1, 1, -1);
        // Marks the character as last used so a launched sheet opens on it.
        prefs().edit().putInt("UltimoPgUtilizzato", id).commit();
        return launcher.getApplicationContext();
    }

    private static SheetActivity openSheet(String account) {
        // The account is set before the activity is built, so its start already sees a signed-in
        // user.
        GoogleSignIn.signInForTest(GoogleSignInAccount.forTest(account, "Player " + account, null));
        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class).setup().get();
        // Lets the engine's start-up requests finish before the test continues.
        StartApp.settle();
        return sheet;
    }

    private static PartyEngine engine(RolePlayerActivity activity) {
        PartyEngine[] engine = new PartyEngine[1];
        // The callback fills the array; if it had not run by the time getInstance returned, this
        // helper returns null.
        PartyEngine.getInstance(activity, null, (e, first) -> engine[0] = e);
        return engine[0];
    }

    private static SharedPreferences prefs() {
        // The app's own settings file, shared by every preference checked here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
    }

    /** A form POST to the stand-in server, the way another player's app would send it. */
    private String post(String endpoint, String form) throws Exception {
        // Requests go to this test's server under the /api/v2/ path.
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/" + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 is read from the error stream, so a failure's body is returned
        // instead of being thrown.
        boolean ok = connection.getResponseCode() == 200;
        try (java.io.InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
