package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * This fragment is used to manage any data restructuring taking place upon upgrade and new install. The progress dialogs
 * are bound to the lifecycle of this fragment, so that on device rotation there will be a load state
 *
 * <p>
 * Questo fragment e' usato per controllare ogni riorganizzazione dei dati che dovesse avvenire in automatico
 * alla prima esecuzione dopo l'aggiornamento. I dialog sono legati al ciclo di vita di questi fragment, in modo da
 * ottenere una transizione molto piu' fluida in caso di rotazione del device.
 */
@SuppressWarnings("deprecation")
public class AsyncTaskFragment extends Fragment {

    /**
     * Created only by startImportAppData, and read only by the import task's showProgress.
     */
    private Bundle progressBundle;
    private AsyncTaskFragment rootFragment;
    private ConfirmDialog popupHelper;
    private boolean debugEnabled = false;
    /**
     * Non-null while a task is attached. The start methods rely on this to run only one task at a
     * time.
     */
    public AsyncTask task;
    /**
     * Each task sets this to false in onPreExecute and back to true in onPostExecute.
     */
    boolean idle = true;
    public Dialog progressDialog = null;
    /**
     * -1 means no progress tracking. reset restores it, and only startImportAppData sets real
     * thresholds.
     */
    private int progressKey = -1;
    private int lastKey=-1;
    private String progressMessage = null;
    private ProgressReporter progressReporter = null;

    public AsyncTaskFragment(){
        super();
    }

    /**
     * Gets the progress bundle
     *
     * <p>
     * Recupera il contenuto del bundle dei progress
     *
     * @param f the fragment whose bundle we wish to retrieve
     * @return the bundle
     */
    static Bundle getProgressBundle(AsyncTaskFragment f){
        return(f.progressBundle);
    }

    /**
     * Gets this fragment's root fragment
     *
     * <p>
     * Ottiene il fragment che e' radice di questo
     *
     * @param f the fragment whose root fragment we're looking for
     * @return the root fragment
     */
    static AsyncTaskFragment getRootFragment(AsyncTaskFragment f){
        return(f.rootFragment);
    }

    /**
     * Gets this fragment's popup helper
     *
     * <p>
     * Ottiene lo helper di popup di questo fragment
     *
     * @param f the fragment whose popup helper we wish to retrieve
     * @return the popup helper
     */
    static ConfirmDialog getPopupHelper(AsyncTaskFragment f){
        return(f.popupHelper);
    }

    /**
     * Gets the fragment's progress key
     *
     * <p>
     * Recupera la chiave di progresso del fragment
     *
     * @param f the fragment whose progress key we're looking for
     * @return the progress key
     */
    static int getProgressKey(AsyncTaskFragment f){
        return(f.progressKey);
    }

    /**
     * Gets the fragment's last key
     *
     * <p>
     * Recupera l'ultima chiave del fragment
     *
     * @param f the fragment whose last key we're looking for
     * @return the last key
     */
    static int getLastKey(AsyncTaskFragment f){
        return(f.lastKey);
    }

    /**
     * Finds out if debugging is active for the given fragment
     *
     * <p>
     * Trova se il debugging sia attivo per il fragment indicato
     *
     * @param f the fragment to check
     * @return true or false
     */
    static boolean isDebugEnabled(AsyncTaskFragment f){
        return (f.debugEnabled);
    }

    /**
     * Assigns a new popup helper to this fragment
     *
     * <p>
     * Assegna un nuovo popup helper a questo fragment
     *
     * @param f the fragment whose popup helper we wish to assign
     * @param ph the popup helper we wish to assign to the fragment
     */
    static void setPopupHelper(AsyncTaskFragment f, ConfirmDialog ph){
        f.popupHelper=ph;
    }

    /**
     * Assigns a new progress key to the fragment
     * <p>
     * Assegna una nuova chiave di progress al fragment
     *
     * @param f the fragment whose progress key we wish to assign
     * @param k the progress key we wish to assign to the fragment
     */
    static void setProgressKey(AsyncTaskFragment f, int k){
        f.progressKey=k;
    }

    /**
     * Adds specialization for the fragment
     *
     * <p>
     * Aggiunge le specialization per questo fragment
     *
     * @param f the fragment whose specializations we wish to add
     * @param db the database where to add the specialization
     * @param i the class to which we want to add the specialization
     * @param b the bundle containing the specialization setting
     */
    static void addSpecializationsFor(AsyncTaskFragment f, CharacterDatabase db, int i, Bundle b){
        f.addSpecializations(db, i, b);
    }
    /**
     * Replaces the specializations of a class with the ones in the given bundle
     *
     * <p>
     * Sostituisce le specializzazioni di una classe con quelle contenute nel bundle
     *
     * @param db is the character database helper object that actually does the work
     * @param nClasse is the class we want to add the specialization to
     * @param skills is the bundle with the map of the specializations the class needs to have
     */
    private void addSpecializations(CharacterDatabase db, int nClasse, Bundle skills){
        String[] allkeys;
        // Existing specializations are deleted first, so the bundle replaces them. A null bundle
        // leaves the class with none. Only the keys are used, and each must parse as an int. A
        // non-numeric key throws NumberFormatException after the deletion has already happened.
        db.deleteSpecializationsBySpec(nClasse);
        if (skills!=null){
            allkeys = skills.keySet().toArray(new String[0]);
            for (String chiave: allkeys){
                db.addClassSpecialization(Integer.parseInt(chiave),nClasse);
            }
        }
    }

    /**
     * Dismisses a progress dialog, retrying shortly after if dismissing fails
     *
     * <p>
     * Chiude il dialog di progresso, riprovando poco dopo se la chiusura fallisce
     *
     * @param d is the progress dialog
     */
    public static void dismissDialog(final Dialog d){
        // Nothing happens for a null dialog or one that is not showing. If dismiss throws, a
        // single retry is posted 200 ms later on a Handler bound to the calling thread's Looper. A
        // failure to create or post that Handler is ignored.
        if (d!=null){
            if (d.isShowing()){
                try {
                    d.dismiss();
                } catch (Exception e){
                    try {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                d.dismiss();
                            }
                        }, 200);
                    } catch (Exception e1) {
                        // Do nothing
                    }
                }
            }
        }
    }

    /**
     * Inflates the view for this asynctaskfragment
     *
     * <p>
     * Costruisce la vista per questo fragment
     *
     * @param inflater is the inflater
     * @param container is the viewgroup
     * @param savedInstanceState is a bundle containing the savedinstancestate, which we aren't using
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment */
        return inflater.inflate(R.layout.async_task_fragment, container, false);
    }

    /**
     * Attaches a new task to this fragment
     *
     * <p>
     * This will take any given task and modify the listener to let it report progress to this fragment
     *
     * @param l is the {@link ProgressReporter} that listens for progress events in background
     * @param t is the {@link AsyncTask} whose progress this fragment tracks with this fragment
     */
    public void attachTask(ProgressReporter l, AsyncTask t){
        // This replaces the current task and reporter without checking for a running one, and it
        // does not execute the task.
        this.task=t;
        this.progressReporter=l;
    }

    /**
     * Task issued at startup to copy the character database from the Assets to device's directory
     * <p>
     * Questo task viene lanciato all'avvio per copiare il database dei personaggi dagli assets
     * alla sua destinazione nella directory del sistema
     *
     * @param c is the context, needed to find a way to the assets to create the database from
     */
    public void startCopyDatabase(Context c){
        // Setting progressReporter lets setProgress, called from outside, publish to this task
        // too.
        if (this.task==null){
            this.task = new CopyDatabaseTask(c);
            this.progressReporter=(CopyDatabaseTask) this.task;
            ((CopyDatabaseTask) this.task).execute();
        }
    }

    /**
     * Task issued at startup to import the app data into the databases
     * <p>
     * Questo task viene lanciato all'avvio per importare i dati della app nei database
     *
     * @param stepNumber is the number of step we're strarting from
     * @param DBPersonaggi is the character database copy
     * @param nextScreen is the screen we will open next time
     */
    public void startImportAppData(int stepNumber, CharacterDatabase DBPersonaggi, String nextScreen){
        if (task==null){
            progressKey=0;
            progressBundle = new Bundle();
            // The thresholds must stay ascending for the lookup in showProgress to pick the right
            // message. The last element becomes lastKey. Each message is shown while the key is
            // below its threshold and at or above the previous one. For example, keys 0 to 49 show
            // the start message and keys 50 to 149 show the classes message.
            int[] chiavi = {50,150,250,350,450,1150,1550,1825,1925,2025,2344,2394,4594,4595};
            lastKey=chiavi[chiavi.length -1];
            progressBundle.putIntArray("chiavi", chiavi);
            // Bundle keys are strings, so each threshold is stored as its decimal text.
            // showProgress looks it up the same way, with chiavi[i]+"".
            progressBundle.putString (chiavi[0] + "", getContext().getString(R.string.progress_DBCONTENT_start));
            progressBundle.putString(chiavi[1]+"", getContext().getString(R.string.progress_DBCONTENT_classes));
            progressBundle.putString(chiavi[2]+"", getContext().getString(R.string.progress_DBCONTENT_skills));
            progressBundle.putString(chiavi[3]+"", getContext().getString(R.string.progress_DBCONTENT_domains));
            progressBundle.putString(chiavi[4]+"", getContext().getString(R.string.progress_DBCONTENT_prestige));
            progressBundle.putString(chiavi[5]+"", getContext().getString(R.string.progress_DBCONTENT_spells));
            progressBundle.putString(chiavi[6]+"", getContext().getString(R.string.progress_DBCONTENT_feats));
            progressBundle.putString(chiavi[7]+"", getContext().getString(R.string.progress_DBCONTENT_powers));
            progressBundle.putString(chiavi[8]+"", getContext().getString(R.string.progress_DBCONTENT_classes_5));
            progressBundle.putString(chiavi[9]+"", getContext().getString(R.string.progress_DBCONTENT_skills_5));
            progressBundle.putString(chiavi[10]+"", getContext().getString(R.string.progress_DBCONTENT_spells_5));
            progressBundle.putString(chiavi[11]+"", getContext().getString(R.string.progress_DBCONTENT_feats_5));
            progressBundle.putString(chiavi[12]+"", getContext().getString(R.string.progress_DBCONTENT_items));
            progressBundle.putString(chiavi[13]+"", getContext().getString(R.string.progress_DBCONTENT_end));
            this.task = new ImportAppDataTask(stepNumber, DBPersonaggi, nextScreen);
            this.progressReporter=(ImportAppDataTask) this.task;
            ((ImportAppDataTask) this.task).execute("");
        }
    }

    /**
     * Task issued at startup to upgrade the settings and the character database to the current version
     * <p>
     * Questo task viene lanciato all'avvio per aggiornare le preferenze e il database dei personaggi
     * alla versione corrente
     *
     * @param verbose is true if we're going to show a progress message in a dialog, false otherwise
     * @param context is the context, needed to find a way to the database
     */
    public void startUpgrade(boolean verbose, Context context){
        if (this.task==null){
            this.task = new UpgradeTask(verbose, context);
            this.progressReporter=(UpgradeTask) this.task;
            ((UpgradeTask) this.task).execute();
        }
    }

    /**
     * Launches an {@link AsyncTask} defined by {@link UpdateCharacterTypeTask} that updates the class data in the
     * character database from a secondary thread.
     *
     * <p>
     * Viene lanciato un AsyncTask definito da UpdateCharacterTypeTask che aggiorna i dati della classe nel database
     *
     * @param c is the classeditorpopup, notified once the data is written
     * @param DBPersonaggi is the character database to work on
     * @param parent is the id of the parent of the class
     * @param id is the id of the class we're editing
     * @param simple is true if only the basic data of the class has to be updated
     * @param nome is the class's new name
     * @param alias is the class alias
     * @param dadi is the class description text
     * @param prep is the check value for preparation requirement
     * @param slot is the check value for spell source
     * @param consumabile is the check value for consumable check
     * @param isColpo is the check value for Colpo Infido check
     * @param isCastabile is the check value for spell-casting item check
     * @param tiro is the roll requirement value for spell-casting item
     * @param skillGroup is the bundle of specializations for the class
     * @param livello is the maximum unlockable level for the element
     */
    public void startUpdateCharacterType(ClassEditorPopup c, CharacterDatabase DBPersonaggi, int parent, int id, boolean simple, String nome, String alias, String dadi, boolean prep, boolean slot, boolean consumabile, boolean isColpo, boolean isCastabile, boolean tiro, Bundle skillGroup, int livello){
        if (this.task==null){
            this.task = new UpdateCharacterTypeTask(c, DBPersonaggi, parent, id, simple, nome, alias, dadi, prep, slot, consumabile, isColpo, isCastabile, tiro, skillGroup, livello);
            this.progressReporter=(UpdateCharacterTypeTask) this.task;
            ((UpdateCharacterTypeTask) this.task).execute("");
        }
    }

    /**
     * Launches an {@link AsyncTask} defined by {@link WriteItemTask} that writes the class data to the character database
     * from a secondary thread, then notifies the {@link ClassEditorPopup} with the id of the new class.
     *
     * <p>
     * Viene lanciato un AsyncTask definito da WriteItemTask che scrive i dati della classe nel database
     *
     * @param c is the classeditorpopup,needed to send back the new data type
     * @param DBPersonaggi is the character database to work on
     * @param id is the id of the character type we're editing
     * @param nome is the name we've chosen for the object
     * @param alias is the alias (specification) we've chosen for the object (defaults to blank)
     * @param dadi is the description text of the object
     * @param prep is the check value for preparation requirement
     * @param slot is the check value for spell source (spell slots by specialization, or memorization in specialized books)
     * @param consumabile is the check value for consumable check
     * @param isColpo is the check value for Colpo Infido check
     * @param isCastabile is the check value for spell-casting item check
     * @param tiro is the roll requirement value for spell-casting item
     * @param specs is the bundle of specializations for the class
     * @param extra is the bundle of skills to which the character type has access
     * @param livello is the maximum unlockable level for the element
     */
    public void startWriteItem(ClassEditorPopup c, CharacterDatabase DBPersonaggi, int id, String nome, String alias, String dadi, boolean prep, boolean slot, boolean consumabile, boolean isColpo, boolean isCastabile, boolean tiro, Bundle specs, Bundle extra, int livello){
        if (this.task==null){
            this.task = new WriteItemTask(c, DBPersonaggi, id, nome, alias, dadi, prep, slot, consumabile, isColpo, isCastabile, tiro, specs, extra, livello);
            this.progressReporter=(WriteItemTask) this.task;
            ((WriteItemTask) this.task).execute("");
        }
    }

    /**
     * Gets whether the {@link AsyncTask} associated to the fragment is idle (completed already) or not
     *
     * <p>
     * Controlla se il task del fragment sia stato completato o no.
     *
     * @return ready indicates whether the {@link AsyncTask} is complete or not
     */
    public boolean isIdle(){
        return idle;
    }

    /**
     * Gets the current progress message
     *
     * <p>
     * Recupera il messaggio corrente di progresso
     *
     */
    public String getProgressMessage(){
        return(progressMessage);
    }

    /**
     * Gets the current progress key from the fragment to be broadcasted to the task it associates with it
     *
     * <p>
     * Recupera la chiave corrente di progresso dal fragment che deve essere trasmessa al task associato
     *
     */
    public int getProgressKey(){
        return(progressKey);
    }

    /**
     * Gets the last progress key of the current task
     *
     * <p>
     * Recupera l'ultima chiave di progresso del task corrente
     *
     */
    public int getLastKey(){
        return(lastKey);
    }

    /**
     * Advances the progress one step
     *
     * <p>
     * Avanza di un passo il progresso
     *
     * @param m is the message which defines the current progress step in the output string
     */
    public void advanceProgress(String m){
        // The key moves up by one and the message is replaced. For example, going from 49 to 50
        // switches the import dialog from the start message to the classes message.
        setProgress(progressKey+1,m);
    }

    /**
     * Sets progress of current task to the value of key
     *
     * <p>
     * Imposta il progresso del task corrente al valore della chiave
     *
     * @param i is the external value of key to be set as the progress value
     */
    public void setProgress(int i){
        // This passes a null message, so any previous message is cleared.
        setProgress(i, null);
    }

    /**
     * Sets progress of current task to the value of key
     *
     * <p>
     * Imposta il progresso del task corrente al valore della chiave
     *
     * @param i is the external value of key to be set as the progress value
     * @param m the message to place in the dialog together with the progress
     */
    public void setProgress(int i, String m){
        // The reporter publishes on every call, so each key or message change redraws the dialog
        // of the running task. With no task attached, only the fields change.
        progressMessage=m;
        progressKey=i;
        if (progressReporter != null){
            progressReporter.onProgress();
        }
    }

    /**
     * Sets the last progress key of the current task
     *
     * <p>
     * Imposta l'ultima chiave di progresso del task corrente
     *
     * @param i is the external value of key to be set as the last key value
     */
    public void setLastKey(int i){
        lastKey=i;
    }

    /**
     * Sets progress message for currently running task
     *
     * <p>
     * Imposta il messaggio di progress del task corrente
     *
     * @param m is the message which defines the current progress in the output string
     */
    public void setProgressMessage(String m){
        // Keeps the current key and only replaces the message.
        setProgress(progressKey, m);
    }

    /**
     * Gets if task is running or not
     *
     * <p>
     * Indica se un task sia in esecuzione o no
     *
     * @return true if a task is attached to this fragment
     */
    public boolean isTaskRunning(){
        return (task != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tasks reach this through getRootFragment, and reset dismisses its dialog only once it is
        // set.
        rootFragment = this;
        /* Get a popuphelper ready to show some progress to users */
        /*Ottiene un popuphelper per mostrare un po' di progresso agli utenti*/
        popupHelper = new ConfirmDialog(null);
        // Both fields are non-null only when this instance already had a running task and a
        // dialog. The stale dialog reference is dropped, and the current key and message are
        // republished so the task shows a fresh dialog.
        if ((progressDialog!=null)&&(this.task!=null)){
            this.progressDialog =null;
            setProgress(progressKey, progressMessage);
        }
    }

    /** Resets progress UI to inactive state as per default
     *
     * <p>
     * Rimette il progresso UI a uno stato inattivo come da default
     *
     */
    public void reset(){
        // This only detaches the task and does not cancel it. A task still running will later
        // dismiss its dialog and fire its own callback from onPostExecute.
        this.task=null;
        this.idle=true;
        this.progressKey=-1;
        this.lastKey=-1;
        this.progressMessage=null;
        if (rootFragment != null){
            dismissDialog(rootFragment.progressDialog);
        }
    }

    /**
     * AsyncTask that imports app data to the database in background and informs Launcher Screen of progress via callback functions.
     *
     * <p>
     * AsyncTask che importa nel database i dati della app in background e informa Launcher Screen del progresso
     *
     */
    private class ImportAppDataTask extends AsyncTask<String, Void, String> implements ProgressListener {
        /** Database the app data is imported from
         * <p>
         * Database da cui si importano i dati della app
         */
        DataImporter spellDb;
        String title;
        String text;
        /** Number of step to restart from on resumed activity
         *<p>
         * Numero del passo da ripartire nel caso di chiusura dell'activity
         */
        int key;
        /** Character database
         * <p>
         * Database dei personaggi
         */
        CharacterDatabase charDb;
        /** Starting activity to which the app relaunches after an update
         * <p>
         * Name of the first class to activate after no update is required
         */
        String nextScreen;

        SharedPreferences prefs = getActivity().getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);

        /**
         * Constructor for the {@link ImportAppDataTask} task
         *
         * <p>
         * Costruttore per il task di importazione dati aggiuntivi nell'app
         *
         * @param contentVersion is the step to start from
         * @param charDb is the database of characters
         * @param nextScreen is the name of the first class to activate after no update is required
         */
        public ImportAppDataTask(int contentVersion, CharacterDatabase charDb, String nextScreen) {
            super();
            key = contentVersion;
            this.charDb=charDb;
            this.nextScreen= nextScreen;
            title=( getContext()).getString(R.string.loading_appdata_title);
            text=( getContext()).getString(R.string.loading_appdata_text);
        }

        @Override
        protected void onPreExecute(){
            idle=false;
            // Called on the UI thread before doInBackground, so the loading dialog appears before
            // any step runs.
            onProgress();
        }

        @Override
        protected void onProgressUpdate(Void...progress){
            showProgress(progress);
        }

        protected void showProgress(Void... progress) {
            String progressString = null;
            // A key of -1 means no tracking, and the dialog then gets a null message. Otherwise
            // the message comes from the first threshold strictly greater than the current key.
            // For example, a key of 200 finds 250, the skills message. A key of 250 finds 350, the
            // domains message.
            if (getProgressKey(AsyncTaskFragment.this)!=-1){
                int[] chiavi = getProgressBundle(AsyncTaskFragment.this).getIntArray("chiavi");
                for (int i=0; i<chiavi.length; i++){
                    if (getProgressKey(AsyncTaskFragment.this)<chiavi[i]){
                        progressString = getProgressBundle(AsyncTaskFragment.this).getString(chiavi[i]+"");
                        // Setting i to the array length ends the loop after the first match,
                        // acting as a break.
                        i=chiavi.length;
                    }
                }
                // No threshold is greater than the final key, so the loop finds nothing at 4595.
                // This fallback then shows the end message. Any key above lastKey still yields
                // null.
                if ((progressString==null)&&(getProgressKey(AsyncTaskFragment.this)==getLastKey(AsyncTaskFragment.this))){
                    progressString = getProgressBundle(AsyncTaskFragment.this).getString(chiavi[chiavi.length-1]+"");
                }
            }
            // The dialog reference is replaced on every update, so onPostExecute dismisses only
            // the latest one.
            progressDialog = getPopupHelper(AsyncTaskFragment.this).updateLoadingDialog(getContext(), title, text,  getProgressKey(AsyncTaskFragment.this), getLastKey(AsyncTaskFragment.this), progressString);
        }

        @Override
        protected String doInBackground(String... params) {
            // When open2 returns null, no step runs and the content version is not written.
            // onPostExecute still reports loading as finished, the same as on success.
            spellDb=DataImporter.open2(getContext());
            if (spellDb==null){
                return (null);
            } else {
                // Steps run from the stored key onward, and the root fragment is passed so the
                // steps can report progress through it.
                spellDb.runStep(key, getRootFragment(AsyncTaskFragment.this), charDb);
                // After the steps finish, the key is forced to lastKey, so the last update shows
                // the end message at full progress.
                setProgressKey(AsyncTaskFragment.this, getLastKey(AsyncTaskFragment.this));
                onProgress();
                spellDb.close();
                /* Stores the version of the imported contents in the character database */
                charDb.renameEntry("VersioneContenuti", "13");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            /* If any progressDialog is still around, dismiss it */
            dismissDialog(progressDialog);
            // idle and task are cleared before the callback, so the callback can start another
            // task. Every start method ignores the call while task is non-null.
            idle=true;
            task=null;
            if (getActivity()!=null) {
                ((LoadApp) getActivity()).startLoad(true, false,true, nextScreen);
            }
        }

        @Override
        public void onProgress() {
            publishProgress();
        }
    }

    /**
     * AsyncTask that copies the character database from the Assets to the working directory in background
     * and informs Launcher Screen of the result
     *
     * <p>
     * AsyncTask che copia il database dei personaggi dagli Assets alla directory di lavoro
     * in background e informa Launcher Screen del risultato
     *
     */
    private class CopyDatabaseTask extends AsyncTask<String, Void, Boolean> implements ProgressListener{
        Context context;
        String title;
        String text;

        public CopyDatabaseTask(Context context) {
            title=( getContext()).getString(R.string.loading_appdata_title);
            text=( getContext()).getString(R.string.loading_appdata_text);
            this.context= context;
        }

        @Override
        protected void onPreExecute(){
            idle=false;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                // Do nothing
            }
            // The call comes from the background thread, and publishProgress moves the dialog onto
            // the UI thread. The 400 ms sleep above delays both the dialog and the copy.
            onProgress();
            // This Boolean is passed as the second argument of startLoad.
            return (CharacterDatabase.getInstance(context).copyDatabaseFromAssets());
        }

        protected void showProgress(Void...progress){
            if (getPopupHelper(AsyncTaskFragment.this)==null){
                setPopupHelper(AsyncTaskFragment.this, new ConfirmDialog(null));
            }
            progressDialog = getPopupHelper(AsyncTaskFragment.this).showLoadingText(getContext(), title, text, null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            /* If any progressDialog is still around, dismiss it */
            dismissDialog(progressDialog);
            idle=true;
            task=null;
            if (getActivity()!=null) {
                ((LoadApp) getActivity()).startLoad(false,result, false, null);
            }
        }

        @Override
        protected void onProgressUpdate(Void...progress){
            showProgress(progress);
        }

        @Override
        public void onProgress() {
            publishProgress();
        }
    }

    /**
     * AsyncTask that upgrades settings and the character database to the current version in background
     * and informs Launcher Screen of the result
     *
     * <p>
     * AsyncTask che aggiorna preferenze e database dei personaggi alla versione corrente
     * in background e informa Launcher Screen del risultato
     *
     */
    private class UpgradeTask extends AsyncTask<String, Void, String> implements ProgressListener{
        SharedPreferences prefs;
        SharedPreferences tipsPrefs;
        CharacterDatabase database;
        String title;
        String text;
        boolean verbose=false;
        Context context;

        /**
         * Builds the task that upgrades all settings and updates all data according to version
         *
         * <p>
         * Costruisce il task che aggiorna tutte le preferenze e dati in base alla versione
         *
         * @param verbose is whether we should show upgrade dialogs or do it indistinctibly
         * @param context is the context of the application, needed to spawn the used objects
         */
        public UpgradeTask(boolean verbose, Context context) {
            prefs = context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
            tipsPrefs = context.getSharedPreferences("Tips_instructions", Context.MODE_PRIVATE);
            this.verbose=verbose;
            title=getString(R.string.loading_updating_title);
            text=getString(R.string.loading_updating_text);
            this.context=context;
        }

        @Override
        protected void onPreExecute(){
            idle=false;
        }

        @Override
        protected String doInBackground(String... params) {
            if (isDebugEnabled(AsyncTaskFragment.this)){
                AppUtils.logDebug("Async task in background");
            }
            try {
                return (performUpgrade());
            } catch (SQLiteException sqle) {
                // Only this message leads to encrypting the file and retrying. Any other SQLite
                // error is logged and reported, and returns null as the result.
                if (!sqle.toString().contains("file is encrypted or is not a database")) {
                    AppUtils.logDebug(sqle.getMessage());
                    AppUtils.reportBug(getContext(), 7, null);
                    return (null);
                }
                /* Encrypt the database */
                try {
                    // The retry runs performUpgrade from the start after encryption. The inner try
                    // catches only IOException, so a second SQLiteException from the retry
                    // propagates out of doInBackground.
                    CharacterDatabase.encryptDatabaseFile(context);
                    return (performUpgrade());
                } catch (IOException e) {
                    AppUtils.reportBug(getContext(), 6, null);
                    AppUtils.logDebug(e.getMessage());
                    return (null);
                }
            }
        }

        private void pauseAndReport() {
            if (isDebugEnabled(AsyncTaskFragment.this)){
                AppUtils.logDebug("Lanciato publish progress");
            }
            // publishProgress only queues the dialog on the UI thread. The 100 ms pause gives the
            // UI thread a chance to show it before the upgrade work continues.
            publishProgress();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        private String performUpgrade() {
            // Short-circuit order matters here. needsEncryptionUpgrade opens the database only
            // when verbose is false. needsVersionUpgrade is read only when both earlier checks are
            // false. The dialog is published only when at least one of them is true.
            if (verbose || needsEncryptionUpgrade(context) || needsVersionUpgrade()) {
                pauseAndReport();
            }
            database = CharacterDatabase.getInstance(context);

            // Refreshes the spell state only on a verbose upgrade.
            if (verbose) {
                database.refreshMagieState();
            }

            /* Run the necessary steps to update settings to latest version */
            runUpgradeSteps();

            /* Returns information on last character */
            return ("" + database.getLastUsedCharacter(prefs));
        }

        private boolean needsEncryptionUpgrade(Context context) {
            /* Check for upgrade needs */
            SQLiteDatabase.loadLibs(context);
            SQLiteDatabase sqldb = CharacterDatabase.openCharacterDatabase(context);
            // needUpgrade is checked against this schema version.
            int dbCurrentVersion = 105;
            // SQLCipher's needUpgrade is true when the stored schema version is below the given
            // value.
            boolean needsEncryption = sqldb.needUpgrade(dbCurrentVersion);
            sqldb.close();
            return needsEncryption;
        }

        private boolean needsVersionUpgrade() {
            // A missing Ver_Prefs reads as 0, so a fresh install counts as needing an upgrade and
            // runs every step.
            return (prefs.getInt("Ver_Prefs", 0) < LoadApp.prefsVersion);
        }

        /**
         * Runs all upgrade steps in sequential order from the version found on device to the current version deployed
         *
         * <p>
         * Esegue tutti i passi di update in ordine sequenziale dalla versione trovata sul device alla versione di updating corrente
         *
         */
        private void runUpgradeSteps() {
            // The cases deliberately have no break, so the stored version runs its own step and
            // every later one. For example, a stored 2 runs upgradeFrom2, upgradeFrom4,
            // upgradeFrom5, upgradeFrom6 and upgradeFrom7. Versions 3 and 4 share upgradeFrom4.
            // Any value above 7 runs no step. A new step goes after upgradeFrom7, and the break
            // must move below it.
            switch (prefs.getInt("Ver_Prefs", 0)) {
                case 0:
                    upgradeFrom0();
                case 1:
                    upgradeFrom1();
                case 2:
                    upgradeFrom2();
                case 3:
                case 4:
                    upgradeFrom4();
                case 5:
                    upgradeFrom5();
                case 6:
                    upgradeFrom6();
                case 7:
                    upgradeFrom7();
                    break;
                default:
                    break;
            }
            // Ver_Prefs is overwritten with LoadApp.prefsVersion whichever case ran, so each step
            // runs at most once per install. apply() writes to disk asynchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("Ver_Prefs", LoadApp.prefsVersion);
            editor.apply();
        }

        /**
         * Upgrade from version 0
         *
         * <p>
         * Aggiorna dalla versione 0
         *
         */
        private void upgradeFrom0() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("promode", false);
            editor.apply();
        }

        /**
         * Upgrade from version 1
         *
         * <p>
         * Aggiorna dalla versione 1
         *
         */
        private void upgradeFrom1() {
            InstructionsFragment.resetTip(tipsPrefs, InventoryActivity.class.getSimpleName(), 3);
            InstructionsFragment.resetTip(tipsPrefs, InventoryActivity.class.getSimpleName(), 4);
            InstructionsFragment.resetTip(tipsPrefs, CreateItemActivity.class.getSimpleName(), 0);
        }

        /**
         * Upgrade from version 2
         *
         * <p>
         * Aggiorna dalla versione 2
         *
         */
        private void upgradeFrom2() {
            InstructionsFragment.resetTip(tipsPrefs, SheetActivity.class.getSimpleName(), 3);
            InstructionsFragment.resetTip(tipsPrefs, SheetActivity.class.getSimpleName(), 4);
        }

        /**
         * Upgrade from version 3 or 4
         *
         * <p>
         * Aggiorna dalla versione 3 o 4
         *
         */
        private void upgradeFrom4() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("default_action_on_data_import_persists", false);
            editor.apply();
        }
        /**
         * Upgrade from version 5
         *
         * <p>
         * Aggiorna dalla versione 5
         *
         */
        private void upgradeFrom5() {
            InstructionsFragment.resetTip(tipsPrefs, SheetActivity.class.getSimpleName(), 4);
        }
        /**
         * Upgrade from version 6
         *
         * <p>
         * Aggiorna dalla versione 6
         *
         */
        private void upgradeFrom6() {
            InstructionsFragment.resetTip(tipsPrefs, SheetActivity.class.getSimpleName(), 7);
        }
        /**
         * Upgrade from version 7. Upgrades are cumulative, so this is the last step
         *
         * <p>
         * Aggiorna dalla versione 7. Gli upgrade sono cumulativi per cui questo e' l'ultimo passo
         *
         */
        private void upgradeFrom7() {
            InstructionsFragment.resetTip(tipsPrefs, SpellsListActivity.class.getSimpleName(), 0);
        }

        @Override
        protected void onProgressUpdate(Void...progress){
            showProgress(progress);
        }

        protected void showProgress(Void... progress) {
            if (getPopupHelper(AsyncTaskFragment.this)==null){
                setPopupHelper(AsyncTaskFragment.this, new ConfirmDialog(null));
            }
            progressDialog = getPopupHelper(AsyncTaskFragment.this).showLoadingText(getContext(), title, text, null);
        }

        @Override
        protected void onPostExecute(String result) {
            /* If any progressDialog is still around, dismiss it */
            dismissDialog(progressDialog);
            idle=true;
            task=null;
            // The finish callback is skipped when getActivity() returns null. The dialog is still dismissed
            // and the state reset.
            if (getActivity()!=null) {
                ((LoadApp) getActivity()).startLoad(true, false,false, result);
            }
        }

        @Override
        public void onProgress() {
            publishProgress();
        }
    }

    /**
     * AsyncTask that writes a new class in background and informs calling class of the result via callback function
     *
     * <p>
     * AsyncTask che scrive una nuova classe in un thread in background e informa la classe chiamante del risultato via una funzione di callback
     *
     */
    private class WriteItemTask extends AsyncTask<String, Void, String> implements ProgressListener{
        /**
         * New name for the character type
         * <p>
         * Nuovo nome per il tipo di personaggio
         */
        String name;
        String alias;
        String description;
        boolean hidden;
        boolean bonus;
        boolean shortRest;
        boolean circolo;
        boolean usable;
        boolean formula;
        /**
         * Specializations of the class, keyed by id
         * <p>
         * Specializzazioni della classe, indicizzate per id
         */
        Bundle bundle;
        /**
         * Id of the class written by the task
         * <p>
         * Id della classe scritta dal task
         */
        int itemId;
        /**
         * Extra skills to add to the item, keyed by id
         *<p>
         * Abilita' extra da aggiungere all'oggetto, indicizzate per id
         */
        Bundle extras;
        int parentId;
        /**
         * Popup to notify once the class is written
         * <p>
         * Popup da avvisare quando la classe e' scritta
         */
        ClassEditorPopup c;
        /**
         * Database on which changes to character type should be written
         * <p>
         * Database sul quale scrivere le modifiche al tipo di personaggio
         */
        CharacterDatabase database;
        /**
         * Maximum available level for the object
         * <p>
         * Massimo livello disponibile per l'oggetto
         */
        int level;
        /**
         * Title of the loading dialog
         * <p>
         * Titolo del dialog temporale di avvisi
         */
        String title;
        /**
         * Text of the loading dialog
         * <p>
         * Testo del dialog temporale di avvisi
         */
        String text;

        /**
         * Constructor for the {@link WriteItemTask}
         *
         * <p>
         * Costruttore per il {@link WriteItemTask}
         *
         * @param classePadre is the class that started the task
         * @param DBPersonaggi is the character database to work on
         * @param id is the id of the object we want to edit
         * @param nome is the object's new name
         * @param alias is the object (specification) alias
         * @param dadi is the object's description text
         * @param prep is if a preparation has to take place
         * @param slot is the whether the spell should take place from specializations (standard spells, spells to be found in books, powers or feats are included in this group)
         * @param consumabile is the object to be consumed
         * @param isColpo is the object is a Colpo
         * @param isCastabile is the object is a spell
         * @param tiro is the item is castable
         * @param specs are the class specialization values
         * @param extra are the extra skills the item gives access to
         * @param livello is the maximum unlockable level for the item
         */
        public WriteItemTask(final ClassEditorPopup classePadre, CharacterDatabase DBPersonaggi, int id, String nome, String alias, String dadi, boolean prep, boolean slot, boolean consumabile, boolean isColpo, boolean isCastabile, boolean tiro, Bundle specs, Bundle extra, int livello) {
            super();
            /* Get the new parameters */
            database=DBPersonaggi;
            name=nome;
            this.alias=alias;
            this.description=dadi;
            // The field names differ from the parameters. hidden holds prep, bonus holds slot,
            // shortRest holds consumabile, circolo holds isColpo, usable holds isCastabile and
            // formula holds tiro.
            hidden=prep;
            bundle=specs;
            extras=extra;
            parentId=id;
            this.c=classePadre;
            this.level=livello;
            this.bonus=slot;
            shortRest=consumabile;
            circolo=isColpo;
            usable=isCastabile;
            formula=tiro;
            title=( getContext()).getString(R.string.writing_data);
            text=( getContext()).getString(R.string.writing_class_text);
        }

        @Override
        protected void onPreExecute(){
            idle=false;
            // The wait dialog is requested on the UI thread before the write starts.
            onProgress();
        }

        @Override
        protected String doInBackground(String... x) {
            /* Save the class */
            try {
                // The write starts one second after the wait dialog is requested in onPreExecute.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Do nothing
            }
            // The id returned for the new class keys both the specializations and the extra skills
            // written below.
            itemId=database.insertCharacterType(name,alias, description, shortRest, circolo, usable, formula, hidden, bonus, true, -1, parentId, level);
            addSpecializationsFor(AsyncTaskFragment.this, database, itemId, bundle);
            // Only the keys of extras are passed as skills, and their values are ignored. A null
            // bundle adds no skills.
            if (extras!=null){
                String[] chiavi = extras.keySet().toArray(new String[0]);
                database.copySpellsFromClasses(itemId, chiavi);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void...progress){
            showProgress(progress);
        }

        protected void showProgress(Void...progress){
            // Each published update requests a new wait dialog, and progressDialog keeps only the
            // latest.
            progressDialog = ConfirmDialog.createLoadingText(getContext(), title, text, null);
        }

        @Override
        protected void onPostExecute(String result) {
            /* If any progressDialog is still around, dismiss it */
            dismissDialog(progressDialog);
            idle=true;
            task=null;
            c.onClassWritten(itemId);
        }

        /**
         * Publishes progress so that the loading dialog is shown
         *
         * <p>
         * Pubblica il progresso in modo da mostrare il dialog di caricamento
         */
        @Override
        public void onProgress() {
            publishProgress();
        }
    }

    /**
     * AsyncTask that updates a class in the database in background and informs calling class of the result via callback function
     *
     * <p>
     * AsyncTask che aggiorna una classe nel database in background e informa la classe chiamante del risultato via una funzione di callback
     *
     */
    private class UpdateCharacterTypeTask extends AsyncTask<String, Void, String> implements ProgressListener{
        /**
         * New name for the character type
         * <p>
         * Nuovo nome per il tipo di personaggio
         */
        String name;
        String label;
        String info;
        /**
         * Whether only the basic data of the class has to be updated
         * <p>
         * Se vadano aggiornati solo i dati di base della classe
         */
        boolean simpleUpdate;
        boolean flag1;
        boolean flag2;
        boolean flag3;
        boolean flag4;
        boolean flag5;
        boolean flag6;
        int level;
        /**
         * Specializations of the class, keyed by id
         * <p>
         * Specializzazioni della classe, indicizzate per id
         */
        Bundle bundle;
        /**
         * Character id that uniquely identifies type of character for the App
         * <p>
         * Id del personaggio che definisce in modo univoco il tipo di personaggio per l'app
         */
        int typeId;
        /**
         * Parent of the character type
         * <p>
         * Genitore del tipo di personaggio
         */
        int parentId;
        /**
         * Popup to notify once the class is updated
         * <p>
         * Popup da avvisare quando la classe e' aggiornata
         */
        ClassEditorPopup listener;
        /**
         * Database on which changes to character type should be written
         * <p>
         * Database sul quale scrivere le modifiche al tipo di personaggio
         */
        CharacterDatabase database;
        /**
         * Title of the loading dialog
         * <p>
         * Titolo del dialog temporale di avvisi
         */
        String title;
        /**
         * Text of the loading dialog
         * <p>
         * Testo del dialog temporale di avvisi
         */
        String text;

        /**
         * Constructor for the {@link UpdateCharacterTypeTask}
         *
         * <p>
         * Costruttore per il {@link UpdateCharacterTypeTask}
         *
         * @param classePadre is the class that started the task
         * @param DBPersonaggi is the character database to work on
         * @param parent is the id of this character's parent
         * @param id is the id of the character type we're editing
         * @param simple is true if only the basic data of the character type has to be updated
         * @param nome is the character type's new name
         * @param alias is the character type (specification) alias
         * @param dadi is the character type's description text
         * @param prep is if a preparation has to take place
         * @param slot is the whether the spell should take place from specializations (standard spells, spells to be found in books, powers or feats are included in this group)
         * @param consumabile is the character type to be consumed
         * @param isColpo is the character type is a Colpo
         * @param isCastabile is the character type is a spell
         * @param tiro is the item is castable
         * @param skillGroup are the class specialization values
         * @param livello is the maximum unlockable level for the character type
         */
        public UpdateCharacterTypeTask(ClassEditorPopup classePadre, CharacterDatabase DBPersonaggi, int parent, int id, boolean simple, String nome, String alias, String dadi, boolean prep, boolean slot, boolean consumabile, boolean isColpo, boolean isCastabile, boolean tiro, Bundle skillGroup, int livello) {
            super();
            /* Get the new parameters */
            database=DBPersonaggi;
            typeId=id;
            name=nome;
            label=alias;
            info=dadi;
            simpleUpdate=simple;
            // The field numbers do not follow the parameter order. For example, flag1 holds slot
            // and flag5 holds prep.
            flag1=slot;
            flag2=consumabile;
            flag3=isColpo;
            flag4=isCastabile;
            flag5=prep;
            flag6=tiro;
            bundle=skillGroup;
            parentId=parent;
            this.listener=classePadre;
            this.level=livello;
            title=( getContext()).getString(R.string.writing_data);
            text=( getContext()).getString(R.string.writing_class_text);
        }

        @Override
        protected void onPreExecute(){
            idle=false;
            onProgress();
        }

        @Override
        protected String doInBackground(String... x) {
            /* Save the class */
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Do nothing
            }
            if (simpleUpdate){
                database.updateTipoPgInfo(typeId,name,label,info,level);
            } else {
                // The flags are passed in the same order as in the addClass call of WriteItemTask:
                // consumabile, isColpo, isCastabile, tiro, prep, slot. Reordering the fields
                // changes which column each value lands in.
                database.updateTipoPgMagie(typeId,name,label,info, flag2, flag3, flag4, flag6, flag5, flag1, level);
            }
            // Specializations are replaced on both the simple and the full update. A null bundle
            // therefore clears them in both cases.
            addSpecializationsFor(AsyncTaskFragment.this, database, typeId, bundle);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void...progress){
            showProgress(progress);
        }

        protected void showProgress(Void...progress){
            progressDialog = ConfirmDialog.createLoadingText(getContext(), title, text, null);
        }

        @Override
        protected void onPostExecute(String result) {
            /* If any progressDialog is still around, dismiss it */
            dismissDialog(progressDialog);
            idle=true;
            task=null;
            listener.onClassUpdated(typeId);
        }

        /**
         * Publishes progress so that the loading dialog is shown
         *
         * <p>
         * Pubblica il progresso in modo da mostrare il dialog di caricamento
         */
        @Override
        public void onProgress() {
            publishProgress();
        }
    }
}
