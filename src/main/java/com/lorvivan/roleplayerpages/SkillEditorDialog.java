/*
 * Dialog that creates or edits one skill row in CharacterDatabase. showSkillDialog records the
 * host, skill kind and id, and picks edit mode when the id is not -1 and create mode otherwise.
 * When the overlay appears, onOverlayShown binds the views, refills them from a saved state or the
 * database, and attaches watchers. Saving follows collectValues, validateName and isNameUnique,
 * then either an immediate database update or an InsertRecordTask, and it ends by passing a
 * Results code to the host. The skillValues ContentValues is the shared working copy: save paths
 * write it, and getOverlayState saves it so a restored dialog can refill its fields.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class SkillEditorDialog extends BaseDialog2 implements BaseDialog2.Host {
    /**
     * mode is set only by showSkillDialog; skillId stays -1 in create mode.
     */
    private int mode, skillKind, skillId, skillIndex;
    /**
     * Handed to the handbook spinner binder in setupHandbook.
     */
    private String searchText = "";
    EditText nameInput, descriptionInput, urlInput;
    CheckBox trainedCheckBox;
    AutoCompleteSpinner statSpinner;
    AutoCompleteSpinnerManuali handbookSpinner;
    ImageView helpIcon, deleteIcon;
    Button saveButton, saveAndNextButton;
    View handbookEditor, formatContainer, formatFiller;
    /**
     * Working copy of the form keyed by column names such as "nome" and "so_pk"; null until
     * restored, loaded or collected.
     */
    private ContentValues skillValues;
    /**
     * Host that receives result codes and every BaseDialog2.Host call this dialog forwards.
     */
    private BaseDialog2.Host resultListener;
    private AsyncTaskFragment taskFragment;
    private FormatEngine textHelpHelper;

    public SkillEditorDialog() {
        this.mode = Modes.MODE_NULL;
    }

    /**
     * Skill kind 1 hides the training checkbox in both modes. Edit mode hides save-and-next and
     * routes the delete icon to cancelEdit; create mode hides the delete icon. Save is wired in
     * both modes.
     */
    private void setupButtons(boolean ediz) {
        if (skillKind == 1)
            trainedCheckBox.setVisibility(View.GONE);
        if (ediz) {
            saveAndNextButton.setVisibility(View.GONE);
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  cancelFromButton(SkillEditorDialog.this);
                                              }
                                          }
            );
        } else {
            deleteIcon.setVisibility(View.GONE);
            saveAndNextButton.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         saveFromButton(SkillEditorDialog.this, true);
                                                     }
                                                 }
            );
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              saveFromButton(SkillEditorDialog.this, false);
                                          }
                                      }
        );
    }

    /**
     * Spinners get their items before fillFieldsFromValues selects values in them.
     */
    private void initEditMode(boolean restored) {
        setupHelpIcon(true);
        setupButtons(true);
        setupStatSpinner();
        setupHandbook();
        if (restored) {
            fillFieldsFromValues();
        } else {
            loadSkillFromDatabase();
        }
    }

    /**
     * Dismisses first, then reports RESULT_SKILL_EDITOR_CANCELED with no arguments.
     */
    private void cancelEdit() {
        dismiss();
        if (resultListener != null) {
            resultListener.onResult(SkillEditorDialog.Results.RESULT_SKILL_EDITOR_CANCELED, null, this, getActivity());
        }
    }

    private void setupStatSpinner() {
        statSpinner.setItems(this.getActivity(), this.getDialog(), false, null, statNames(getContext()));
    }

    private void setupHandbook() {
        SourceEditorDialog.bindManualiSpinner(this.getActivity(), this.getDialog(), handbookSpinner, handbookEditor, skillKind, searchText, getChildFragmentManager(), null);
    }

    /**
     * Reads from skillValues, which saveEditMode has just filled through collectValues. The row is
     * updated on the calling thread after dismiss, and only then is RESULT_SKILL_EDITOR_CONFIRMED
     * sent.
     */
    private void saveEditedSkill() {
        KeyboardLayoutListener.hideDialogKeyboard(this.getDialog());
        String nome = skillValues.getAsString("nome");
        String descrizione = skillValues.getAsString("descrizione");
        String url = skillValues.getAsString("url");
        int stat = skillValues.getAsInteger("stat");
        int so_pk = skillValues.getAsInteger("so_pk");
        boolean senzaaddestr = skillValues.getAsBoolean("senza_addestram");
        dismiss();
        CharacterDatabase.getInstance(getContext()).updateSkill(skillId, nome, descrizione, stat, senzaaddestr, url, so_pk);
        if (resultListener != null) {
            resultListener.onResult(SkillEditorDialog.Results.RESULT_SKILL_EDITOR_CONFIRMED,  null, SkillEditorDialog.this, this.getActivity());
        }
    }

    /**
     * If no row exists for skillId, the cursor is closed, dismiss() runs and the fields stay empty.
     */
    private void loadSkillFromDatabase() {
        Cursor c = CharacterDatabase.getInstance(getContext()).getAbilityCursor(skillId);
        if (!c.moveToFirst()) {
            c.close();
            dismiss();
            return;
        }
        // The whole row becomes skillValues, so later collectValues calls overwrite the same keys.
        skillValues = AppUtils.cursorToContentValues(c);
        c.close();
        fillFieldsFromValues();
    }

    private void restoreSkillValues(Bundle savedInstanceState) {
        // Reads the ContentValues that getOverlayState stored under this key.
        skillValues = savedInstanceState.getParcelable("datiSkillFinora");
    }

    /**
     * Formatting help is attached to the description field only.
     */
    private void setupTextHelp() {
        textHelpHelper = new FormatEngine(getAppCompatActivity());
        textHelpHelper.configureDefault(descriptionInput, formatContainer, formatFiller, false, false);
    }

    private void bindViews(View rootView) {
        nameInput = rootView.findViewById(R.id.txt1);
        descriptionInput = rootView.findViewById(R.id.valueDescription);
        urlInput = rootView.findViewById(R.id.valueURL);
        trainedCheckBox = rootView.findViewById(R.id.cb_addestramento);
        helpIcon = rootView.findViewById(R.id.imgHelpSkills);
        deleteIcon = rootView.findViewById(R.id.imgDeleteSkill);
        saveButton = rootView.findViewById(R.id.btn_save_skill);
        saveAndNextButton = rootView.findViewById(R.id.btn_saveandnext_skill);
        statSpinner = rootView.findViewById(R.id.spinnerStat);
        handbookSpinner = rootView.findViewById(R.id.sp_handbook);
        handbookEditor = rootView.findViewById(R.id.v_handbook_editor);
        formatContainer = rootView.findViewById(R.id.format_container);
        formatFiller = rootView.findViewById(R.id.format_filler_bg);
    }

    /**
     * Expects skillValues to hold every form key; a failure while selecting the stat is ignored
     * and leaves the spinner unchanged.
     */
    private void fillFieldsFromValues() {
        nameInput.setText(skillValues.getAsString("nome"));
        descriptionInput.setText(skillValues.getAsString("descrizione"));
        urlInput.setText(skillValues.getAsString("url"));
        trainedCheckBox.setChecked(skillValues.getAsBoolean("senza_addestram"));
        try {
            statSpinner.selectItemId(skillValues.getAsInteger("stat"));
        } catch (Exception ignored){
        }
        handbookSpinner.selectItemWithRestrictedWarning(skillValues.getAsInteger("so_pk"), true);
    }

    /**
     * A fresh form only sets the handbook spinner to -1; the text fields start empty.
     */
    private void initCreateMode(boolean restored) {
        setupHelpIcon(false);
        setupButtons(false);
        setupStatSpinner();
        setupHandbook();
        if (restored) {
            fillFieldsFromValues();
        } else {
            handbookSpinner.selectItemWithRestrictedWarning(-1, false);
        }
    }

    private void saveFromButton(SkillEditorDialog dialog, boolean next) {
        dialog.onSaveClicked(next);
    }

    private void cancelFromButton(SkillEditorDialog dialog) {
        dialog.cancelEdit();
    }

    /**
     * Seven labels whose list positions run 0 to 6: the stat modifier first, then the six
     * abilities.
     */
    public static ArrayList statNames(Context context) {
        ArrayList<String> names = new ArrayList<String>(7);
        names.add(0, context.getString(R.string.stat_modifier));
        names.add(1, context.getString(R.string.strength));
        names.add(2, context.getString(R.string.dexterity));
        names.add(3, context.getString(R.string.constitution));
        names.add(4, context.getString(R.string.intelligence));
        names.add(5, context.getString(R.string.wisdom));
        names.add(6, context.getString(R.string.charisma));
        return names;
    }

    /**
     * A blank name shakes the name field and shows a message; the form stays open.
     */
    private boolean validateName() {
        if (!AppUtils.hasNonBlankText(skillValues.getAsString("nome"))) {
            AppUtils.animateView(getContext(), nameInput, R.anim.agita_orizz);
            AppUtils.showDialogMessage(this.getDialog(), getString(R.string.specify_name_content), true);
            return false;
        }
        return true;
    }

    /**
     * The name is passed as it is, since findAbilityCursor binds it; the lookup is limited to this skillKind. Edit mode
     * also passes skillId; create mode passes null. Any returned row counts as a name clash.
     */
    private boolean isNameUnique(boolean ediz) {
        String nome = skillValues.getAsString("nome");
        Cursor c = CharacterDatabase.getInstance(getContext()).findAbilityCursor(nome, skillKind, ediz ? (Integer) skillId : null);
        // The name check needs one row only, and the cursor is closed on both paths.
        if (c.moveToFirst()) {
            AppUtils.animateView(getContext(), nameInput, R.anim.agita_orizz);
            AppUtils.showDialogMessage(this.getDialog(), getString(R.string.name_already_exists), true);
            c.close();
            return false;
        }
        c.close();
        return true;
    }

    /**
     * The short-circuit means the database lookup runs only for a non-blank name.
     */
    private void saveCreateMode(boolean saveAndNext) {
        collectValues();
        if (validateName() && isNameUnique(false)) {
            saveNewSkill(saveAndNext);
        }
    }

    private void saveEditMode() {
        collectValues();
        if (validateName() && isNameUnique(true)) {
            saveEditedSkill();
        }
    }

    /**
     * Edit mode hides the help icon; create mode shows text chosen by skill kind, with kind 1
     * getting its own message.
     */
    private void setupHelpIcon(boolean ediz) {
        if (ediz) {
            helpIcon.setVisibility(View.GONE);
        } else {
            final String msg = (skillKind != 1)
                    ? getString(com.lorvivan.roleplayerpages.R.string.how_to_create_skill_ediz_3)
                    : getString(com.lorvivan.roleplayerpages.R.string.how_to_create_skill_ediz_5);
            helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoWithOk(msg, true);
                }
            });
        }
    }

    /**
     * MODE_NULL matches no case, so saving does nothing before showSkillDialog has run.
     */
    private void onSaveClicked(boolean saveAndNext) {
        KeyboardLayoutListener.hideDialogKeyboard(this.getDialog());
        switch (mode) {
            case Modes.MODE_CREATE:
                saveCreateMode(saveAndNext);
                break;
            case Modes.MODE_EDIT:
                saveEditMode();
                break;
        }
    }

    /**
     * Always writes the current widgets over skillValues and returns the same object; this is why
     * a getOverlayState call captures unsaved edits too.
     */
    private ContentValues collectValues() {
        if (skillValues == null) {
            skillValues = new ContentValues();
        }
        skillValues.put("_id", skillId);
        skillValues.put("nome", nameInput.getText().toString());
        skillValues.put("descrizione", descriptionInput.getText().toString());
        skillValues.put("url", urlInput.getText().toString());
        skillValues.put("senza_addestram", trainedCheckBox.isChecked());
        skillValues.put("so_pk", handbookSpinner.getSelectedItemId());
        skillValues.put("stat", statSpinner.getSelectedItemId());
        return skillValues;
    }

    /**
     * Added last in onOverlayShown, once the fields hold their starting values.
     */
    private void addTextWatchers() {
        watchEditText(nameInput);
        watchEditText(descriptionInput);
        watchEditText(urlInput);
        watchCheckBox(trainedCheckBox);
        watchSpinner(statSpinner);
        watchSpinner(handbookSpinner);
    }

    /**
     * Dismisses before the insert starts; the insert runs in InsertRecordTask under taskFragment,
     * and the host hears from its completion callback.
     */
    private void saveNewSkill(final boolean and_next) {
        KeyboardLayoutListener.hideDialogKeyboard(this.getDialog());
        dismiss();
        // Any so_pk of 0 or more triggers the achievement updates; a so_pk of -1, the value
        // initCreateMode selects, skips them.
        if (skillValues.getAsInteger("so_pk") > Results.RESULT_NOT_SET) {
            AchievementsEngine.unlockWithDefaultDelay(getContext(), R.string.achievement_id_skills_bronze);
            AchievementsEngine.incrementWithDefaultDelay(getContext(), R.string.achievement_id_skills_silver);
            AchievementsEngine.incrementWithDefaultDelay(getContext(), R.string.achievement_id_skills_gold);
        }
        new InsertRecordTask(taskFragment, new ExportListener() {
            @Override
            public void onTaskComplete(AsyncTask asyncTask, Bundle result, Activity callerActivity) {
                if (resultListener != null) {
                    // Save-and-next reports RESULT_SKILL_EDITOR_CONFIRMED_SAVE_AND_NEXT; a plain
                    // save reports RESULT_SKILL_EDITOR_CREATED, with the activity the task
                    // supplies.
                    resultListener.onResult(and_next?SkillEditorDialog.Results.RESULT_SKILL_EDITOR_CONFIRMED_SAVE_AND_NEXT:SkillEditorDialog.Results.RESULT_SKILL_EDITOR_CREATED,  null, SkillEditorDialog.this, callerActivity);
                }
            }
        }, skillKind, skillValues);
    }

    private interface Modes {
        int MODE_NULL = 0;
        int MODE_CREATE = 1;
        int MODE_EDIT = 2;
    }

    @Override
    public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstanceState) {
        createOverlay();
        bindViews(dialog.getView());
        setupTextHelp();
        if (savedInstanceState != null) {
            restoreSkillValues(savedInstanceState);
        }
        AppUtils.closeDialog(this.getDialog());
        switch (mode) {
            case Modes.MODE_CREATE:
                initCreateMode(savedInstanceState != null);
                break;
            case Modes.MODE_EDIT:
                initEditMode(savedInstanceState != null);
                break;
        }
        if (resultListener != null) {
            resultListener.onOverlayShown(dialog, savedInstanceState);
        }
        addTextWatchers();
    }

    @Override
    public void onResult(int result, Bundle args, BaseDialog2 dialog, Activity callerActivity) {
        if (resultListener != null) {
            resultListener.onResult(result, args, dialog, callerActivity);
        }
    }

    @Override
    public void onOverlayAttached(Activity activity, BaseDialog2 fragment) {
        if (resultListener != null) {
            resultListener.onOverlayAttached(activity, fragment);
        }
    }

    @Override
    public BaseDialog2 getOverlay() {
        if (resultListener != null) {
            return resultListener.getOverlay();
        }
        return null;
    }

    /**
     * An open info panel consumes Back first; otherwise the host decides, and with no host Back is
     * not handled.
     */
    @Override
    public boolean onBackPressed() {
        if (hideInfoAnimated()) {
            return true;
        } else if (resultListener != null) {
            return resultListener.onBackPressed();
        } else {
            return false;
        }
    }

    @Override
    public void onOverlayRestored(BaseDialog2 dialog, Bundle savedInstanceState) {
        if (resultListener != null) {
            resultListener.onOverlayRestored(dialog, savedInstanceState);
        }
    }

    /**
     * Extends the host's state Bundle, or a new one, with the current form under "datiSkillFinora"
     * for restoreSkillValues.
     */
    @Override
    public Bundle getOverlayState() {
        Bundle state = null;
        if (resultListener != null) {
            state = (Bundle) resultListener.getOverlayState();
        }
        if (state == null) {
            state = new Bundle();
        }
        state.putParcelable("datiSkillFinora", collectValues());
        return state;
    }

    @Override
    public void onOverlayDismissed() {
        if (resultListener != null) {
            resultListener.onOverlayDismissed();
        }
    }

    /**
     * For example, skillId 12 opens edit mode for row 12, while -1 opens an empty create form. The
     * fields are set before showDialogInternal, because onOverlayShown reads them.
     */
    public SkillEditorDialog showSkillDialog(Host host, FragmentManager fm, AsyncTaskFragment taskFragment, int skillIndex, int skillKind, String searchText, int skillId) {
        setRetainOnRestore(true);
        resultListener = host;
        this.skillIndex = skillIndex;
        this.skillKind = skillKind;
        this.taskFragment = taskFragment;
        this.searchText = searchText;
        this.skillId = skillId;
        if (skillId != -1) {
            mode = SkillEditorDialog.Modes.MODE_EDIT;
        } else {
            mode = SkillEditorDialog.Modes.MODE_CREATE;
        }
        super.showDialogInternal(this, R.style.MioDialog, R.layout.popup_create_skill, fm, this.getClass().getSimpleName(), false, false);
        return this;
    }

    /**
     * Codes handed to the host's onResult; RESULT_NOT_SET doubles as the "no handbook" threshold
     * in saveNewSkill.
     */
    private interface Results {
        int RESULT_NOT_SET = -1;
        int RESULT_SKILL_EDITOR_CANCELED = 4;
        int RESULT_SKILL_EDITOR_CONFIRMED = 3;
        int RESULT_SKILL_EDITOR_CONFIRMED_SAVE_AND_NEXT = 2;
        int RESULT_SKILL_EDITOR_CREATED = 1;

    }

}
