/*
 * Runs the cloud session for the party feature as one shared engine. It checks the server, signs
 * the player in to Google (silently or through the sign-in screen), then to Firebase with the Play
 * Games server auth code, gets the messaging token as device id, and loads the user account. It
 * then sends any character replacements and deletions saved on the device, and loads the current
 * character and its party. Every network call is a Volley POST with a 10 second timeout. Each
 * result comes back through onResult as a number code; onResult updates the loading, connected and
 * allowed flags, notifies the listeners waiting in the queue once, then passes the result on to
 * the visible dialog or to the activity.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DataResultListener so the engine's own steps can report into onResult, the same
 * dispatcher that outside callers reach.
 */
public class PartyEngine implements DataResultListener {

    //Connectivity
    private static final int I_99M_REQUEST_CONNECTION = 1;
    //Characters
    private static final int I_GMM_LEAVE_GROUP = 0x7;
    /**
     * In onResult, 0xa is handled like 9: it only clears the loading flag. Codes 2, 3, 4, 8 and 6
     * are written as literals elsewhere.
     */
    private static final int I_GMM_UPDATE_MESSAGE = 0xa;

    //SINGLETON
    private static PartyEngine instance;

    /**
     * Replaced on every getInstance call, so callbacks and messages always go to the most recently
     * registered activity.
     */
    private RolePlayerActivity activity;
    /**
     * Kept only while isShowing2 was true when it was registered. Otherwise getInstance stores
     * null, and output goes to the activity instead.
     */
    private CharacterSelectorDialog screen;

    /**
     * A non-null list means the first state change has not been delivered yet. getInstance queues
     * new listeners here; once notifyAllListeners sets it to null, later callers are answered at
     * once.
     */
    private ArrayList<ChangeListener> pendingListeners = null;
    /**
     * Holds at most one request that failed to enqueue, with its callback, until
     * onPermissionResult retries it. A second failure overwrites the first.
     */
    private StringRequest pendingRequest = null;
    private DataResultListener pendingCallback = null;

    /**
     * Flags changed only through updateState. allowed starts true, and updateState changes it only
     * when loading is false after the update.
     */
    private boolean loading = false;
    private boolean connected = false;
    private boolean allowed = true;
    /**
     * Set from the Firebase messaging token. loadUser refuses to build the user while this is
     * null, and signOut sends it to the device-delete endpoint.
     */
    private String deviceId = null;
    private GoogleSignInAccount account = null;
    private FirebaseUser firebaseUser = null;
    private UserAccount utente = null;
    private PlayerCharacter personaggio = null;
    private Party party = null;
    /**
     * True only until the first listener has been called. Every later onChanged call gets false.
     */
    private boolean firstrun = true;

    private FirebaseAuth auth;
    private GoogleSignInOptions signInOptions;

    /**
     * The listener is queued before anything else so the first outcome reaches it through
     * notifyAllListeners. The ping is silent, so a network error reports code 2 rather than
     * showing the connection message.
     */
    private PartyEngine(RolePlayerActivity activity, CharacterSelectorDialog screen, ChangeListener listener) {
        addListener(listener);
        init(activity, screen);

        FirebaseApp.initializeApp(activity);
        auth = FirebaseAuth.getInstance();
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(activity.getString(R.string.default_web_client_id)).requestProfile().requestEmail()
                .requestIdToken(activity.getString(R.string.default_web_client_id)).build();

        // Silent sign-in starts only when the server answered, the saved preference allows it,
        // Play services are available and the internet permission is already granted. In every
        // other case the engine records "not signed in" and answers the waiting listeners straight
        // away.
        pingServer(true, (i, ok, s, array, bundle) -> {
            if (ok && isSilentSignInAllowed() && checkGooglePlay(false) && hasInternetPermission()) {
                signInSilently();
            } else {
                saveSignedIn(false);
                notifyAllListeners();
            }
        });
    }

    /**
     * Returns nothing: the engine reaches the caller through listener.onChanged. There are three
     * cases. If there is no instance, one is created and its ping runs. If the instance's first
     * outcome is still pending, the listener is queued. If the instance is already settled, the
     * listener is called now with firstrun false. In all three cases activity and screen are
     * replaced.
     */
    public static synchronized void getInstance(RolePlayerActivity activity, CharacterSelectorDialog screen, ChangeListener listener) {
        if (screen == null || !screen.isShowing2()) {
            screen = null;
        }

        PartyEngine current = instance;
        if (current != null && current.pendingListeners != null) {
            current.setActivity(activity);
            instance.setScreen(screen);
            instance.addListener(listener);
        } else if (current != null) {
            current.setActivity(activity);
            instance.setScreen(screen);
            listener.onChanged(instance, false);
        } else {
            instance = new PartyEngine(activity, screen, listener);
        }
    }

    //SETTERS
    private void setUser(UserAccount user) {
        this.utente = user;
    }

    private void setDeviceId(String id) {
        this.deviceId = id;
    }

    public void setScreen(CharacterSelectorDialog screen) {
        this.screen = screen;
    }

    private void setActivity(RolePlayerActivity activity) {
        this.activity = activity;
    }

    private void setAccount(GoogleSignInAccount googleSignInAccount) {
        this.account = googleSignInAccount;
    }

    private void setFirebaseUser(FirebaseUser user) {
        this.firebaseUser = user;
    }

    private void setCharacter(PlayerCharacter charState) {
        this.personaggio = charState;
    }

    private void setParty(Party party) {
        this.party = party;
    }

    //CLEARS
    private void clearListeners() {
        this.pendingListeners = null;
    }

    /**
     * Also writes false to the "party_pg_obsolete" preference, so it needs a non-null activity.
     */
    private void clearCharacter() {
        this.personaggio = null;
        //Salva che non c'è personaggio
        savePartyObsolete(getActivity(), false);
    }

    private void clearParty() {
        this.party = null;
    }

    /**
     * The device id is not reset here. A later sign-in gets a new token in loadDeviceId anyway.
     */
    private void clearSession() {
        setUser(null);
        setAccount(null);
        setFirebaseUser(null);
        clearCharacter();
        clearParty();
    }

    //GETTERS
    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Prefers the dialog only while it is showing. It falls back to the activity, and returns null
     * when neither is set, in which case onResult forwards nothing.
     */
    private DataResultListener getCallback() {
        if (this.screen != null && this.screen.isShowing2()) return this.screen;
        if (this.activity != null) return this.activity;
        return null;
    }

    /**
     * Unlike getCallback, a stored dialog wins here even when it is not showing. -1 is passed on
     * when neither dialog nor activity is set.
     */
    private int getCurrentCharacterId() {
        if (this.screen != null) return this.screen.getPgId();
        if (this.activity != null) return this.activity.characterKey;
        return -1;
    }

    private void addListener(ChangeListener listener) {
        if (this.pendingListeners == null) this.pendingListeners = new ArrayList<>();
        this.pendingListeners.add(listener);
    }

    /**
     * Each queued listener is called exactly once, and the list is dropped afterwards. With two
     * queued listeners, the first gets firstrun true and the second gets false.
     */
    private void notifyAllListeners() {
        if (this.pendingListeners != null) {
            for (ChangeListener listener : this.pendingListeners) {
                listener.onChanged(this, firstrun);
                firstrun = false;
            }
        }

        clearListeners();
    }

    /**
     * A missing key counts as allowed, so a fresh install tries silent sign-in.
     */
    private boolean isSilentSignInAllowed() {
        return this.getActivity().getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getBoolean("allow_silent_signin", true);
    }

    /**
     * Status 0 is the Play services success result. Any other status also clears the loading and
     * connected flags, so the panel stops showing progress. The error dialog appears only when
     * showError is true.
     */
    private boolean checkGooglePlay(boolean showError) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (status != 0) {
            if (showError) {
                showGooglePlayError(getActivity(), status);
            }
            updateState(false, false, null, false);
            return false;
        }
        return true;
    }

    private void showGooglePlayError(Activity activity, int status) {
        // getErrorDialog may return null for a status that has no resolution dialog, so nothing is
        // shown then.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, status, 0);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Keeps the current connected value and leaves allowed alone, because updateState ignores
     * allowed while loading is true.
     */
    private void setLoading() {
        updateState(true, connected, null, false);
    }

    //Chiede il permesso di rete se manca
    private boolean requestInternetPermission() {
        return AppUtils.checkInternetPermission(getActivity(), 15);
    }

    private boolean hasInternetPermission() {
        return AppUtils.checkInternetPermission(getActivity(), null);
    }

    private void unlockCharacterAchievement() {
        AchievementsEngine.unlockWithDefaultDelay(getContext(), R.string.achievement_id_npcs);
    }

    /**
     * Used by the constructor and may be called again by the owner to rebind the engine. The popup
     * setup is skipped while the character dialog covers the activity.
     */
    public void init(RolePlayerActivity activity, CharacterSelectorDialog screen) {
        setScreen(screen);
        setActivity(activity);

        //Configura i popup solo se non è visibile la schermata
        if (screen == null || !screen.isShowing2())
            AchievementsEngine.configurePopupsForActivity(activity);
    }

    /**
     * Success means the body is exactly "pang". Any other body, or an error, reaches the callback
     * with ok false, even when the HTTP call itself succeeded.
     */
    private void pingServer(boolean silent, DataResultListener callback) {
        startRequest(silent, "https://www.party-server.example/the20/api/v2/ping.php", null, null, (i, ok, s, array, bundle) -> {
            boolean success = ok && s != null && s.equals("pang");
            callback.onResult(i, success, s, array, bundle);
        });
    }

    public void postRequest(String url, String[] keys, String[] values, DataResultListener callback) {
        startRequest(false, url, keys, values, callback);
    }

    public void addRequest(StringRequest request, DataResultListener callback) {
        enqueueRequest(false, request, callback);
    }

    /**
     * The URL is passed through ServerAddress.of before use. Both success and failure reach the
     * callback with code 6. The engine itself also hears about a failure first, through onResult,
     * when the error carries a non-blank message.
     */
    public void startRequest(boolean silent, String url, String[] keys, String[] values, DataResultListener callback) {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                ServerAddress.of(url),
                (String string) -> {
                    // A body reading "null" in any case, for example "NULL", is turned into a real
                    // null, so callers can test s != null.
                    if (AppUtils.hasNonBlankText(string) && string.equalsIgnoreCase("null")) string = null;

                    callback.onResult(6, true, string, parseJsonArray(url, string), null);
                },
                (volleyError) -> {
                    String errorMsg = volleyError.getMessage();

                    if (AppUtils.hasNonBlankText(errorMsg)) {
                        if (errorMsg.equalsIgnoreCase("null")) errorMsg = null;
                        else {
                            if (!silent) {
                                onResult(I_99M_REQUEST_CONNECTION, false, errorMsg, null, null);
                            } else {
                                onResult(2, false, errorMsg, null, null);
                            }
                        }
                    }

                    callback.onResult(6, false, errorMsg, null, null);
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                // A null map means no form parameters are sent. The ping relies on this.
                return buildMap(keys, values);
            }
        };

        // One 10000 ms attempt with no retries, so a failed call is reported after at most about
        // ten seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));

        enqueueRequest(silent, request, callback);
    }

    /**
     * If adding to the queue throws, the request is parked before asking for permission. When
     * requestInternetPermission returns true, the parked pair is dropped and the callback gets
     * code 1, or 2 when silent. Otherwise the pair waits for onPermissionResult. The callback is
     * told here, not the engine's onResult.
     */
    public void enqueueRequest(boolean silent, StringRequest request, DataResultListener callback) {
        try {
            RequestQueues.getInstance(getContext()).addToQueue(request);
        } catch (Exception e) {
            //Tiene la richiesta per riprovarla dopo il permesso
            pendingRequest = request;
            pendingCallback = callback;
            if (requestInternetPermission()) {
                pendingRequest = null;
                pendingCallback = null;
                callback.onResult(!silent ? I_99M_REQUEST_CONNECTION : 2, false, e.getMessage(), null, null);
            }
        }
    }

    /**
     * Accepts only a JSON array whose first element is an object. For example, [{"id":1}] is
     * returned, while [1], [] and plain text like ok all end up as null through the caught
     * exception.
     */
    private static JSONArray parseJsonArray(String url, String string) {
        if (!AppUtils.hasNonBlankText(string))
            return null;

        try {
            JSONArray namesArray = new JSONArray(string.trim());
            JSONObject header = namesArray.getJSONObject(0);

            if (header != null) {
                return namesArray;
            }
        } catch (Exception e) {
            //Non è una stringa JSON
        }

        return null;
    }

    /**
     * Pairs keys and values by index, so values needs at least as many entries as keys. A repeated
     * key keeps its last value.
     */
    private static Map buildMap(String[] keys, String[] values) {
        if (keys == null || values == null)
            return null;

        Map<String, String> params = new HashMap<>();

        for (int i = 0; i < keys.length; i++) {
            params.put(keys[i], values[i]);
        }

        return params;
    }

    /**
     * A refusal keeps any parked request, so a later grant can still retry it. The retry goes
     * through addRequest, so it runs as non-silent.
     */
    public void onPermissionResult(boolean success) {
        //Se è stato accettato, allora riprova
        //altrimenti mostra il messaggio di errore
        if (!success) {
            showMessage(getStringResource(R.string.error_permission_internet));
            return;
        }

        // The parked pair is cleared before the retry, so a new failure can park it again.
        StringRequest request = pendingRequest;
        DataResultListener callback = pendingCallback;
        if (request != null && callback != null) {
            pendingRequest = null;
            pendingCallback = null;
            addRequest(request, callback);
        }
    }

    /**
     * Ignored while another operation is loading. The Play services check may show its error
     * dialog, and the permission may be requested. The sign-in screen opens only after a
     * non-silent ping succeeds, with request code 17. handleSignInResult takes the Intent returned
     * for that request.
     */
    public void signIn() {
        if (isLoading()) return;

        if (checkGooglePlay(true) && requestInternetPermission()) {
            pingServer(false, (i, ok, s, s1, b) -> {
                if (ok) {
                    setLoading();
                    Intent intent = GoogleSignIn.getClient(getContext(), signInOptions).getSignInIntent();
                    getActivity().startActivityForResult(intent, 17);
                } else {
                    showMessage("#1 " + getStringResource(R.string.cloud_error_connection));
                }
            });
        }
    }

    /**
     * The session and the saved signed-in flag are cleared before signIn. If signIn returns early
     * because of loading, the session stays cleared.
     */
    public void resetAndSignIn() {
        clearSession();
        saveSignedIn(false);
        signIn();
    }

    /**
     * A cached account that already grants every requested scope skips the silent-sign-in task. A
     * failed silent sign-in reports code 3 with no message, so onSignInFailed clears the session
     * without showing an error.
     */
    private void signInSilently() {
        setLoading();
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(getContext());
        if (GoogleSignIn.hasPermissions(lastAccount, signInOptions.getScopeArray())) {
            setAccount(lastAccount);
            signInToFirebase(true);
        } else {
            GoogleSignIn.getClient(getContext(), signInOptions).silentSignIn()
                    .addOnCompleteListener(getActivity(), task -> {
                        if (task.isSuccessful()) {
                            setAccount(task.getResult());
                            signInToFirebase(true);
                        } else {
                            onResult(3, false, null, null, null);
                        }
                    });
        }
    }

    /**
     * On failure the status message is shown as it is. When it is blank, the "#2" connection text
     * is used instead.
     */
    public void handleSignInResult(Intent data) {
        GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (googleSignInResult.isSuccess()) {
            setAccount(googleSignInResult.getSignInAccount());
            signInToFirebase(false);
        } else {
            String result = googleSignInResult.getStatus().getStatusMessage();
            onResult(3, false, !AppUtils.hasNonBlankText(result) ? "#2 " + getStringResource(R.string.cloud_error_connection) : result, null, null);
        }
    }

    /**
     * An existing Firebase user is reused, so no credential exchange happens. Both branches end in
     * loadDeviceId, then loadUser.
     */
    private void signInToFirebase(boolean silent) {
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            setFirebaseUser(user);
            loadDeviceId((i, ok, s, array, bundle) -> loadUser(silent));
            return;
        }

        // At most 10 checks, each after a 1000 ms wait, so the auth code has about ten seconds to
        // appear.
        retryFirebaseSignIn(1, 10, 1000, silent);
    }

    //Riprova finché il codice di autorizzazione non è disponibile
    private void retryFirebaseSignIn(int attempt, int maxAttempts, int delay, boolean silent) {
        // canRetry is fixed before the wait. With maxAttempts 10, attempt 10 finds canRetry false,
        // so a tenth missing code ends the sign-in with code 3. A new Handler() posts to the
        // calling thread's Looper, so this must run on a thread that has one.
        boolean canRetry = attempt < maxAttempts;
        int nextAttempt = attempt + 1;
        new Handler().postDelayed(() -> {
            String authCode = getAccount().getServerAuthCode();
            if (authCode == null) {
                // A silent sign-in passes no message, so onSignInFailed shows nothing.
                String message = silent ? null : "PartyEngine - serverAuthCode KO";
                if (canRetry) {
                    retryFirebaseSignIn(nextAttempt, maxAttempts, delay, silent);
                } else {
                    onResult(3, false, message, null, null);
                }
                return;
            }

            // The Play Games server auth code is exchanged for a Firebase credential. A successful
            // task with no current user still falls through to the failure report.
            AuthCredential credential = com.google.firebase.auth.PlayGamesAuthProvider.getCredential(authCode);
            auth.signInWithCredential(credential).addOnCompleteListener(getActivity(), task -> {
                if (task.isSuccessful()) {
                    FirebaseUser user = auth.getCurrentUser();
                    if (user != null) {
                        setFirebaseUser(user);
                        loadDeviceId((i, ok, s, array, bundle) -> loadUser(silent));
                        return;
                    }
                }

                String errorText;
                if (!silent) {
                    errorText = task.getException().toString();
                    if (!AppUtils.hasNonBlankText(errorText)) {
                        errorText = "#3 " + getStringResource(R.string.cloud_error_connection);
                    }
                } else {
                    errorText = null;
                }
                onResult(3, false, errorText, null, null);
            });
        }, delay);
    }

    /**
     * The callback always gets code 6. Both callers ignore ok and go on to loadUser, which detects
     * the missing id itself.
     */
    private void loadDeviceId(DataResultListener callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task) -> {
            if (task != null && task.isSuccessful() && task.getResult() != null) {
                setDeviceId(task.getResult());
                callback.onResult(6, true, null, null, null);
                return;
            }

            String errorMessage = (task.getException() != null ? task.getException().toString() : null);
            callback.onResult(6, false, "PartyEngine().estraiDeviceId failed :" + errorMessage, null, null);
        });
    }

    /**
     * A device id is required before the user is created. Without one the sign-in is reported as
     * failed.
     */
    private void loadUser(boolean silent) {
        if (getDeviceId() == null) {
            AppUtils.logDebug("PartyEngine().lettiUtente - non pu\u00f2 inizializzare l'utente se manca il deviceID attale");
            onResult(3, false, silent ? null : "#4 " + getStringResource(R.string.cloud_error_connection), null, null);
            return;
        }

        // UserAccount reports back through this lambda, and the user is read from the "utente"
        // bundle key. In silent mode any server message is dropped. Otherwise a blank message is
        // replaced by the "#4" connection text.
        new UserAccount(this, getAccount().getId(), true, (i, ok, s, array, bundle) -> {
            UserAccount user = getUserFromBundle(bundle);

            String message = s;
            if (silent) {
                message = null;
            } else if (!AppUtils.hasNonBlankText(message)) {
                message = "#4 " + getStringResource(R.string.cloud_error_connection);
            }

            if (ok && user != null) {
                setUser(user);
                // Once the user is set, sign-in counts as successful whatever the character and
                // party sync returns. Only the last step's array and bundle are passed along with
                // code 3.
                syncCharacters(isSilentSignInAllowed(), (i1, ok1, s1, array1, bundle1) -> onResult(3, true, null, array1, bundle1));
                return;
            }

            onResult(3, false, message, array, bundle);
        });
    }

    //Invia i personaggi sostituiti ed eliminati, poi ricarica personaggio e gruppo
    private void syncCharacters(boolean silent, DataResultListener callback) {
        // The flag comes from the silent-sign-in preference. When it is false, the saved
        // replacements and deletions are thrown away without being sent; only the true branch
        // posts them. In both branches each step runs regardless of the previous step's ok, and
        // loading ends with character then party, both with refresh false.
        if (!silent) {
            clearReplacedCharacters(getActivity());
            clearDeletedCharacters(getActivity());
            loadCharacter(false, (i, ok, s, array, bundle) -> loadParty(false, callback));
        } else {
            replaceCharacters((i, ok, s, array, bundle) ->
                    deleteRemovedCharacters((i1, ok1, s1, array1, bundle1) ->
                            loadCharacter(false, (i2, ok2, s2, array2, bundle2) -> loadParty(false, callback))));
        }
    }

    /**
     * The old character is cleared first, so a failed load leaves none. The id comes from
     * getCurrentCharacterId. Without a user, the callback gets code 6 false.
     */
    private void loadCharacter(boolean refresh, DataResultListener callback) {
        clearCharacter();

        UserAccount user = utente;
        if (user != null) {
            new PlayerCharacter(this, user, getCurrentCharacterId(), refresh, (i, ok, s, array, bundle) -> {
                if (ok) {
                    setCharacter(getCharacterFromBundle(bundle));
                }
                if (callback != null) {
                    callback.onResult(i, ok, s, array, bundle);
                }
            });
        } else if (callback != null) {
            callback.onResult(6, false, null, null, null);
        }
    }

    /**
     * Needs both a user and a loaded character. Otherwise the callback gets code 6 false and the
     * party stays cleared.
     */
    private void loadParty(boolean refresh, DataResultListener callback) {
        clearParty();

        UserAccount user = utente;
        if (user != null) {
            PlayerCharacter character = personaggio;
            if (character != null) {
                new Party(this, user, character, refresh, (i, ok, s, array, bundle) -> {
                    if (ok) {
                        setParty(getPartyFromBundle(bundle));
                    }
                    if (callback != null) {
                        callback.onResult(i, ok, s, array, bundle);
                    }
                });
                return;
            }
        }

        if (callback != null) {
            callback.onResult(6, false, null, null, null);
        }
    }

    /**
     * With nothing saved, the callback gets ok false without any request. The saved id list is
     * removed only when the server answers exactly "ok", so a failure keeps it for the next sync.
     * getUser() must be non-null here.
     */
    private void deleteRemovedCharacters(DataResultListener callback) {
        if (!hasDeletedCharacters(getContext())) {
            callback.onResult(6, false, null, null, null);
        } else {
            postRequest("https://www.party-server.example/the20/api/v2/del_personaggi.php", new String[]{"userid_pg", "p_pk"},
                    new String[]{getUser().getUserId(), getDeletedCharacters(getContext())}, (i, ok, s, array, bundle) -> {
                        if (ok && s != null && s.equals("ok")) {
                            clearDeletedCharacters(getActivity());
                        }
                        if (callback != null) {
                            callback.onResult(i, ok, s, array, bundle);
                        }
                    });
        }
    }

    /**
     * Sends every saved replacement pair as one JSON object. The saved data is cleared only on an
     * exact "ok".
     */
    private void replaceCharacters(DataResultListener callback) {
        if (!hasReplacedCharacters(getContext())) {
            callback.onResult(6, false, null, null, null);
        } else {
            postRequest("https://www.party-server.example/the20/api/v2/sostituisci_personaggi.php", new String[]{"raccordo_ppk"},
                    new String[]{getReplacedCharacters(getContext())}, (i, ok, s, array, bundle) -> {
                        if (ok && s != null && s.equals("ok")) {
                            clearReplacedCharacters(getActivity());
                        }
                        if (callback != null) {
                            callback.onResult(i, ok, s, array, bundle);
                        }
                    });
        }
    }

    /**
     * The device row is deleted first. Only a server "ok" leads on to the Google sign-out. Both
     * outcomes report code 4, which ends in onSignedOut or onSignOutFailed.
     */
    public void signOut() {
        setLoading();

        //Elimina il device nel database
        startRequest(true, "https://www.party-server.example/the20/api/v2/del_device.php", new String[]{"deviceid"}, new String[]{getDeviceId()},
                (i, ok, s, array, bundle) -> {
                    //Se non è andato a buon fine
                    if (!(ok && s != null && s.equals("ok"))) {
                        // The request is silent, so a network error has already reported code 2
                        // through onResult before this code 4 failure.
                        onResult(4, false, null, null, null);
                        return;
                    }

                    //Se è andato a buon fine cancella l'account Google
                    GoogleSignIn.getClient(getActivity(), signInOptions).signOut()
                            .addOnCompleteListener(getActivity(), task -> {
                                boolean success = (task.isComplete() && task.isSuccessful());
                                String errorMsg = (task.getException() == null ? null : task.getException().getMessage());
                                onResult(4, success, errorMsg, null, null);
                            });
                });
    }

    public GoogleSignInAccount getAccount() {
        return this.account;
    }

    public String getStringResource(int id) {
        return getContext().getString(id);
    }

    public PlayerCharacter getCharacterState() {
        return this.personaggio;
    }

    public Party getParty() {
        return this.party;
    }

    /**
     * Returns null for a missing bundle or key. A value stored under "gruppo" that is not a Party
     * throws ClassCastException.
     */
    public Party getPartyFromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("gruppo")) return null;
        return ((Party) bundle.getSerializable("gruppo"));
    }

    /**
     * Creates a bundle when target is null and returns whichever bundle was used, so calls can be
     * chained.
     */
    public static Bundle putParty(Bundle target, Party source) {
        if (target == null)
            target = new Bundle();

        target.putSerializable("gruppo", source);

        return target;
    }

    public PlayerCharacter getCharacterFromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("personaggio")) return null;
        return ((PlayerCharacter) bundle.getSerializable("personaggio"));
    }

    public static Bundle putCharacter(Bundle target, PlayerCharacter source) {
        if (target == null)
            target = new Bundle();

        target.putSerializable("personaggio", source);

        return target;
    }

    public UserAccount getUser() {
        return this.utente;
    }

    public UserAccount getUserFromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("utente")) return null;

        return (UserAccount) bundle.getSerializable("utente");
    }

    public static Bundle putUser(Bundle target, UserAccount source) {
        if (target == null)
            target = new Bundle();

        target.putSerializable("utente", source);

        return target;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public boolean isAllowed() {
        return this.allowed;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public RolePlayerActivity getActivity() {
        return this.activity;
    }

    /**
     * Returns the application context, not the activity, so it cannot host dialogs. It is null
     * before any activity is set.
     */
    public Context getContext() {
        if (this.activity == null)
            return null;

        return activity.getApplicationContext();
    }

    /**
     * With an id, the party must already hold that member, and its details are updated. Without an
     * id, a party and a signed-in user are enough, and a new character is created in
     * party.getId(). For example, id 3 with no member 3 skips straight to the code 6 failure.
     */
    public void saveCharacter(Integer id, String name, double modifier, byte[] avatar, DataResultListener callback) {
        Party current = party;
        if (id != null ? current != null && current.getItem(id.intValue()) != null : current != null && utente != null) {
            setLoading();

            //Se ha un id allora il personaggio esiste nel party, quindi lo aggiorna
            if (id != null) {
                // Every path that starts loading clears it in its own lambda, because these member
                // results never go through onResult.
                party.getItem(id).updateDetails(this, name, modifier, avatar, (i, ok, s, s1, b) -> {
                    updateState(false, connected, null, false);
                    if (callback != null) {
                        callback.onResult(i, ok, s, s1, b);
                    }
                });
            } else { //Altrimenti crealo...
                new PlayerCharacter(this, utente, name, modifier, avatar, party.getId(), (i, ok, s, s1, b) -> {
                    updateState(false, connected, null, false);
                    if (ok) {
                        // The achievement is unlocked only for a successful creation, never for an
                        // update.
                        unlockCharacterAchievement();
                    }
                    if (callback != null) {
                        callback.onResult(i, ok, s, s1, b);
                    }
                });
            }
            return;
        }

        callback.onResult(6, false, null, null, null);
    }

    /**
     * Returns without calling the callback while another operation is loading. Clearing the
     * character makes refreshParty reload it with refresh true before touching the party. share
     * false means no invite dialog.
     */
    public void tryToRefreshCharacter(DataResultListener callback) {
        if (isLoading()) return;

        setLoading();
        clearCharacter();
        refreshParty(false, (i, ok, s, s1, b) -> {
            updateState(false, connected, null, false);
            callback.onResult(i, ok, s, s1, b);
        });
    }

    /**
     * share true means a successful refresh shows the invite dialog with the returned code.
     */
    public void tryToRefreshParty(DataResultListener callback) {
        if (isLoading()) return;

        setLoading();
        refreshParty(true, (i, ok, s, s1, b) -> {
            updateState(false, connected, null, false);
            callback.onResult(i, ok, s, s1, b);
        });
    }

    /**
     * Missing pieces are loaded one at a time, and the method calls itself after each. With no
     * character and no party it runs three passes: character, party, then the actual refresh. Any
     * failed load ends the chain with code 6.
     */
    private void refreshParty(boolean share, DataResultListener callback) {
        if (personaggio == null) {
            loadCharacter(true, (i, ok, s, s1, b) -> {
                if (ok) {
                    refreshParty(share, callback);
                } else {
                    callback.onResult(6, ok, s, s1, b);
                }
            });
            return;
        }

        Party current = party;
        if (current == null) {
            loadParty(true, (i, ok, s, s1, b) -> {
                if (ok) {
                    refreshParty(share, callback);
                } else {
                    callback.onResult(6, ok, s, s1, b);
                }
            });
            return;
        }

        current.refreshPartyAsync(this, (i, ok, s, s1, b) -> {
            if (ok && share) {
                showInviteDialog(s);
            }
            callback.onResult(6, ok, s, s1, b);
        });
    }

    /**
     * The dialog text is the invite text followed by the code. Button 2 shares only the bare code,
     * not the invite text.
     */
    private void showInviteDialog(String code) {
        String text = AppUtils.appendNewline(AppUtils.appendNewline(getStringResource(R.string.party_invite_text))) + AppUtils.appendNewline(code);
        ConfirmDialog.showCustomDialog(new ConfirmDialog.ResultListener() {
            @Override
            public boolean onDialogResult(int i, int button, Bundle bundle, Dialog dialog) {
                if (button == 2) {
                    AppUtils.shareText(PartyEngine.this.getActivity(), null, code);
                }
                return true;
            }
        }, getActivity(), getStringResource(R.string.party_invite_title), text, getStringResource(R.string.menu_close),
                getStringResource(R.string.share), null, R.style.Tasto_grigio_vuoto, R.style.Tasto_blu_vuoto, 0);
    }

    /**
     * With no character the failure goes out at once as code 7. Otherwise the character's own
     * server id is removed. A success then clears the party in onResult.
     */
    public void tryToLeaveParty() {
        PlayerCharacter character = personaggio;
        if (character == null) {
            onResult(I_GMM_LEAVE_GROUP, false, "No character to leave the party with", null, null);
            return;
        }
        removeCharacter(character.getServerId(), I_GMM_LEAVE_GROUP);
    }

    /**
     * Loading is set without touching connected. Only a non-blank code of at most 5 characters is
     * accepted: "AB12C" passes, "ABCDEF" is rejected with code 9. The character is cleared so
     * joinParty reloads it fresh.
     */
    public void tryToJoinParty(String code) {
        updateState(true, null, null, false);

        if (AppUtils.hasNonBlankText(code) && code.length() <= 5) {
            clearCharacter();
            joinParty(code);
            return;
        }

        onResult(9, false, null, null, null);
    }

    /**
     * Refuses when a party is already loaded. A missing character is loaded first, and the join is
     * then retried. The group is built from the code first, and only then joined with the
     * character. Every outcome reports code 9, which clears loading in onResult.
     */
    private void joinParty(String code) {
        if (party != null) {
            onResult(9, false, "Character already in a group", null, null);
            return;
        }

        if (personaggio == null) {
            loadCharacter(true, (i, ok, s, s1, b) -> {
                if (ok) joinParty(code);
                else onResult(9, false, s, s1, b);
            });
            return;
        }

        new Party(this, code, (i, ok, s, s1, b) -> {
            if (ok) {
                setParty(getPartyFromBundle(b));

                party.joinGroup(this, personaggio, code, (i1, ok1, s2, s1_1, b1) -> {
                    updateState(false, connected, null, false);
                    onResult(9, ok1, s2, s1_1, b1);
                });
            } else {
                onResult(9, ok, s, s1, b);
            }
        });
    }

    /**
     * Reported as code 8. onResult has no case for it, so only the lambda in removeCharacter
     * clears loading.
     */
    public void removePlayer(int playerId) {
        removeCharacter(playerId, 8);
    }

    /**
     * Needs a non-negative id and a loaded party. The operation code is passed through unchanged,
     * so the caller decides how onResult treats the result.
     */
    private void removeCharacter(int playerId, int operation) {
        if (playerId >= 0 && party != null) {
            setLoading();
            party.removeMember(this, playerId, (i, ok, s, s1, b) -> {
                updateState(false, connected, null, false);
                onResult(operation, ok, s, s1, b);
            });
            return;
        }

        onResult(operation, false, null, null, null);
    }

    /**
     * Rejected input (a negative id or a missing member) goes to onResult as code 6 and never
     * reaches the callback. The callback runs only after an actual update.
     */
    public void tryToSetValue(int id, double modifier, DataResultListener callback) {
        if (id >= 0) {
            Party current = party;
            if (current != null && current.getItem(id) != null) {
                setLoading();
                party.getItem(id).updateInitiative(this, modifier, (i, ok, s, s1, b) -> {
                    updateState(false, connected, null, false);
                    if (callback != null) {
                        callback.onResult(i, ok, s, s1, b);
                    }
                });
                return;
            }
        }

        onResult(6, false, null, null, null);
    }

    /**
     * Does nothing when only connected sessions should refresh and the session is offline, or when
     * there is no party. After a successful refresh, a dialog that needs a reload gets a full
     * loadData; otherwise it only redraws the party.
     */
    public void refreshGroup(boolean onlyIfConnected) {
        if (onlyIfConnected && !isConnected()) return;
        if (getParty() == null) return;

        updateState(true, null, null, false);
        getParty().refreshMembers(this, (i, ok, s, s1, b) -> {
            updateState(false, null, null, false);
            if (ok && screen != null && screen.isShowing2()) {
                if (screen.needsReload) {
                    screen.loadData(null, true, 9);
                } else {
                    screen.refreshParty();
                }
            }
        });
    }

    /**
     * The dialog reloads after the sync whatever its outcome, because only the lambda's final step
     * is checked for display.
     */
    public void refreshCharacters(boolean onlyIfConnected) {
        if (onlyIfConnected && !isConnected()) return;

        updateState(true, null, null, false);
        syncCharacters(isSilentSignInAllowed(), (i, ok, s, s1, b) -> {
            updateState(false, null, null, false);
            if (screen != null && screen.isShowing2()) {
                screen.loadData(null, true, 7);
            }
        });
    }

    /**
     * Passes no changes, so only the account panel is redrawn from the current flags.
     */
    public void refreshState() {
        updateState(null, null, null, false);
    }

    public static boolean isPartyObsolete(SharedPreferences spref) {
        return spref.getBoolean("party_pg_obsolete", false);
    }

    public static void savePartyObsolete(Context context, boolean value) {
        setPartyObsolete(context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE), value);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void setPartyObsolete(SharedPreferences spref, boolean value) {
        SharedPreferences.Editor prefsEditor = spref.edit();
        prefsEditor.putBoolean("party_pg_obsolete", value);
        prefsEditor.apply();
    }

    public void setPartyChatObsolete(boolean value) {
        setChatObsolete(getContext().getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE), value);
    }

    public static boolean isChatObsolete(SharedPreferences spref) {
        return spref.getBoolean("party_pg_chat_obsolete", false);
    }

    public static void saveChatObsolete(Context context, boolean value) {
        setChatObsolete(context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE), value);
    }

    public static void setChatObsolete(SharedPreferences spref, boolean value) {
        SharedPreferences.Editor prefsEditor = spref.edit();
        prefsEditor.putBoolean("party_pg_chat_obsolete", value);
        prefsEditor.apply();
    }

    /**
     * A missing or blank list means nothing is pending, so deleteRemovedCharacters skips its
     * request.
     */
    public static boolean hasDeletedCharacters(Context context) {
        return AppUtils.hasNonBlankText(context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getString("party_pg_eliminati", null));
    }

    public static String getDeletedCharacters(Context context) {
        return context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getString("party_pg_eliminati", "");
    }

    /**
     * Blank ids are ignored. Others are joined onto the stored list with AppUtils.joinWithComma,
     * and the joined string is what the delete request sends.
     */
    public static void addDeletedCharacter(Context context, String id) {
        if (!AppUtils.hasNonBlankText(id)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
        String deleted = preferences.getString("party_pg_eliminati", "");
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString("party_pg_eliminati", AppUtils.joinWithComma(deleted, id));
        prefsEditor.apply();
    }

    public static void clearDeletedCharacters(Context context) {
        AppUtils.logDebug("PartyEngine - clear pgEliminati");
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit();
        prefsEditor.remove("party_pg_eliminati");
        prefsEditor.apply();
    }

    /**
     * Only a flag is read here. The pairs themselves live in the separate "Party_pg_sostituiti"
     * file, and save and clear keep both in step.
     */
    public static boolean hasReplacedCharacters(Context context) {
        return context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).getBoolean("party_pg_sostituiti", false);
    }

    /**
     * Every stored entry becomes one JSON field. A pair saved as key 12 with value 34 is sent as
     * {"12":34}.
     */
    public static String getReplacedCharacters(Context context) {
        Map all = context.getSharedPreferences("Party_pg_sostituiti", Context.MODE_PRIVATE).getAll();
        return new JSONObject(all).toString();
    }

    /**
     * A null or empty map changes nothing. Keys are stored as strings and values must be Integer
     * objects. New pairs are added to those already saved, and a repeated key keeps the newer
     * value.
     */
    public static void saveReplacedCharacters(Context context, HashMap map) {
        if (map != null && map.size() != 0) {
            SharedPreferences.Editor prefsEditor = context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("party_pg_sostituiti", true);
            prefsEditor.apply();

            SharedPreferences.Editor replacedEditor = context.getSharedPreferences("Party_pg_sostituiti", Context.MODE_PRIVATE).edit();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                replacedEditor.putInt("" + entry.getKey(), (Integer) entry.getValue());
            }
            replacedEditor.apply();
        }
    }

    /**
     * Resets the flag and empties the pair file, so the next sync sends no replacements.
     */
    public static void clearReplacedCharacters(Context context) {
        AppUtils.logDebug("PartyEngine - clear pgSostituiti");
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("party_pg_sostituiti", false);
        prefsEditor.apply();

        SharedPreferences.Editor replacedEditor = context.getSharedPreferences("Party_pg_sostituiti", Context.MODE_PRIVATE).edit();
        replacedEditor.clear();
        replacedEditor.apply();
    }

    /**
     * Does nothing without both a character and a party. The change is sent with the character's
     * server id as sender.
     */
    public void updateCharacterStat(int pid, String attr, String oldValue, String newValue, boolean show) {
        if (getCharacterState() == null || getParty() == null)
            return;

        //Aggiorna al server
        getParty().sendUpdate(this, getCharacterState().getServerId(), pid, attr, oldValue, newValue, show, (i, ok, s, s1, b) -> {
            // The engine is always told ok true with code 0xa, whatever sendUpdate reported.
            // onResult only clears loading for it.
            onResult(I_GMM_UPDATE_MESSAGE, true, null, null, null);
        });
    }

    /**
     * With control true, a session that is not allowed returns null. Null is also returned without
     * a party. Otherwise the current character is passed to buildCursor.
     */
    public Cursor queryCharacters(int stat, boolean ascending, boolean control) {
        if (control && !this.allowed)
            return null;

        if (this.party == null)
            return null;

        return this.party.buildCursor(this.personaggio, stat, ascending, true);
    }

    public Cursor queryParty(boolean control) {
        if (control && !this.allowed)
            return null;

        if (this.party == null)
            return null;

        return this.party.getCursor();
    }

    private void saveSignedIn(boolean value) {
        getActivity().putBooleanPref("was_signed_in", value);
    }

    private void saveSilentSignIn(boolean value) {
        getActivity().putBooleanPref("allow_silent_signin", value);
    }

    /**
     * Sets loading false before allowed true, so updateState accepts allowed. Both saved flags are
     * turned on, so the next start tries silent sign-in.
     */
    private void onSignedIn() {
        updateState(false, true, true, true);
        saveSignedIn(true);
        saveSilentSignIn(true);
    }

    /**
     * Any error text is shown only when non-blank, and the silent paths pass null. allowed is left
     * as it was, and the panel update uses the long delay.
     */
    private void onSignInFailed(String errorText) {
        clearSession();
        saveSignedIn(false);
        if (AppUtils.hasNonBlankText(errorText)) {
            showSignInError(errorText);
        }
        updateState(false, false, null, true);
    }

    /**
     * Unlike a failed sign-in, this also turns off silent sign-in, so the next start waits for an
     * explicit signIn.
     */
    private void onSignedOut() {
        clearSession();
        saveSignedIn(false);
        saveSilentSignIn(false);
        updateState(false, false, null, true);
    }

    /**
     * The session and the connected flag are kept; only loading ends.
     */
    private void onSignOutFailed(String errorText) {
        updateState(false, connected, null, true);
    }

    /**
     * A null argument leaves that flag unchanged. allowed is applied only when loading is false
     * after the update: updateState(false, true, true, true) sets it, but a call with loading true
     * ignores it. The last flag only switches the dialog to its long delay before the panel is
     * redrawn.
     */
    private void updateState(Boolean loading, Boolean connected, Boolean allowed, boolean tempFixForce) {
        if (loading != null) {
            this.loading = loading;
        }
        if (connected != null) {
            this.connected = connected;
        }
        if (!isLoading() && allowed != null) {
            this.allowed = allowed;
        }

        if (this.screen != null && this.screen.isShowing2()) {
            String giocatore;
            Uri mNetworkImageUri;

            if (isConnected()) {
                giocatore = null;
                // A null account throws here and the exception is caught. The name and photo then
                // stay null, and the panel shows a connected state without them.
                try {
                    giocatore = getAccount().getDisplayName();
                    mNetworkImageUri = getAccount().getPhotoUrl();
                } catch (Exception exc) {
                    mNetworkImageUri = null;
                }
            } else {
                giocatore = null;
                mNetworkImageUri = null;
            }

            if (tempFixForce) {
                this.screen.setLongDelay(true);
            }

            this.screen.updateAccountPanel(isLoading(), isConnected(), giocatore, mNetworkImageUri);

            // A session that is not allowed makes the visible dialog reload its data with 8.
            if (!isAllowed()) {
                this.screen.loadData(null, true, 8);
            }
        }
    }

    /**
     * Code 1 shows the "#0" message and marks the session disconnected and not allowed. Code 2
     * does the same without a message. Codes 3 and 4 finish sign-in and sign-out. Code 7 clears
     * the party on success. Codes 9 and 0xa only clear loading. After the switch, waiting
     * listeners are notified and the result is forwarded to the dialog or activity, whatever the
     * code.
     */
    @Override
    public void onResult(int i, boolean ok, String s, JSONArray namesArray, Bundle b) {
        switch (i) {
            case I_99M_REQUEST_CONNECTION:
                showMessage("#0 " + getStringResource(R.string.cloud_error_connection));
                updateState(false, false, false, true);
                break;
            case 2:
                updateState(false, false, false, true);
                break;
            case 3:
                if (ok) onSignedIn();
                else onSignInFailed(s);
                break;
            case 4:
                if (ok) onSignedOut();
                else onSignOutFailed(s);
                break;
            case I_GMM_LEAVE_GROUP:
                if (ok) clearParty();
                break;
            case 9:
            case I_GMM_UPDATE_MESSAGE:
                updateState(false, null, null, false);
                break;
            default:
                break;
        }

        notifyAllListeners();

        if (getCallback() != null) getCallback().onResult(i, ok, s, namesArray, b);
    }

    /**
     * A non-blank message is prefixed with the sign-in error text. A blank one falls back to the
     * "#5" connection text.
     */
    private void showSignInError(String errorMessage) {
        showMessage(!AppUtils.hasNonBlankText(errorMessage) ? "#5 " + getStringResource(R.string.cloud_error_connection) : getStringResource(R.string.party_signin_error_text) + ": " + errorMessage);
    }

    /**
     * Shows the message on the dialog while it is visible, so it is not hidden behind it.
     * Otherwise it goes to the activity's short snackbar.
     */
    private void showMessage(String message) {
        if (this.screen != null && this.screen.isShowing2()) {
            this.screen.showSnackbar(message);
        } else {
            AppUtils.showSnackbarShort(activity, message, true);
        }
    }
}
