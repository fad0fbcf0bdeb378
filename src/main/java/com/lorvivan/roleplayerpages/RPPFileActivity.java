/*
 * Takes one incoming file through a permission check, a background analysis and one follow-up
 * action, then closes. On a fresh start, onPostCreate reads the URI and request type from the
 * intent. startAnalysis then hands the URI to a DatabaseImportTask on the retained
 * AsyncTaskFragment, and that task's callback feeds handleAnalysisResult, which chooses restore or
 * import from the detected file type. Request type, file type, analysis result and the warning
 * flag are saved across recreation, so handleRecreate can resume without analysing the file again.
 * The static helpers copy a URI into the cache, open and upgrade the copy as a database, and
 * classify it, deleting the copy when they reject it.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Activity with an empty layout that analyses the file it receives. It then restores the file as a
 * backup, imports it as an export, or copies it into the app folder. The outcome is broadcast
 * through SourcesLoader.notifySlots, and the activity always finishes at the end.
 */
public class RPPFileActivity extends BillingBaseActivity {
    /**
     * Comes from the intent extra or data on a fresh start, or from saved state after recreation,
     * and is written back in onSaveInstanceState.
     */
    private Uri fileUri;
    /**
     * When true, a detected backup is restored only after the user accepts the overwrite dialog;
     * it stays true unless the intent sets warning_se_ripristino_backup to false.
     */
    private boolean showRestoreWarning = true;
    // 0: nessuna richiesta specifica, 3: import, 5: copia in cartella app
    private int requestType = 0;

    // 1: backup, 2: export
    private int fileType = 0;
    // 0: nessun risultato, 1: successo, altro: errore
    private int analysisResult = 0;

    /**
     * Retained fragment that runs the background tasks. Its idle state gates touches and the back
     * key, and its current host activity is the one closed when an import ends.
     */
    private AsyncTaskFragment taskFragment;
    private CharacterDatabase dataManager;
    private SharedPreferences prefs;
    /**
     * Read once in initState from UltimoPgUtilizzato, with -1 when the preference was never
     * stored.
     */
    private int lastUsedPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dark theme has to be set before setContentView, because views take their style when
        // they are inflated.
        applyTheme();

        setContentView(R.layout.empty_activity);

        // Must follow setContentView, because the task fragment is looked up by its id in the
        // inflated layout.
        initState();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is consumed while a task is running, so the screen can't be used in the
        // middle of an analysis or a restore.
        return taskFragment.isIdle() ? super.dispatchTouchEvent(ev) : true;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a task runs, so the activity can't be closed in the middle of an
        // analysis or a restore.
        if (taskFragment.isIdle()) {
            super.onBackPressed();
        }
    }



    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only a fresh start reads the intent and starts the analysis; after recreation the saved
        // values are used instead and the analysis is not started again.
        if (savedInstanceState == null) {
            readIntentExtras();

            startAnalysis();
        }
        else {
            // These keys must match the ones written in onSaveInstanceState; each read falls back
            // to the current field value when its key is missing.
            fileType = savedInstanceState.getInt("tipoFileFornito", fileType);
            requestType = savedInstanceState.getInt("tipoRichiestaFormulata", requestType);
            showRestoreWarning = savedInstanceState.getBoolean("warningRipristinoBackup", showRestoreWarning);
            analysisResult = savedInstanceState.getInt("risultatoAnalisi", analysisResult);

            if (savedInstanceState.getString("uri") != null)
                fileUri = Uri.parse(savedInstanceState.getString("uri"));

                // Runs even when no URI was saved; handleRecreate decides from analysisResult
                // whether anything needs resuming.
                handleRecreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int permissionID, String[] permissions, int[] grantResults) {
        switch (permissionID) {
            // 16 is the request code passed to AppUtils.checkMediaPermission in startAnalysis. A
            // grant restarts the analysis from the beginning, while a denial or an empty result
            // array ends with an error.
            case 16:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startAnalysis();
                } else {
                    finishWithError(getString(R.string.error_permission_files));
                }

                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("tipoFileFornito", fileType);
        outState.putInt("tipoRichiestaFormulata", requestType);
        outState.putInt("risultatoAnalisi", analysisResult);

        outState.putBoolean("warningRipristinoBackup", showRestoreWarning);

        if (fileUri != null)
            outState.putString("uri", fileUri.toString());

        super.onSaveInstanceState(outState);
    }


    /********************************************************************************/
    /* gestione analisi file */

private void startAnalysis() {
    try {
        // A false result stops here, and the analysis resumes from onRequestPermissionsResult with
        // code 16; a thrown exception is handled like a denial.
        if (!AppUtils.checkMediaPermission(this, 16)) return;
    } catch (Exception e) {
        finishWithError(getString(R.string.error_permission_files));
        return;
    }


    // Copy requests (type 5) skip the analysis task entirely and finish synchronously.
    if (requestType == 5)
        copyFileToApp();
    else
        new DatabaseImportTask(taskFragment, (task, fetchResult, activity) -> {
                // The callback receives the activity that hosts the fragment when the task ends,
                // which after a rotation is the new instance; the bundle carries result, tipoFile
                // and resultMsg.
                try {
                    ((RPPFileActivity) activity).handleAnalysisResult(fetchResult.getInt("result"), fetchResult.getInt("tipoFile"),fetchResult.getString("resultMsg"));
                } catch (Exception e) {
                    // Any failure while handling the result, such as a missing bundle key, sends
                    // slot code 13 and closes the host activity.
                    AppUtils.logDebug("catch su RPPFileActivity (AsyncRPPFileAnalysis executed): " + e.getMessage());
                    SourcesLoader.notifySlots(RPPFileActivity.this.getApplicationContext(), 13);
                    closeParentActivity();
                }
            }, ((RPPFileActivity.this)).isImportRequest(), fileUri);
    }

    private void importFile(Uri fileUri) {
        // Hands the chosen destination URI to DirUtils.shareUri; it is reached from the import
        // listener's onFileChosen.
        DirUtils.shareUri(this, fileUri, true);
    }

    private void finishImport(boolean success, boolean overwritten, String msg) {
        // The toast is shown even on failure, but slots are notified only on success: 10 when
        // existing data was overwritten and 11 otherwise.
        AppUtils.showToast(getApplicationContext(), msg);

        if (success) {
            AchievementsEngine.unlockAfterDelay(getApplicationContext(), R.string.achievement_id_import, 3000);

            // Uses the fragment's current host rather than this instance, which may have been
            // replaced by a recreation since the import began.
            Context importOwnerContext = taskFragment.getActivity().getApplicationContext();

            if (overwritten)
                SourcesLoader.notifySlots(importOwnerContext, 10);
            else
                SourcesLoader.notifySlots(importOwnerContext, 11);
        }

        // Closes whichever activity hosts the fragment now, after a success and after a failure
        // alike.
        closeParentActivity();
    }

    private void finishRestore(boolean success, String msg) {
        AppUtils.showToast(getApplicationContext(), msg);

        // Unlike finishImport, a failed restore also notifies slots, with 13; success sends 10,
        // the same code as an overwriting import.
        if (success) {
            AchievementsEngine.unlockAfterDelay(getApplicationContext(), R.string.achievement_id_restore, 3000);

            SourcesLoader.notifySlots(getApplicationContext(), 10);
        }
        else
            SourcesLoader.notifySlots(getApplicationContext(), 13);

        finish();
    }

    /********************************************************************************/

    private void initState() {
        // The fragment is declared in empty_activity; retaining it keeps the running task and its
        // callback across configuration changes.
        taskFragment = (AsyncTaskFragment) getSupportFragmentManager().findFragmentById(R.id.async);
        taskFragment.setRetainInstance(true);

        dataManager = CharacterDatabase.getInstance(getApplicationContext());

        prefs = getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
        lastUsedPage = prefs.getInt("UltimoPgUtilizzato", -1);
    }

    private void applyTheme() {
        if (AppUtils.applyDarkTheme(this))
            setTheme(R.style.MioTemaRPPFiles_Scuro);
    }

    private void readIntentExtras() {
        if (getIntent() != null) {
            // Missing extras give request type 0, under which any detected file type is accepted,
            // and leave the restore warning on.
            requestType = getIntent().getIntExtra("tipo_manuale_activity", 0);
            showRestoreWarning = getIntent().getBooleanExtra("warning_se_ripristino_backup", true);

            String detectableUri = getIntent().getStringExtra("uri_manuale_file");

            // An explicit URI string extra takes precedence over the intent's data URI.
            if (detectableUri != null)
                fileUri = Uri.parse(detectableUri);
            else
                fileUri = getIntent().getData();
        }
    }

    /**
     * Example: request 3 with file type 2 passes through the third clause, while request 3 with
     * file type 1 fails and ends with error_file_dbtype.
     */
    private boolean isTypeValid() {
        return requestType == 0 || requestType == fileType
                // una richiesta di import accetta anche un file export
                || (requestType == 3 && fileType == 2);
    }

    /**
     * An exception from a missing host activity is logged and swallowed, so callers can close
     * without checking the fragment's state first.
     */
    private void closeParentActivity() {
        try {
            taskFragment.getActivity().finish();
        } catch (Exception exFinish) {
            AppUtils.logDebug("ImportExportEngine, catch null su terminaActivity");
        }
    }

    /**
     * Sends slot code 13 before showing the long toast, then finishes this instance, not the
     * fragment's host.
     */
    private void finishWithError(String msg) {
        SourcesLoader.notifySlots(getApplicationContext(), 13);
        AppUtils.notifyToast(getApplicationContext(), msg, Toast.LENGTH_LONG, false);

        finish();
    }

    /**
     * overwrite comes from isImportRequest, so only an explicit import request (type 3) passes
     * true to startExport.
     */
    private void startImportFlow(boolean overwrite) {
        ShareExporter engine = new ShareExporter(getApplicationContext(), new ShareExporter.ImportListener() {
            @Override
            public boolean canHandle(Activity triggerActivity) {
                // The import goes ahead only when the triggering activity reports the full
                // purchase.
                return ((RPPFileActivity)triggerActivity).hasFullPurchase();
            }

            @Override
            public void onReady(Activity triggerActivity) {
                ((RPPFileActivity)triggerActivity).initFragment();
            }

            @Override
            public void onImportFinished(byte result, String msg) {
                // Result 7 is handled as a success without overwriting and 8 as a success with
                // overwriting; any other byte is reported as a failure together with msg.
                switch (result) {
                    case 7:
                        finishImport(true, false, msg);
                        break;
                    case 8:
                        finishImport(true, true, msg);
                        break;
                    default:
                        finishImport(false, false, msg);
                        break;
                }
            }

            @Override
            public void onFileChosen(Uri destinationUri, ImportStyles importStyles) {
                // When styles are supplied, their dialog shows the backup notice before the file
                // is shared; without styles the share happens on its own.
                if (importStyles != null) {
                    AppUtils.showDialogMessage(importStyles.getDialog(), getString(R.string.settings_data_backup_notif), true);
                }

                importFile(destinationUri);
            }

            @Override
            public void onDismissed() {
                // Dismissing the flow closes the host activity without any slot notification.
                closeParentActivity();
            }
        });

        engine.startExport(this, taskFragment, fileUri, true, overwrite);
    }

    private boolean isImportRequest() {
        return requestType == 3;
    }

    private void handleAnalysisResult(int risultatoAnalisi, int tipoFileFornito, String resultMsg)
    {
        //salvo tipo file, risultato, e identifico la destinazione se import
        analysisResult = risultatoAnalisi;
        fileType = tipoFileFornito;

        // Result 0 leaves the activity waiting. Result 1 means the file parsed, so its type is
        // checked against the request. Any other value is an error whose message came from the
        // task.
        switch (risultatoAnalisi) {
            case 0:
                break;
            case 1: {
                if (!isTypeValid()){
                    finishWithError(getString(R.string.error_file_dbtype));
                } else {
                    // Only backups (1) and exports (2) lead to an action here.
                    switch (fileType) {
                        case 1:
                            restoreBackup(showRestoreWarning);

                            break;
                        case 2:
                            startImportFlow(isImportRequest());

                            break;
                    }
                }

                break;
            }
            default:
                finishWithError(resultMsg);

                break;
        }
    }

    /**
     * copia file in cartella applicazione
     *
     */
    private void copyFileToApp()
    {
        // Uses the URI's path rather than a content stream; a return value of 1 counts as success,
        // and anything else shows error_copy_file.
        final int resCopy = DirUtils.copyToStorage(this, fileUri.getPath(), (byte) 1);

        AppUtils.showToast(this, getString((resCopy == 1 ? R.string.copy_success_folder_app : R.string.error_copy_file)));

        finish();
    }

    private void restoreBackup(final boolean confirm) {
        // With confirm true, only the dialog is shown; the restore itself runs when the positive
        // button calls back in with confirm false.
        if (confirm) {
            final Activity activity = (Activity)(this);
            ConfirmDialog.showConfirmDialog(new ConfirmDialog.DialogListener() {
                @Override
                public boolean onDialogResult(int confirmID, int interactionID, Bundle resultData, Dialog hostDialog) {
                    // The dismiss listener is cleared first so that closing the dialog doesn't
                    // finish the activity while the restore task starts.
                    hostDialog.setOnDismissListener(null);

                    restoreBackup(false);

                    return true;
                }
            }, this, getString(R.string.settings_restore_confirm_title), getString(R.string.settings_restore_confirm_text), getString(R.string.overwrite), R.style.Tasto_rosso_pieno).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        } else {
            // The bundle keys result and resultMsg carry the outcome, and the cast reaches the
            // instance that hosts the fragment when the task ends.
            new RestoreBackupTask(taskFragment, (task, fetchResult, activity) -> {
                boolean risultato = fetchResult.getBoolean("result");
                String messaggio = fetchResult.getString("resultMsg");

                ((RPPFileActivity) activity).finishRestore(risultato, messaggio);
            }, fileUri);
        }
    }

    /**
     * Opens the file as a database, rejects versions above 105 and, when upgrade is true, upgrades
     * older ones to 105. Any failure closes the database, deletes the file and throws. For
     * example, a version-106 file throws with error_app_needs_update_text, while an open failure
     * throws with error_file_rpp_open_update.
     */
    public static SQLiteDatabase openDatabaseForUpdate(Context context, File file, boolean upgrade) throws Exception {
        SQLiteDatabase importDb = null;

        String msgUpdateError = context.getString(R.string.error_file_rpp_open_update);

        try {
            importDb = CharacterDatabase.openDatabaseAt(file.getAbsolutePath());
            final int oldDbVersion = importDb.getVersion();

            if (oldDbVersion > 105) {
                closeAndDelete(importDb, file);

                msgUpdateError = context.getString(R.string.error_app_needs_update_text);

                throw new Exception(msgUpdateError);
            }

            //upgrade import db
            if (upgrade && importDb.needUpgrade(105))
                CharacterDatabase.upgradeDatabase(context, importDb, oldDbVersion, 105, true);

            // On success the database is returned still open, and the caller has to close it.
            return importDb;
        } catch (Exception ex) {
            AppUtils.logDebug("analizzaFileAperturaAggiornamentoDB: " + ex.getMessage());

            closeAndDelete(importDb, file);
        }

        throw new Exception(msgUpdateError);
    }


    /********************************************************************************/
    /* metodi statici relativi all'analisi file */

    //fornito uri copia il file nella cache per maneggiarlo
    public static File copyUriToCache(Context context, Uri fileUri) throws Exception {
        // A null URI fails with the prompt to pick a file through a file manager.
        if (fileUri == null) {
            AppUtils.logDebug("analizzaFileCopiaNellaCache uri null");

            throw new Exception(context.getString(R.string.settings_pick_filemanager));
        }

        File cachedFileCopy = null;

        // A failure to open the stream or to save it into the cache becomes error_opening_file.
        try {
            //leggo il file nella cache
            cachedFileCopy = DirUtils.saveToCache(context, context.getContentResolver().openInputStream(fileUri), null);
        } catch (Exception ex) {
            AppUtils.logDebug("analizzaFileCopiaNellaCache: " + ex.getMessage());

            closeAndDelete(null, null);

            throw new Exception(context.getString(R.string.error_opening_file));
        }

        // A null result from saveToCache is treated the same way as an exception.
        if (cachedFileCopy == null) {
            AppUtils.logDebug("analizzaFileCopiaNellaCache temp null");

            closeAndDelete(null, cachedFileCopy);
            throw new Exception(context.getString(R.string.error_opening_file));
        }

        return cachedFileCopy;
    }

    //file nella cache -> finisci di analizzare il file per decodificarne il contenuto
    public static int checkFileType(Context context, SQLiteDatabase importDb, int requestType, File tempFile) throws Exception {
        // The type defaults to backup (1), and a readable TipoExport setting makes it an export
        // (2). A backup needs the Personaggi table and, when a Settings table exists, a
        // VersioneContenuti other than "0".
        String infoExport = null;

        int tipoRilevato = 1;
        boolean okParamExport = true;

        try {
            //leggo impostazione per controlli export
            infoExport = CharacterDatabase.getLocalSetting(importDb, "TipoExport");
        } catch (Exception excSettings) {
            AppUtils.logDebug(excSettings.getMessage());
            okParamExport = false;
        }

        // Example: with no TipoExport, Personaggi present and no Settings table, the type stays 1;
        // with Settings present and VersioneContenuti set to "0", the file is rejected as invalid.
        if (!okParamExport || infoExport == null) {
            //verifico se è un backup sfruttando alcune tabelle
            if (!CharacterDatabase.tableExists(importDb, "Personaggi") || (CharacterDatabase.tableExists(importDb, "Settings") && CharacterDatabase.getLocalSetting(importDb, "VersioneContenuti").equals("0"))) {
                AppUtils.logDebug("file nè backup nè export??");

                closeAndDelete(importDb, tempFile);
                throw new Exception(context.getString(R.string.error_file_rpp_invalid));
            }
        } else {
            tipoRilevato = 2;
        }

        // A nonzero request must equal the detected type exactly. For example, request 1 with an
        // export file closes and deletes the copy and throws error_file_dbtype.
        if (requestType != 0 && requestType != tipoRilevato) {
            AppUtils.logDebug("richiesta operazione " + requestType + " con tipo file " + tipoRilevato);

            closeAndDelete(importDb, tempFile);

            throw new Exception(context.getString(R.string.error_file_dbtype));
        }

        return tipoRilevato;
    }

    /**
     * Accepts a null database; the file is passed straight to DirUtils.deleteRecursive.
     */
    public static void closeAndDelete(SQLiteDatabase databaseName, File fileName) {
        if (databaseName != null && databaseName.isOpen())
            databaseName.close();

        DirUtils.deleteRecursive(fileName);
    }


    private void handleRecreate() {
        // 0 means no analysis result was saved before recreation, so there is nothing to resume.
        if (analysisResult == 0) return;

        if (analysisResult == 2) {
            AppUtils.logDebug("rilancio rotazione con result fail???");

            finish();
        }

        // A backup was detected but no restore task is running, so the restore step starts again,
        // with the confirmation dialog when showRestoreWarning is still true.
        if (fileType == 1 && !taskFragment.isTaskRunning())
            restoreBackup(showRestoreWarning);
    }

}
