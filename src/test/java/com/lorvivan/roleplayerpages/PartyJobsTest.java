package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvivan.roleplayerpages.server.PartyServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The party jobs against the stand-in PartyServer: sign in/out, character sync, managing the
 * party, shared rolls and the refresh pushes. The sheet's own resume starts the party engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyJobsTest {
    private HttpServer server;
    private String savedAddress;

    @Before
    public void startServer() throws Exception {
        server = PartyServer.start(0);
        savedAddress = System.getProperty(ServerAddress.PROPERTY);
        System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        // Process-wide singletons would keep the previous test's database, engine, queue and user.
        StartApp.forgetInstances(CharacterDatabase.class, PartyEngine.class, RequestQueues.class, FirebaseAuth.class);
        GoogleSignIn.signInForTest(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void stopServer() {
        try {
            server.stop(0);
        } catch (IllegalStateException alreadyStopped) {
            // the unreachable-server test stops it itself
        }
        System.setProperty(ServerAddress.PROPERTY, savedAddress == null ? "http://127.0.0.1:8089" : savedAddress);
    }

    @Test
    public void silentSignInLoadsTheUserAndSignOutForgetsIt() {
        createCharacter();
        SheetActivity sheet = openSheet("u1");
        PartyEngine engine = engine(sheet);

        assertTrue(engine.isConnected());
        assertEquals("u1", engine.getUser().getUserId());
        assertTrue(prefs().getBoolean("was_signed_in", false));

        engine.signOut();
        StartApp.settle();
        assertFalse(engine.isConnected());
        assertNull(engine.getUser());
        assertNull(GoogleSignIn.getLastSignedInAccount(sheet));
        assertFalse(prefs().getBoolean("allow_silent_signin", true));
    }

    @Test
    public void signInSendsDeletedAndReplacedCharacters() throws Exception {
        post("rep_personaggio.php", "_id_pg=-1&userid_pg=u1&p_pk=7&nome=Gone&iniziativa=0&icona=&id_gruppo=-1&lastModified=1");
        post("rep_personaggio.php", "_id_pg=-1&userid_pg=u1&p_pk=8&nome=Moved&iniziativa=0&icona=&id_gruppo=-1&lastModified=1");
        Context context = createCharacter();
        // as DeleteDataTask and an import that renumbers characters record them
        PartyEngine.addDeletedCharacter(context, "7");
        HashMap<Integer, Integer> replaced = new HashMap<>();
        replaced.put(8, 9);
        PartyEngine.saveReplacedCharacters(context, replaced);

        openSheet("u1");

        assertEquals("null", post("sel_personaggio.php", "userid_pg=u1&p_pk=7"));
        assertTrue(post("sel_personaggio.php", "userid_pg=u1&p_pk=9").contains("\"nome\":\"Moved\""));
        assertFalse(PartyEngine.hasDeletedCharacters(context));
        assertFalse(PartyEngine.hasReplacedCharacters(context));
    }

    @Test
    public void newPartyGetsAnInviteCodeAndLeavingEmptiesIt() throws Exception {
        createCharacter();
        PartyEngine engine = engine(openSheet("u1"));
        String code = createParty(engine);

        assertEquals(5, code.length());
        assertEquals(1, engine.getParty().itemCount());
        assertTrue(post("sel_gruppo.php", "tokenInvito=" + code).contains("\"nome\":\"Aria\""));

        engine.tryToLeaveParty();
        StartApp.settle();
        assertNull(engine.getParty());
        assertTrue(post("sel_personaggio.php", "userid_pg=u1&p_pk=0").contains("\"id_gruppo\":\"-1\""));
    }

    @Test
    public void joiningByCodeShowsTheOtherMemberWhoCanBeKicked() throws Exception {
        int group = seedGroup("QWERT");
        createCharacter();
        PartyEngine engine = engine(openSheet("u1"));

        engine.tryToJoinParty("QWERT");
        StartApp.settle();
        assertEquals(2, engine.getParty().itemCount());
        assertEquals(group, engine.getParty().getId());

        engine.removePlayer(1);
        StartApp.settle();
        assertEquals(1, engine.getParty().itemCount());
        assertTrue(post("sel_personaggio.php", "userid_pg=u2&p_pk=1").contains("\"id_gruppo\":\"-1\""));
    }

    @Test
    public void unknownOrMalformedCodeJoinsNothing() throws Exception {
        seedGroup("QWERT");
        createCharacter();
        PartyEngine engine = engine(openSheet("u1"));

        engine.tryToJoinParty("QWERTY");
        StartApp.settle();
        assertNull(engine.getParty());

        engine.tryToJoinParty("ZZZZZ");
        StartApp.settle();
        assertNull(engine.getParty());
        assertFalse(engine.isLoading());
        assertTrue(post("sel_personaggio.php", "userid_pg=u1&p_pk=0").contains("\"id_gruppo\":\"-1\""));
    }

    @Test
    public void rollsAreSharedToThePartyChatUnlessTurnedOff() throws Exception {
        createCharacter();
        SheetActivity sheet = openSheet("u1");
        PartyEngine engine = engine(sheet);
        createParty(engine);
        int group = engine.getParty().getId();

        sheet.sharePartySkillRoll("Stealth", "1d20+3", "17");
        prefs().edit().putBoolean("party_share_rolls_spells", false).commit();
        sheet.sharePartySpellRoll("Fireball", "8d6", "30");
        StartApp.settle();

        String chat = post("sel_gruppo_chat.php", "id_gruppo_reg=" + group + "&data=-1");
        assertTrue(chat.contains("\"testo\":\"Stealth\""));
        assertTrue(chat.contains("\"note\":\"17\""));
        assertTrue(chat.contains("\"tipo\":\"6\""));
        assertFalse(chat.contains("Fireball"));
    }

    @Test
    public void partyRefreshPushReloadsTheMembers() throws Exception {
        createCharacter();
        PartyEngine engine = engine(openSheet("u1"));
        createParty(engine);
        int group = engine.getParty().getId();
        String other = post("rep_personaggio.php", "_id_pg=-1&userid_pg=u2&p_pk=1&nome=Bram&iniziativa=0&icona=&id_gruppo=-1&lastModified=1")
                .replaceAll("(?s).*\"_id_pg\":\"(\\d+)\".*", "$1");
        post("join_gruppo.php", "_id_gr=" + group + "&_id_pg=" + other);

        RPPNotificationService service = Robolectric.setupService(RPPNotificationService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("msg_type", "party_refresh").build());
        StartApp.settle();
        assertEquals(2, engine.getParty().itemCount());
        assertFalse(PartyEngine.isPartyObsolete(prefs()));

        post("ins_registro.php", "id_personaggio=" + other + "&data=" + System.currentTimeMillis()
                + "&tipo=6&testo=Climb&valore=1d20&note=12&id_gruppo_reg=" + group + "&isInitiative=false");
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("msg_type", "party_refresh_chat").build());
        StartApp.settle();
        assertEquals(1, engine.queryParty(false).getCount());
    }

    @Test
    public void unreachableServerLeavesTheUserSignedOut() {
        server.stop(0);
        createCharacter();
        SheetActivity sheet = openSheet("u1");
        PartyEngine engine = engine(sheet);

        assertFalse(engine.isConnected());
        assertNull(engine.getUser());
        assertFalse(prefs().getBoolean("was_signed_in", true));

        // the account panel's sign-in button
        engine.signIn();
        StartApp.settle();
        assertFalse(engine.isConnected());
        assertFalse(engine.isLoading());
        assertFalse(engine.isAllowed());
        assertNull(engine.queryCharacters(2, true, true));
    }

    /** The character sheet's "add member" action: creates the group and returns its invite code. */
    private static String createParty(PartyEngine engine) {
        String[] code = new String[1];
        engine.tryToRefreshParty((i, ok, s, array, bundle) -> code[0] = ok ? s : null);
        StartApp.settle();
        return code[0];
    }

    /** Another user's character "Bram" (server id 1) in a group with the given invite code. */
    private int seedGroup(String code) throws Exception {
        post("rep_personaggio.php", "_id_pg=-1&userid_pg=u2&p_pk=1&nome=Bram&iniziativa=0&icona=&id_gruppo=-1&lastModified=1");
        post("rep_gruppo.php", "_id_gr=-1&dataCreazione_gr=1&dataLastLogin_gr=1");
        post("sel_generate_token_gruppo.php", "_id_gr=1&tokenInvito=" + code);
        post("join_gruppo.php", "_id_gr=1&_id_pg=1");
        return 1;
    }

    /** Starts the app and writes one character, "Aria" (id 0, a level in the first class). */
    static Context createCharacter() {
        Activity launcher = StartApp.launch();
        CharacterDatabase db = CharacterDatabase.getInstance(launcher);
        int id = db.createCharacter(0, "Aria", new CharacterSheet(launcher, false), "Aria", "M");
        db.addCharacterLevel(id, 1, 1, -1);
        prefs().edit().putInt("UltimoPgUtilizzato", id).commit();
        return launcher.getApplicationContext();
    }

    private static SheetActivity openSheet(String account) {
        GoogleSignIn.signInForTest(GoogleSignInAccount.forTest(account, "Player " + account, null));
        SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class).setup().get();
        StartApp.settle();
        return sheet;
    }

    private static PartyEngine engine(RolePlayerActivity activity) {
        PartyEngine[] engine = new PartyEngine[1];
        PartyEngine.getInstance(activity, null, (e, first) -> engine[0] = e);
        return engine[0];
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
    }

    /** A form POST to the stand-in server, the way another player's app would send it. */
    private String post(String endpoint, String form) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/" + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = connection.getResponseCode() == 200;
        try (java.io.InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
