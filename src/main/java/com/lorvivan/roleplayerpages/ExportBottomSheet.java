/*
 * Runs an export through a ShareTaskRunner in a bottom sheet, then acts on the produced file
 * according to the option the user picked. Each public show method feeds configure. configure
 * stores the export inputs, shows either the sheet or, in loading mode, a loading dialog, and
 * builds the runner, which reports back through onTaskComplete. The pick is kept in choice and the
 * finished export in filePath, and runChoice acts only once both are set, so the pick and the
 * export may finish in either order. toggleSheet slides the edit panel in and out, and saving it
 * cancels the current runner and starts a new one with the typed names.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements ExportListener so the ShareTaskRunner built in createRunner can deliver its outcome
 * to onTaskComplete.
 */
public class ExportBottomSheet extends BottomSheetDialogFragment implements ExportListener {

    private TextView statusText;

    private View progressIcon, layoutRow;
    private View optionPlain;
    private View optionInfoOne;
    private View optionInfoTwo;
    private View optionAlternate;
    private View closeButton;
    private View panel;
    private View background;
    private View saveButton;

    private View backButton;
    private EditText fileNameInput;
    private EditText packageTitleInput;
    private EditText packageDescriptionInput;

    /**
     * Supplies context, strings and activity launches in loading mode, when this sheet itself is
     * never shown, and is handed to every runner.
     */
    private AsyncTaskFragment taskFragment;

    /**
     * Export job in flight; replaced by createRunner and cancelled by releaseRunner, which skips
     * it while still null.
     */
    private ShareTaskRunner taskRunner = null;

    private ArrayList exportTypes;
    /**
     * Export inputs given to the runner at construction; collectAndExport overwrites fileName,
     * packageTitle and packageDescription from the panel's fields.
     */
    private String clauseInManuals, fileName, packageTitle, packageDescription, convertIdsFromTable, convertIdsToTable;
    private ArrayList selectedRowIds;

    /**
     * Null until a runner reports success, and reset to null whenever a new export is started from
     * the panel.
     */
    private String filePath = null;
    /**
     * 0 means nothing picked yet; runChoice maps 1 to sharing, 2 to the file viewer, 4 to a party
     * member toast and 5 to opening the file as a manual.
     */
    private int choice = 0;
    /**
     * Extras for the picked action; only case 4 of runChoice reads from it.
     */
    private Bundle choiceArgs = null;

    /**
     * Forwarded to the runner unchanged; showSingleType always passes true.
     */
    private boolean allowBack = true;
    /**
     * When true, saving the panel with any non-blank field unlocks the export achievement.
     */
    private boolean showExportHint = false;
    /**
     * Set by showLoading: no sheet is shown and a loading dialog is used instead, so the progress
     * and option-row helpers return early because the sheet's views are never bound.
     */
    private boolean loadingMode = false;

    /**
     * Created only in loading mode; refreshLoading dismisses it in place of the sheet.
     */
    private Dialog loadingDialog;

    /**
     * Builds the URI with DirUtils.getUriForFile and goes through taskFragment for context and
     * startActivity, because in loading mode this fragment is never shown; an error toast replaces
     * the launch when no URI can be made.
     */
    private void openManualFile(AsyncTaskFragment taskFragment) {
        File fileDaAprire = new File(filePath);

        Uri uri = DirUtils.getUriForFile(taskFragment.getContext(), fileDaAprire);

        if (uri != null) {
            Intent intent = new Intent(taskFragment.getContext(), RPPFileActivity.class);
            intent.putExtra("tipo_manuale_activity", 3);
            intent.putExtra("uri_manuale_file", uri.toString());
            taskFragment.startActivity(intent);
        } else {
            Utils.showToast(taskFragment.getContext(), taskFragment.getString(R.string.error_cache_file));
        }
    }

    /**
     * Options 1 and 2 record a choice that runs once the export has a file, and the two info views
     * swallow taps. The close button toggles the edit panel by its current visibility, while back
     * always hides it, as does save after starting a new export.
     */
    private void bindClicks() {
        optionPlain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChoice(1, new Bundle());
            }
        });

        optionAlternate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChoice(2, new Bundle());
            }
        });

        optionInfoOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No action
            }
        });

        optionInfoTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No action
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSheet(false);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectAndExport();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSheet(true);
            }
        });

    }

    /**
     * Zero or less hides the keyboard at once; a positive delay posts the call on a Handler bound
     * to the calling thread's looper.
     */
    private void hidePanelDelayed(int milliseconds) {
        if (milliseconds <= 0) {
            KeyboardLayoutListener.hideKeyboard(getContext(), layoutRow);
        } else {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardLayoutListener.hideKeyboard(getContext(), layoutRow);
                }
            }, milliseconds);
        }
    }

    /**
     * On success it stores the path and runs any pending choice, which also dismisses for choices
     * 1, 2 and 5; on failure it shows the runner's message, logs its detail and dismisses.
     */
    private void handleTaskResult(AsyncTask task, Bundle bundle, Activity parentActivity) {
        // Drops results once the sheet is gone, for example when the user dismissed it mid-export;
        // in loading mode there is no sheet, so results always pass this check.
        if (!loadingMode && !isSheetShowing())
            return;

        if (ShareTaskRunner.getResult(bundle)) {
            filePath = ShareTaskRunner.getPath(bundle);
            hideProgress();
            runChoice();
        } else {
            String message = ShareTaskRunner.getMsg(bundle);
            Utils.showSnackbarShort(parentActivity, message, true);
            String errore = ShareTaskRunner.getLog(bundle);
            Utils.logDebug(errore);
            refreshLoading();
        }
    }

    private void shareFile() {
        File fileDaCondividere = new File(filePath);
        DirUtils.shareFile(this, fileDaCondividere, false);
    }

    /**
     * Unlike openManualFile it builds a plain file URI and launches from this fragment's own
     * context, so the sheet must be attached.
     */
    private void openFileViewer() {
        Intent intent = new Intent(getContext(), RPPFileActivity.class);
        intent.putExtra("tipo_manuale_activity", 5);
        intent.putExtra("uri_manuale_file", Uri.fromFile(new File(filePath)).toString());
        // Start the specified activity
        getContext().startActivity(intent);
    }

    /**
     * Stores the inputs, shows the sheet under its simple class name or, in loading mode, builds
     * the loading dialog, then builds the runner from the stored inputs.
     */
    private ExportBottomSheet configure(FragmentManager fm, AsyncTaskFragment taskFragment, boolean showExportHint,
                                        boolean allowBack, ArrayList exportTypes, ArrayList rowIds,
                                        String fileName, String clauseInManuals,
                                        String tabellaOrigine, String tabellaDestinazione) {
        this.allowBack = allowBack;
        // Keeps this instance across configuration changes, so fields such as taskRunner, choice
        // and filePath survive with it.
        setRetainInstance(true);
        this.taskFragment = taskFragment;
        this.showExportHint = showExportHint;
        this.convertIdsFromTable = tabellaOrigine;
        this.convertIdsToTable = tabellaDestinazione;
        this.clauseInManuals = clauseInManuals;
        this.exportTypes = exportTypes;
        this.fileName = fileName;
        this.selectedRowIds = rowIds;

        if (!loadingMode) {
            show(fm, getClass().getSimpleName());
        } else {
            loadingDialog = ConfirmDialog.createLoadingText(taskFragment.getContext(),
                    taskFragment.getString(R.string.loading_library_title),
                    taskFragment.getString(R.string.loading_library_text),
                    null);
        }

        // Must follow the assignments above, since the runner receives these fields as constructor
        // arguments.
        createRunner();

        return this;
    }

    /**
     * Closes whichever UI is in use, the loading dialog in loading mode and the sheet otherwise,
     * each only while it is showing.
     */
    private void refreshLoading() {
        if (loadingMode && isLoadingShowing())
            loadingDialog.dismiss();
        else if (!loadingMode && isSheetShowing())
            dismiss();
    }

    /**
     * State 3 is BottomSheetBehavior's expanded state, so the sheet opens fully to show the edit
     * panel.
     */
    private void expandSheet() {
        ((BottomSheetDialog) getDialog()).getBehavior().setState(3);
    }

    /**
     * The panel's tag doubles as a lock set by setAnimatingTag, so toggles during an animation are
     * filtered in toggleSheet.
     */
    private boolean isAnimating() {
        return panel.getTag() != null && panel.getTag().equals("animating");
    }

    private boolean isSheetShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Values are taken at construction, so after the panel edits them a new runner is needed;
     * collectAndExport rebuilds it.
     */
    private void createRunner() {
        taskRunner = new ShareTaskRunner(taskFragment, this, loadingMode, allowBack, exportTypes, selectedRowIds, fileName, packageTitle, packageDescription, clauseInManuals, convertIdsFromTable, convertIdsToTable);
    }

    /**
     * Loading mode never inflates the sheet's views, so these fields would be null there; hence
     * the early returns here and in the next two helpers.
     */
    private void showProgress() {
        if (loadingMode)
            return;

        progressIcon.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.share_compressing_data));
        Utils.animateView(getContext(), progressIcon, R.anim.rotation_infinite);
    }

    private void hideProgress() {
        if (loadingMode)
            return;

        progressIcon.clearAnimation();
        progressIcon.setVisibility(View.INVISIBLE);
        statusText.setText(getString(R.string.share_choose));
    }

    private void hideLayoutRow() {
        if (loadingMode)
            return;

        layoutRow.setVisibility(View.GONE);
    }

    /**
     * loadingMode is set first so the following onChoice skips the unbound option row. Choice 5
     * then waits until the runner supplies a file, and handleTaskResult opens it as a manual.
     */
    public ExportBottomSheet showLoading(FragmentManager fm, AsyncTaskFragment taskFragment, boolean showExportHint,
                                         boolean allowBack, String rowIds) {
        loadingMode = true;
        onChoice(5, new Bundle());
        return showWithText(fm, taskFragment, showExportHint, allowBack, rowIds);
    }

    /**
     * Wraps the single type in a new list and passes explicit row ids and tables, with no WHERE
     * clause and back always allowed.
     */
    public ExportBottomSheet showSingleType(FragmentManager fm, AsyncTaskFragment taskFragment, boolean showExportHint,
                                            String exportType, ArrayList rowIds,
                                            String fileName, String originTable, String destinationTable) {
        ArrayList exportTypes = new ArrayList();
        exportTypes.add(exportType);
        return configure(fm, taskFragment, showExportHint, true, exportTypes, rowIds,
                fileName, null, originTable, destinationTable);
    }

    /**
     * Uses every key in ShareExporter.selectionKeys, filtered by the given WHERE clause, with no
     * row id list.
     */
    public ExportBottomSheet showFor(FragmentManager fm, AsyncTaskFragment taskFragment, boolean showExportHint, boolean allowBack,
                                     String clausolaWHERE) {
        ArrayList exportTypes = ShareExporter.selectionKeys;
        return configure(fm, taskFragment, showExportHint, allowBack, exportTypes, null,
                null, clausolaWHERE, null, null);
    }

    /**
     * Same as showFor, except that RolePlayerActivity.buildInClause builds the clause from rowIds.
     */
    public ExportBottomSheet showWithText(FragmentManager fm, AsyncTaskFragment taskFragment, boolean showExportHint,
                                          boolean allowBack, String rowIds) {
        String clausolaWHERE = RolePlayerActivity.buildInClause(rowIds, false);
        ArrayList exportTypes = ShareExporter.selectionKeys;

        return configure(fm, taskFragment, showExportHint, allowBack, exportTypes, null,
                null, clausolaWHERE, null, null);
    }

    /**
     * Null becomes empty text so the panel never keeps input from an earlier display.
     */
    private void fillFields() {
        if (fileName != null) {
            fileNameInput.setText(fileName);
        } else {
            fileNameInput.setText("");
        }
        if (packageTitle != null) {
            packageTitleInput.setText(packageTitle);
        } else {
            packageTitleInput.setText("");
        }
        if (packageDescription != null) {
            packageDescriptionInput.setText(packageDescription);
        } else {
            packageDescriptionInput.setText("");
        }
    }

    /**
     * Acts only when both a file and a choice exist, so it is called from both sides: after a pick
     * via onChoice and after a result via handleTaskResult or onCreateView.
     */
    private void runChoice() {
        if (filePath == null || choice == 0)
            return;

        switch (choice) {
            case 5:
                openManualFile((taskFragment));
                break;
            case 2:
                openFileViewer();
                break;
            case 1:
                shareFile();
                break;
            case 4:
                // Only toasts the party_member_id from choiceArgs and returns before
                // refreshLoading, so the sheet stays open.
                Utils.showToast(getContext(), "Condividi con party member: " + choiceArgs.getInt("party_member_id"));
                return;
            default:
                return;
        }

        // Reached only for choices 1, 2 and 5; closes the sheet or loading dialog once the file
        // has been handed on.
        refreshLoading();
    }

    /**
     * The keys here must match those written in onSaveInstanceState. The runner is rebuilt only when no file was
     * produced yet, and the option row stays hidden once a choice was made.
     */
    private void restoreState(Bundle savedInstanceState) {
        this.filePath = savedInstanceState.getString("path");
        this.choice = savedInstanceState.getInt("scelta");
        this.convertIdsFromTable = savedInstanceState.getString("convert_ids_from_table");
        this.convertIdsToTable = savedInstanceState.getString("convert_ids_to_table");
        this.clauseInManuals = savedInstanceState.getString("clausolaINmanuali");
        this.exportTypes = savedInstanceState.getStringArrayList("tipi_export");
        this.selectedRowIds = savedInstanceState.getIntegerArrayList("id_righe_selezionate");
        this.fileName = savedInstanceState.getString("nomeFileProposto");
        packageTitle = savedInstanceState.getString("packageTitle");
        packageDescription = savedInstanceState.getString("packageInfos");

        if (this.filePath == null)
            createRunner();

        if (this.choice != 0)
            hideLayoutRow();
    }

    /**
     * Called from onViewCreated, when the dialog already exists; the dimension sets how much of
     * the collapsed sheet shows.
     */
    private void applyPeekHeight() {
        int peek_height = getContext()
                .getResources()
                .getDimensionPixelSize(R.dimen.mie_dim_alt_peek_popup_share);
        ((BottomSheetDialog) getDialog()).getBehavior().setPeekHeight(peek_height);
    }

    /**
     * Clears fitsSystemWindows on the view and up to ten ancestors. The walk stops early when a
     * parent is not a View or is null, because the cast or the call then throws and the catch
     * breaks out.
     */
    private void fixWindowInsets(View view) {
        view.setFitsSystemWindows(false);
        int antenato = 0;
        View parent;
        boolean worked = false;

        do {
            try {
                parent = (View) view.getParent();
            } catch (Exception ex) {
                break;
            }

            try {
                parent.setFitsSystemWindows(false);
            } catch (Exception ex) {
                break;
            }

            worked = (parent == null);
            antenato++;
            view = parent;
        } while (!worked && antenato < 10);

        // From Lollipop on, the window ends with translucent status and navigation set and system
        // bar background drawing cleared; translucent status is cleared and then added again.
        if (Utils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Records the pick, hides the option row and runs the pick at once if the export has already
     * produced a file.
     */
    private void onChoice(int choice, Bundle choiceArgs) {
        this.choice = choice;
        this.choiceArgs = choiceArgs;

        hideLayoutRow();
        runChoice();
    }

    /**
     * Setting the tag is immediate; clearing can be deferred by delayMs, so isAnimating keeps
     * blocking toggles for that long.
     */
    private void setAnimatingTag(boolean animating, int delayMs) {
        if (animating) {
            panel.setTag("animating");
        } else {
            if (delayMs == 0) {
                panel.setTag(null);
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // SOLO adesso rilascio l' animating tag
                        panel.setTag(null);
                    }
                }, delayMs);
            }
        }
    }

    /**
     * Starts a fresh export from the panel. The old path is cleared so no pending choice acts on
     * the previous file, then the old runner is cancelled and a new one is built with the typed
     * names.
     */
    private void collectAndExport() {
        filePath = null;
        fileName = fileNameInput.getText().toString();
        packageTitle = packageTitleInput.getText().toString();
        packageDescription = packageDescriptionInput.getText().toString();

        // One field is enough: a filled file name with empty title and description still unlocks,
        // provided showExportHint is set.
        boolean confirmAchievement = Utils.hasNonBlankText(fileName) || Utils.hasNonBlankText(packageTitle) ||
                Utils.hasNonBlankText(packageDescription);

        if (confirmAchievement && showExportHint) {
            AchievementsEngine.unlockWithDefaultDelay(getContext(), R.string.achievement_id_export);
        }

        showProgress();
        releaseRunner();
        createRunner();
        toggleSheet(true);
    }

    private void releaseRunner() {
        if (taskRunner != null)
            taskRunner.cancelExport();
    }

    /**
     * true forces hiding; false hides a visible panel and shows a hidden one.
     */
    private void toggleSheet(boolean animateshow) {
        // During an animation, a hide request still hides the panel at once without animating,
        // while a show request is dropped.
        if (isAnimating()) {
            if (animateshow)
                panel.setVisibility(View.GONE);
            return;
        }

        setAnimatingTag(true, 0);
        boolean visible;
        int activityTransitionAnimation;

        if (animateshow || panel.getVisibility() == View.VISIBLE) {
            visible = false;
            activityTransitionAnimation = R.anim.exit_disappear_to_bottom_half;
        } else {
            visible = true;
            activityTransitionAnimation = R.anim.enter_appear_from_bottom_half;
        }

        if (visible) {
            panel.setVisibility(View.VISIBLE);
            // The value animateView returns is reused as the delay in milliseconds before the lock
            // is released.
            activityTransitionAnimation = Utils.animateView(getContext(), panel, activityTransitionAnimation);
            setAnimatingTag(false, activityTransitionAnimation);
            fillFields();
            expandSheet();
        } else {
            activityTransitionAnimation = Utils.animateView(getContext(), panel, activityTransitionAnimation);
            // Attendo la fine della animation
            Handler handler = new Handler();
            // Visibility, lock and keyboard change only after the returned delay, so the exit
            // animation plays on a still-visible panel.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    panel.setVisibility(View.GONE);
                    setAnimatingTag(false, 0);
                    hidePanelDelayed(0);
                }
            }, activityTransitionAnimation);
        }
    }

    /**
     * Edit-panel controls are looked up inside panel rather than in the whole view.
     */
    private void bindViews(View view) {
        statusText = view.findViewById(R.id.txt2);
        progressIcon = view.findViewById(R.id.img1);
        layoutRow = view.findViewById(R.id.lay_1);
        optionPlain = view.findViewById(R.id.view1);
        optionInfoOne = view.findViewById(R.id.view2);
        optionInfoTwo = view.findViewById(R.id.view3);
        optionAlternate = view.findViewById(R.id.view6);
        closeButton = view.findViewById(R.id.view4);
        panel = view.findViewById(R.id.view5);
        saveButton = panel.findViewById(R.id.imgSave);
        backButton = panel.findViewById(R.id.imgBack);
        background = panel.findViewById(R.id.bg_1);
        fileNameInput = panel.findViewById(R.id.etFileName);
        packageTitleInput = panel.findViewById(R.id.etPackageName);
        packageDescriptionInput = panel.findViewById(R.id.etPackageDescript);
    }

    /**
     * Style 0 is DialogFragment.STYLE_NORMAL, so only the custom theme changes the look.
     */
    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setStyle(0,
                R.style.MioDialogBottomSheet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_share,
                                     container);

        bindViews(view);
        bindClicks();

        // Must run before the branch below, which depends on the restored filePath.
        if (savedInstanceState!=null)
            restoreState(savedInstanceState);

        // If a file was produced before this view existed, the pending choice runs now; otherwise
        // the spinner shows while the runner works.
        if (this.filePath!=null) {
            hideProgress();
            runChoice();
        } else {
            showProgress();
        }

        return view;
    }

    /**
     * Cancels any running export when the fragment is destroyed; onDismiss does the same when the
     * dialog closes.
     */
    @Override
    public void onDestroy() {
        releaseRunner();
        super.onDestroy();
    }

    public boolean isLoadingShowing() {
        return (loadingDialog!=null && loadingDialog.isShowing());
    }

    /**
     * Keys must match those read in restoreState; exportTypes must hold Strings and selectedRowIds
     * Integers for these typed puts.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString("path", filePath);
        bundle.putInt("scelta", choice);
        bundle.putString("convert_ids_from_table", convertIdsFromTable);
        bundle.putString("convert_ids_to_table", convertIdsToTable);
        bundle.putString("clausolaINmanuali", clauseInManuals);
        bundle.putStringArrayList("tipi_export", exportTypes);
        bundle.putIntegerArrayList("id_righe_selezionate", selectedRowIds);
        bundle.putString("nomeFileProposto", fileName);
        bundle.putString("packageTitle", packageTitle);
        bundle.putString("packageInfos", packageDescription);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Insets are fixed on the first global layout, once the view sits in the dialog window with
     * its parent chain; the listener then removes itself.
     */
    @Override
    public void onViewCreated(final View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        applyPeekHeight();

        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fixWindowInsets(view);
                // Rimossa aaltora in quanto eseguita una volta
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    @Override
    public void onTaskComplete(AsyncTask task, Bundle bundle, Activity activity) {
        handleTaskResult(task, bundle, activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        releaseRunner();
        super.onDismiss(dialog);
    }

}
