/*
 * Launch activity that decides, behind a splash overlay, whether to copy or upgrade the character
 * database, import old content, open the last used character sheet, or show a two-row start menu.
 * startLoad picks the next step: copy, upgrade and import go to the retained AsyncTaskFragment,
 * while the final choice is stored in loadState and carried out by processState. processState acts
 * only while the splash is shown, and the splash's finish callback calls it again. A
 * ContentObserver queues changed URIs, which are handled at once when resumed or on the next
 * onResume. loadState, menuOpened and showSplashAnim survive recreation through the saved Bundle.
 */
package com.lorvivan.roleplayerpages;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class LoadApp extends AppCompatActivity
{
    public static int prefsVersion = 8;

    private static ListView listView;

    //Fragment per la gestione dei task in background
    private static AsyncTaskFragment asyncFragment;

    private SplashScreen mySplash;
    /**
     * AndroidX splash handle, assigned only on the non-async branch of onCreate; runAsync
     * dereferences it, so it must be installed first.
     */
    private androidx.core.splashscreen.SplashScreen startupMigrator;
    private boolean loadAsync;
    private boolean showSplashAnim;
    private boolean menuOpened = false;
    /**
     * Set by startLoad from the character id string, read by processState for RESOURCES_LOAD, and
     * put back to -1 by resetState.
     */
    private int lastUsedCharId; //Usato come var temp. per passare l'id tra le procedure
    private SharedPreferences settings;
    private ContentObserver mObserver;
    /**
     * URIs reported by the observer, queued even while paused; emptied as a whole whenever
     * gestioneUrisHelper finds a match.
     */
    private ArrayList change_uris;
    /**
     * Starts true so changes arriving before the first onResume are only queued, not acted on.
     */
    private boolean paused = true;
    /**
     * Notification event that handleIntent could not open directly; forwarded in the sheet intent
     * or opened once the menu shows.
     */
    private NotificationEvent pendingEvent = null;

    //Determina quale operazione deve essere effettuata sulle risorse, cosi' da condividere il processo anche in caso di interruzioni
    private int loadState = 0;
    /**
     * Values of loadState; 0 means nothing pending and -1 is set after saving state, and
     * processState ignores both. IMPORT has no case in processState, so it stays set until
     * something else overwrites it.
     */
    private static final int RESOURCES_LOAD = 1;
    private static final int RENDER = 2;
    private static final int RESTART = 3;
    private static final int IMPORT = 4;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Returning true marks every touch as consumed without delivering it to views, so nothing
        // can be tapped while the background fragment is busy.
        if (asyncFragment.isIdle())
            return super.dispatchTouchEvent(event);
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    private void createChannel(String channelId, String name, String description, int importance) {
        // Notification channels exist only from API 26; on older versions nothing is created.
        if (Utils.isApiAtLeast(26)) {
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Registers three channels, party at high importance and system and news at low, on every
     * onCreate; creating a channel with an existing id does not create a duplicate.
     */
    private void createChannels() {
        if (Utils.isApiAtLeast(26)) {
            createChannel(getString(R.string.notification_channel_id_party),
                    getString(R.string.notification_channel_party_name),
                    getString(R.string.notification_channel_party_description),
                    NotificationManager.IMPORTANCE_HIGH);
            createChannel(getString(R.string.notification_channel_id_system),
                    getString(R.string.notification_channel_system_name),
                    getString(R.string.notification_channel_system_description),
                    NotificationManager.IMPORTANCE_LOW);
            createChannel(getString(R.string.notification_channel_id_news),
                    getString(R.string.notification_channel_news_name),
                    getString(R.string.notification_channel_news_description),
                    NotificationManager.IMPORTANCE_LOW);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 12 is the request code pickBackup passes to the file picker; a cancelled pick shows a
        // snackbar, otherwise the chosen URI goes to openBackup.
        if (requestCode == 12) {
            if (resultCode != RESULT_OK) {
                Utils.showSnackbarShort(this, getString(R.string.settings_pick_filemanager), true);
            } else {
                openBackup(intent.getData());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a background task runs, like touches in dispatchTouchEvent.
        if (asyncFragment.isIdle())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags start true on each creation; restoreState and setupSplash may then lower
        // showSplashAnim.
        loadAsync = true;
        showSplashAnim = true;

        applyTheme();
        if (loadAsync) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.loadapp);
        } else {
            // installSplashScreen has to run before super.onCreate for the AndroidX splash to take
            // effect.
            startupMigrator = androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.loadapp);
            runAsync();
        }
        // A recognized notification event opens its own screen and this activity finishes before
        // state, splash or observer are set up, so onDestroy finds mObserver null and skips
        // unregistering.
        if (handleIntent()) {
            finish();
            return;
        }
        // restoreState creates change_uris, settings, mySplash and asyncFragment, which every
        // following step and startLoad depend on, so it must come first.
        restoreState(savedInstanceState);
        setupSplash();
        createObserver();
        registerObservers();
        createChannels();

        // With IMPORT restored from the bundle no load starts, leaving the splash that setupSplash
        // showed in place.
        if (loadState == IMPORT)
            return;
        // After recreation with the menu already open, the menu is rebuilt directly instead of
        // reloading.
        if (menuPrincipaleApertoENonRestart()) {
            showMenu();
            return;
        }
        // The load begins 200 ms after onCreate, posted on the main thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoad(false, false, false, null);
            }
        }, 200L);
    }

    private boolean menuPrincipaleApertoENonRestart() {
        return menuOpened && loadState != RESTART;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mObserver is null when handleIntent made onCreate return early.
        if (mObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(mObserver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Acts on URIs queued while paused; the boolean result is not needed here.
        gestioneUrisHelper();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // loadState is saved before being set to -1, so the new instance resumes the pending step
        // while this one's processState ignores any late splash callback.
        outState.putInt("statoLoad", loadState);
        outState.putBoolean("apertoMenuPrincipale", menuOpened);
        // Saving false means a recreated activity never replays the splash animation.
        outState.putBoolean("splashscreenAnim", false);
        super.onSaveInstanceState(outState);
        //All'orientation cange, resettiamo al minimo i processi
        loadState = -1;
    }

    private void pickBackup() {
        Utils.openFilePicker(this, 12);
    }

    private void clearUris() {
        change_uris.clear();
    }

    /**
     * A queued change under slot 10 or 11 sets RESTART, which processState turns into
     * restartActivity if the splash is shown; otherwise slot 13 only calls mySplash.hide(true,
     * 900). If both kinds are queued, the restart wins. Any match clears the whole queue,
     * unrelated URIs included; the result says whether anything matched.
     */
    private boolean gestioneUrisHelper() {
        if ((change_uris.contains(SourcesLoader.slotUri(11)))
                || (change_uris.contains(SourcesLoader.slotUri(10)))) {
            clearUris();
            setStateAndProcess(RESTART);
            return true;
        } else if (change_uris.contains(SourcesLoader.slotUri(13))) {
            clearUris();
            mySplash.hide(true, 900);
            return true;
        }
        return false;
    }

    /**
     * Relaunches itself with CLEAR_TOP, no splash animation and no transition, then finishes this
     * instance.
     */
    public void restartActivity()
    {
        Intent intent = new Intent(this, LoadApp.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("splashscreenAnim", false);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    //Controlliamo che tipo di Intent sia in arrivo e, in caso sia un avviso, apriamo la pagina della notifica
    private boolean handleIntent() {
        // No event means a normal start and false; a known event is opened at once and true tells
        // onCreate to finish; an unknown one is kept in pendingEvent and false lets startup
        // continue.
        NotificationEvent payload = new NotificationEvent(getIntent());
        if (!payload.hasEvent()) {
            return false;
        }
        if (payload.hasKnownEvent()) {
            openNotification(payload);
            return true;
        }
        pendingEvent = payload;
        return false;
    }

    private void runAsync(){
        // Keeps the system splash on screen until showMenu sets menuOpened.
        startupMigrator.setKeepOnScreenCondition(this::isMenuClosed);
    }

    private boolean isMenuClosed(){
        return !menuOpened;
    }

    private void setupSplash() {
        // With the menu already open and no restart or import pending, the splash is hidden
        // immediately.
        if (menuOpened && loadState != RESTART && loadState != IMPORT) {
            mySplash.hide(false, 0);
            return;
        }
        // The intent extra can only lower the flag, e.g. restartActivity passes false; once false
        // it stays false.
        if (showSplashAnim)
            showSplashAnim = getIntent().getBooleanExtra("splashscreenAnim", true);
        mySplash.show(false, 50);
    }

    private void processState(){
        //Esce se abbiamo lo stato zero, di nulla in pancia, oppure -1 (azzerato)
        if (loadState == 0 || loadState == -1) {
            return;
        }
        // While the splash is hidden the state is left set; the splash's onFinish calls
        // processState again later.
        if (!mySplash.isShown())
            return;
        switch (loadState) {
            case RESOURCES_LOAD:
                openSheet(lastUsedCharId);
                break;
            case RENDER:
                showMenu();
                break;
            case RESTART:
                restartActivity();
                break;
            // IMPORT and any other value return without resetting, so they remain in loadState.
            default:
                return;
        }
        //Una volta risolto il processing, resettiamo la var
        resetState();
    }

    private void openSheet(int charId) {
        // Stores the chosen id as last used and marks the party obsolete before handing over to
        // SheetActivity with the splash and async flags and any pending event.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("UltimoPgUtilizzato", charId);
        editor.apply();
        PartyEngine.setPartyObsolete(settings, true);
        //Intent di invio all'activity
        Intent i = new Intent(this, SheetActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("splashscreenAnim", showSplashAnim);
        i.putExtra("caricaConAsync", loadAsync);
        //PASSAGGIO DI DATI TRA ACTIVITY
        if (pendingEvent != null)
            pendingEvent.writeTo(i);
        startActivity(i);
        //Con il caricamento async, nessuna animazione di transizione
        if (loadAsync)
            overridePendingTransition(0, 0);
        finish();
    }

    private void applyTheme() {
        // Runs first in onCreate because the theme must be set before super.onCreate and
        // setContentView inflate the layout.
        setTheme(Utils.applyDarkTheme(this) ? R.style.MioTemaApp_Scuro : R.style.MioTemaApp_Chiaro);
    }

    private void restoreState(Bundle savedInstanceState){
        // Created here, so the observer and gestioneUrisHelper need restoreState to have run.
        change_uris = new ArrayList();
        // Mode 0 is Context.MODE_PRIVATE.
        settings = getSharedPreferences("MieImpostazioni", 0);
        if (savedInstanceState != null) {
            menuOpened = savedInstanceState.getBoolean("apertoMenuPrincipale", false);
            // A menu that was open has already opened the pending event, which handleIntent has
            // read again from the same intent.
            if (menuOpened)
                pendingEvent = null;
            // Always false after a rotation, since onSaveInstanceState writes false.
            showSplashAnim = savedInstanceState.getBoolean("splashscreenAnim", true);
            loadState = savedInstanceState.getInt("statoLoad", 0);
        }

        // The splash's finish callback reruns processState, so a state set while the splash was
        // not shown is acted on later.
        mySplash = new SplashScreen(getApplicationContext(), findViewById(R.id.splashscreen), true, new AsyncListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                processState();
            }
        });

        // Looked up by id in the inflated layout, so setContentView must run first;
        // setRetainInstance keeps the same fragment across configuration changes so a running task
        // is not lost.
        asyncFragment = (AsyncTaskFragment) getSupportFragmentManager().findFragmentById(R.id.async);
        asyncFragment.setRetainInstance(true);
    }

    //Aggiorna la pagina se le risorse sono state modificate
    private void createObserver() {
        // new Handler() binds to the main thread's looper, so onChange runs on the UI thread
        // alongside the lifecycle methods.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Queued first; when paused it waits for onResume to handle it.
                change_uris.add(uri);
                if (!paused)
                    gestioneUrisHelper();
            }
        };
    }

    private void registerObservers() {
        // Registered with descendants included; descendant URIs are queued too, but
        // gestioneUrisHelper reacts only to exact matches of the three slot URIs.
        getApplicationContext().getContentResolver().registerContentObserver(SourcesLoader.slotUri(10), true, mObserver);
        getApplicationContext().getContentResolver().registerContentObserver(SourcesLoader.slotUri(11), true, mObserver);
        getApplicationContext().getContentResolver().registerContentObserver(SourcesLoader.slotUri(13), true, mObserver);
    }

    private void showMenu(){
        findViewById(R.id.rel_1).setVisibility(View.VISIBLE);

        // The splash is hidden only on the first show; on recreation setupSplash has already
        // hidden it.
        if (!menuOpened)
            mySplash.hide(showSplashAnim, 100);
        menuOpened = true;
        // Fixed two-row adapter built from parallel arrays, row 0 for creating a character and row
        // 1 for restoring a backup; the data never changes, so observer registration does nothing.
        ListAdapter adapter=new ListAdapter() {
            String[] titles =  {getString(R.string.create_your_character),getString(R.string.settings_data_restore_title)};
            String[] textNotes = {getString(R.string.loadapp_createchar_description),getString(R.string.loadapp_restore_description)};
            private int count=this.titles.length;

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row view when one is offered and inflates only otherwise.
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.loadapp_item, parent, false);

                ((TextView) (convertView.findViewById(R.id.txt1))).setText(titles[position]);
                ((TextView) (convertView.findViewById(R.id.txt2))).setText(textNotes[position]);

                return convertView;
            }

            @Override
            public int getViewTypeCount() {
                return count;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public boolean isEnabled(int i) {
                return true;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver dataSetObserver) {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

            }
        };
        listView=findViewById(R.id.listview1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                // Positions follow the order of titles in the adapter.
                switch (i) {
                    case 0:
                        openCreateCharacter();
                        break;
                    case 1:
                        pickBackup();
                        break;
                }
            }
        });

        // On recreation restoreState clears pendingEvent, so the event opens over the menu only
        // once.
        if (pendingEvent!=null)
            openNotification(pendingEvent);
    }

    //Vero se il database non esiste o se i contenuti non sono ancora stati caricati
    private boolean needsInitialLoad(){
        // True if the database file is missing; otherwise SQLCipher's native libraries are loaded
        // before opening it, and a VersioneContenuti of "0" means no content yet. Any exception
        // while reading leaves ret true, so an unreadable setting also leads to the initial copy.
        boolean ret = true;
        if (!getDatabasePath("CharacterManager.db").exists())
            return true;

        SQLiteDatabase.loadLibs(getApplicationContext());

        SQLiteDatabase currentDB = CharacterDatabase.openCharacterDatabase(getApplicationContext());
        try {
            ret = CharacterDatabase.getLocalSetting(currentDB, "VersioneContenuti").equalsIgnoreCase("0");
        } catch (Exception e) {
        }
        currentDB.close();

        return ret;
    }

    /**
     * Chain of checks: missing content starts the database copy, resources not ready start the
     * upgrade, content version below 13 starts the import. Otherwise, e.g. charId "42" sets
     * lastUsedCharId 42 and RESOURCES_LOAD to open that sheet, while null or "null" sets RENDER to
     * show the menu.
     */
    public void startLoad(boolean resourcesReady, boolean reload, boolean skipVersionCheck, String charId) {
        if (needsInitialLoad()) {
            asyncFragment.startCopyDatabase(getApplicationContext());
            return;
        }
        if (!resourcesReady) {
            asyncFragment.startUpgrade(reload, getApplicationContext());
            return;
        }
        if (!skipVersionCheck) {
            CharacterDatabase database = CharacterDatabase.getInstance(this);
            // A stored value that is not numeric makes parseInt throw NumberFormatException.
            int versioneContenuti = Integer.parseInt(database.lookupValue("VersioneContenuti"));
            //Contenuti con versione inferiore a 13 vanno aggiornati
            if (versioneContenuti < 13) {
                asyncFragment.startImportAppData(versioneContenuti, database, charId);
                return;
            }
        }
        int state;
        // The string "null" is treated the same as a null reference.
        if (charId != null && !charId.equals("null")) {
            lastUsedCharId = Integer.parseInt(charId);
            state = RESOURCES_LOAD;
        } else {
            state = RENDER;
        }
        setStateAndProcess(state);
    }

    private void openCreateCharacter(){
        // Opens character creation in create mode and finishes, so back does not return here.
        Intent intent = new Intent(this, CreateCharacterActivity.class);
        intent.putExtra(CreateCharacterActivity.EXTRA_TYPE, CreateCharacterActivity.MODE_CREATE);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void openBackup(Uri uri){
        // IMPORT is set before launching the restore activity, so after a recreation onCreate
        // skips the load; showInstant covers the menu meanwhile.
        loadState = IMPORT;
        Intent i = new Intent(this, RPPFileActivity.class);
        i.putExtra("tipo_manuale_activity", 1);
        i.putExtra("uri_manuale_file", uri.toString());
        i.putExtra("warning_se_ripristino_backup",false);
        startActivity(i);
        mySplash.showInstant();
    }

    private void openNotification(NotificationEvent payload){
        startActivity(NotificationEventActivity.createIntent(this, payload));
    }

    public void setStateAndProcess(int state){
        // If the splash is not shown the state is only stored and runs on the splash's next
        // onFinish.
        loadState=state;
        processState();
    }

    private void resetState(){
        // -1 stands for no character chosen.
        loadState=0;
        lastUsedCharId =-1;
    }
}
