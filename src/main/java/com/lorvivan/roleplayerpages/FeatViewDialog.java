/*
 * Shows one feat in a dialog overlay, either as a feat record or as one character's instance of
 * it, and lets the user activate it, spend its charges, roll its linked dice check, edit instance
 * notes or ask the host to edit, get, customize or delete it. A factory method stores the mode and
 * keys and shows the overlay; onOverlayShown then binds the views, builds the button bar, effect
 * list and description renderer, and runs the setup path for the mode. Feat data lives in
 * featValues, which loadFeat or loadFeatInstance fills from the database and which the activation
 * and apply steps read and reload. Results reach the host as integer codes through notifyParent,
 * whose bundle also carries targetPk, and host interface calls are forwarded to the parent
 * listener when one exists.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

// Dialog che mostra un talento o una sua istanza, con la sua attivazione e i suoi effetti.
public class FeatViewDialog extends BaseDialog2 implements BaseDialog2.Host, BonusListener, ResultCallback {

    //OPERATION MODES
    private static final int MODE_EDIT = 1;
    /**
     * MODE_EDIT loads a character's instance through featPk and shows activation; MODE_FEATS_TAB
     * and MODE_SHEET load the feat record through targetPk with activation hidden, and only
     * MODE_FEATS_TAB shows the get, customize and delete buttons.
     */
    private static final int MODE_FEATS_TAB = 2;
    private static final int MODE_SHEET = 3;

    // Listener e controller
    private BaseDialog2.Host parentListener;
    /**
     * Charges picker opened by showChargesPicker; kept so a request made while it is showing does
     * not open a second one.
     */
    private AdvancedActivationDialog childDialog;
    /**
     * Effect list bound to bonusContainer; its effect counts and selection decide which activation
     * buttons appear, and it receives the dice level as its maximum level.
     */
    private LevelPickerItem featActions;
    /**
     * Activation buttons; reset on every reload before the activation layout sets them again.
     */
    private ButtonPanel buttonBar;
    private FormatEngine descriptionRenderer;

    // Data state
    private ContentValues featValues;
    /**
     * targetPk is the key passed to getFeat and featPk the key passed to getCharacterFeat; -1
     * marks an unknown key, and initControllers derives targetPk from featPk when only featPk is
     * given.
     */
    private int dialogMode, characterPk, sourcePk, targetPk, featPk;
    private boolean showGetButton;

    // UI components
    private TextView nameText, descriptionText, subtitleText, activationText, chargesText;
    private ImageView editImage, urlImage;
    private SwitchCompat effectsSwitch;
    /**
     * Looked up once in bindViews; every method that touches these views needs bindViews to have
     * run first.
     */
    private View getButton, customizeButton, deleteButton, deleteConfirmButton,
            editFeatButton, editInstanceButton, rollButton, editingOptions,
            deleteContainer, descriptionContainer, bonusContainer, activationContainer,
            buttonBarContainer, activationLayout, overlayView, notesContainer;

    private void restoreState(Bundle savedState) {
    }

    /**
     * Se il talento è di metamagia, aggiunge una riga con il suo handicap.
     */
    private void showMetamagicBonus() {
        // The flag is stored as text, so any casing of TRUE counts; a metamagic feat with handicap
        // 2 gets a header row of the first string, a space, 2 and the second string.
        boolean metamagia = featValues.getAsString("metamagia").equalsIgnoreCase("TRUE");
        int handicap = featValues.getAsInteger("handicap");
        if (!metamagia)
            return;
        else
            featActions.addHeaderRow(R.attr.mio_attr_drawable_icon_spell, R.color.miocol_desaturato_blu, getString(R.string.bonus_riassunto_metamagic_1) + " " + handicap + getString(R.string.bonus_riassunto_metamagic_2));
    }

    /**
     * Costruisce la descrizione della modalità di attivazione in base alle cariche totali.
     */
    private String formatActivation(int cariche_tot, int cariche_res) {
        // The result always begins with a space; a total of 0 gives the at-will text, 1 the
        // single-charge text, and 3 gives the first part, " 3 " and the second part.
        String result = " ";
        if (cariche_tot == 0)
            result += getString(R.string.feat_activation_summary_atWill);
        else if (cariche_tot == 1)
            result += getString(R.string.feat_activation_summary_withCharge);
        else
            result += getString(R.string.feat_activation_summary_withCharges_1) + " " + cariche_tot + " " + getString(R.string.feat_activation_summary_withCharges_2);
        return result;
    }

    private int getDiceLevel() {
        // Reads the level stored by setDiceLevel, or -1 when loadFeatInstance has not stored one,
        // as on the feat-record paths.
        return Utils.getIntValue(featValues, "cv_livelloClassePerDadi", -1);
    }

    private String getFeatName() {
        // Reads the name back from the header view, so it only holds the feat name after a bind
        // method has filled nameText.
        return nameText.getText().toString();
    }

    private Bundle buildNotifBundle(String visibleText, int dcPk) {
        // Key names must match readTargetPk; taPk always carries the current targetPk whatever the
        // code being sent.
        Bundle bundle = new Bundle();
        bundle.putString("notifText", visibleText);
        bundle.putInt("dcPk", dcPk);
        bundle.putInt("taPk", targetPk);
        return bundle;
    }

    public int readTargetPk(Bundle info) {
        // Reads the taPk key written by buildNotifBundle, giving -1 when it is absent.
        return info.getInt("taPk", -1);
    }

    /**
     * Load feat values from database.
     */
    private void loadFeat() {
        // On an empty cursor it reports a bug, closes the cursor and dismisses, leaving featValues
        // unset so setupExistingFeat stops on null.
        Cursor cursor = CharacterDatabase.getInstance(getContext()).getFeat(targetPk);
        if (!cursor.moveToFirst()) {
            Utils.reportBug(getContext(), 16, null);
            cursor.close();
            dismiss();
            return;
        }
        featValues = Utils.cursorToContentValues(cursor);
        cursor.close();
    }

    /**
     * Carica i dati di questo dialog nel corrispettivo view grafico.
     *
     * @param isEditing true per mostrare i pulsanti di modifica del talento, false altrimenti.
     */
    private void bindFeatValues(boolean isEditing) {
        // Feat records carry no origin line, so the subtitle is hidden.
        setSubtitle(null);
        nameText.setText(featValues.getAsString("nome"));
        String desc = Utils.getStringValue(featValues, "descrizione", "");
        if (Utils.hasNonBlankText(desc)) {
            descriptionContainer.setVisibility(View.VISIBLE);
            descriptionText.setText(desc);
            descriptionRenderer.enablePreview(descriptionText);
        } else {
            descriptionContainer.setVisibility(View.GONE);
        }
        //FILL IN BUTTONS
        if (isEditing) {
            // showGetButton is honoured only in the editable branch; the read-only branch also
            // hides the edit icon.
            if (showGetButton)
                getButton.setVisibility(View.VISIBLE);
            else
                getButton.setVisibility(View.GONE);
            customizeButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            getButton.setVisibility(View.GONE);
            customizeButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            editImage.setVisibility(View.GONE);
        }
    }

    /**
     * Carica i dati di una istanza di competenza in questo dialog nel corrispettivo view grafico.
     */
    private void bindFeatSummary() {
        // Missing columns fall back to -1 keys, origin 6 and level 0, so an absent origin takes
        // the default branch below.
        int tp_pk = Utils.getIntValue(featValues, "tp_pk", -1), bopg_pk = Utils.getIntValue(featValues, "bopg_pk", -1), origine = Utils.getIntValue(featValues, "origine", 6);
        String desc = Utils.getStringValue(featValues, "descrizione", "");
        int level = Utils.getIntValue(featValues, "livello_istanza_feat", 0);
        int dc_pk = Utils.getIntValue(featValues, "dc_pk", -1);

        //BUILD UP SUBTITLE
        String subtitle = null;
        // Origin 0 names the class type and appends the level, so level 4 gives "Name (4)"; origin
        // 5 uses the first id listed for bopg_pk; other origins use their origin name, with the
        // same suffix when the level is above 0.
        switch (origine) {
            case 0:
                subtitle = CharacterDatabase.getInstance(getContext()).getNomeTipoPg(tp_pk);
                if (level > 0)
                    subtitle += " (" + level + ")";
                break;
            case 5:
                subtitle = CharacterDatabase.getInstance(getContext()).listIds(bopg_pk, false)[0];
                break;
            default:
                subtitle = SheetActivity.getOriginName(getContext(), origine);
                if (level > 0)
                    subtitle = subtitle + " (" + level + ")";
        }
        setSubtitle(subtitle);

        //FILL IN DETAILS
        nameText.setText(featValues.getAsString("nome"));
        if (Utils.hasNonBlankText(desc)) {
            descriptionContainer.setVisibility(View.VISIBLE);
            descriptionText.setText(desc);
            descriptionRenderer.enablePreview(descriptionText);
        } else {
            descriptionContainer.setVisibility(View.GONE);
        }

        //FILL IN BUTTONS
        getButton.setVisibility(View.GONE);
        customizeButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        // The roll button only appears when a dice check is linked, matching the early return in
        // openDcDialog.
        if (dc_pk == -1)
            rollButton.setVisibility(View.GONE);
        else
            rollButton.setVisibility(View.VISIBLE);
    }

    private void notifyParent(int code, String notifText, int dcPk) {
        // Does nothing without a parent, as in the summary dialog built with a null listener.
        BaseDialog2.Host listener = parentListener;
        if (listener != null)
            listener.onResult(code, buildNotifBundle(notifText, dcPk), this, getActivity());
    }

    private FeatViewDialog configure(BaseDialog2.Host listener, FragmentManager fm, int mode, int characterPk, int sourcePk, int targetPk, int featPk, boolean showGetButton) {
        // All keys are stored before showDialog so the overlay callbacks that run the setup find
        // them; targetPk -1 with a known featPk selects instance loading.
        setRetainOnRestore(false);
        this.parentListener = listener;
        this.dialogMode = mode;
        this.characterPk = characterPk;
        this.sourcePk = sourcePk;
        this.targetPk = targetPk;
        this.featPk = featPk;
        this.showGetButton = showGetButton;
        super.showDialog(this, R.style.MioDialog, R.layout.popup_feat_view, fm, getClass().getSimpleName(), false);
        return this;
    }

    private void initControllers() {
        // An instance key alone is enough: the feat key is looked up from it so the effect list
        // below gets both keys.
        if (targetPk == -1 && featPk != -1)
            targetPk = CharacterDatabase.getInstance(getContext()).getFeatPkFromInstance(featPk);
        // Both controllers take containers found by bindViews, which is why onOverlayShown binds
        // views first.
        buttonBar = new ButtonPanel(getActivity(), activationContainer, buttonBarContainer, false, this);
        featActions = new LevelPickerItem((RolePlayerActivity) getActivity(), bonusContainer, getDialog(), null, this, targetPk, featPk, -1, false);
        descriptionRenderer = new FormatEngine(getAppCompatActivity());
    }

    private boolean reloadFeat() {
        // Reloads through the instance key, resets the bar so stale buttons vanish, then rebuilds
        // the activation area; the returned flag says whether the feat can still be used.
        loadFeatInstance();
        buttonBar.reset();
        return updateActivationLayout(true);
    }

    /**
     * Load feat instance and compute dice level.
     */
    private void loadFeatInstance() {
        // Unlike loadFeat, this reads the character instance through featPk and also derives the
        // dice level.
        Cursor cursor = CharacterDatabase.getInstance(getContext()).getCharacterFeat(featPk);
        if (!cursor.moveToFirst()) {
            Utils.reportBug(getContext(), 13, null);
            cursor.close();
            dismiss();
            return;
        }
        featValues = Utils.cursorToContentValues(cursor);

        //BUILD UP DICE LEVEL
        int origin = featValues.getAsInteger("origine");
        // Origin 0 counts the character's rows matching the class type, origin 5 computes a level
        // from bopg_pk, and any other origin stores -1; setDiceLevel also passes the value to the
        // effect list as its maximum.
        switch (origin) {
            case 0:
                setDiceLevel(CharacterDatabase.getInstance(getContext()).countMatchingRows(characterPk, featValues.getAsInteger("tp_pk")));
                break;
            case 5:
                setDiceLevel(CharacterDatabase.getInstance(getContext()).computeLevelValue(featValues.getAsInteger("bopg_pk"), characterPk, null));
                break;
            default:
                setDiceLevel(-1);
        }
        cursor.close();
    }

    @Override
    public void onOverlayShown(BaseDialog2 me, Bundle savedInstanceState) {
        // Order matters: views first, then controllers built on them, then the mode setup that
        // fills both.
        bindViews(me.getView());
        initControllers();
        Utils.closeDialog(getDialog());

        if (savedInstanceState != null)
            restoreState(savedInstanceState);

        // A mode outside the three constants leaves the views unfilled.
        switch (dialogMode) {
            case MODE_EDIT:
                setupNewFeat(savedInstanceState);
                break;
            case MODE_FEATS_TAB:
                setupExistingFeat(true);
                break;
            case MODE_SHEET:
                setupExistingFeat(false);
                break;
        }
        // The parent is told after setup, so it sees a filled dialog.
        if (parentListener != null)
            parentListener.onOverlayShown(me, savedInstanceState);
    }

    private void bindViews(View view) {
        nameText = view.findViewById(R.id.txt1Header);
        subtitleText = view.findViewById(R.id.txt3Header);
        descriptionText = view.findViewById(R.id.valueDescription);
        descriptionContainer = view.findViewById(R.id.featDescriptionContainer);
        deleteContainer = view.findViewById(R.id.delete_container);

        activationText = view.findViewById(R.id.txtFeatActivation);
        chargesText = view.findViewById(R.id.txtCariche);

        urlImage = view.findViewById(R.id.imgUrlFeats);
        editImage = view.findViewById(R.id.imgEdit);
        effectsSwitch = view.findViewById(R.id.swEffects);
        overlayView = view.findViewById(R.id.overlay_sw);

        getButton = view.findViewById(R.id.btn_get);
        customizeButton = view.findViewById(R.id.btn_customize);
        deleteButton = view.findViewById(R.id.btn_delete);
        deleteConfirmButton = view.findViewById(R.id.btn_delete_ok);

        editFeatButton = view.findViewById(R.id.btn_edit_feat);
        editInstanceButton = view.findViewById(R.id.btn_edit_instance);
        rollButton = view.findViewById(R.id.btn_roll);
        editingOptions = view.findViewById(R.id.layEditingOptions);

        bonusContainer = view.findViewById(R.id.container_bonus);
        activationLayout = view.findViewById(R.id.lay_attivazioneFeat_container);
        activationContainer = view.findViewById(R.id.lay_attivazioneFeat);
        buttonBarContainer = view.findViewById(R.id.lay_pulsantieraStd);
        notesContainer = view.findViewById(R.id.customNotes_container);
    }

    private void setupExistingFeat(boolean stateManaged) {
        // stateManaged decides whether the edit buttons show; on this path
        // updateActivationLayout(false) keeps the activation area hidden.
        loadFeat();
        if (featValues == null)
            return;
        bindFeatValues(stateManaged);
        bindClickListeners();
        setupDescription(false);
        showMetamagicBonus();
        updateButtons(false, null);
        updateActivationLayout(false);
    }

    private void setupDescription(boolean instanceMode) {
        // Notes are editable only in instance mode with a real instance key; each change writes
        // the panel text to the instance row and asks the host to refresh with code 9.
        CustomNotesPanel notesPanel = new CustomNotesPanel(notesContainer, null);
        if (instanceMode && featPk >= 0) {
            String description = Utils.getStringValue(featValues, "descrizione_istanza_feat", "");
            notesPanel.bind(description, new ValueCallback2() {
                @Override
                public void onChanged(int newValue) {
                    CharacterDatabase.getInstance(getContext()).updateFeatDescription(featPk, notesPanel.getText(), "" + characterPk);
                    sendRefreshCommand();
                }
            });
        } else {
            notesPanel.hideNotesBox();
        }
    }

    private void bindClickListeners() {
        // A blank or missing url hides the link icon instead of registering a click.
        if (!Utils.hasNonBlankText(featValues.getAsString("url")))
            urlImage.setVisibility(View.GONE);
        else {
            urlImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openUrl(getActivity(), featValues.getAsString("url"), true);
                }
            });
        }
        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEditClick();
            }
        });
        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGetCommand();
            }
        });
        customizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCustomizeCommand();
            }
        });
        // Delete takes two steps: the first tap reveals the confirmation container, its confirm
        // button sends code 8 to the host, and a tap on the container itself only hides it again.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDeleteContainer(true);
            }
        });
        deleteConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDeleteContainer(false);
            }
        });
        deleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDeleteContainer();
            }
        });
    }

    private void bindInstanceClickListeners() {
        // Instance variant: same link and edit icon, plus edit-feat (code 3), edit-instance (code
        // 4) and dice roll buttons in place of get, customize and delete.
        if (!Utils.hasNonBlankText(featValues.getAsString("url")))
            urlImage.setVisibility(View.GONE);
        else {
            urlImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openUrl(getActivity(), featValues.getAsString("url"), true);
                }
            });
        }
        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEditClick();
            }
        });
        editFeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEditCommand();
            }
        });
        editInstanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEditInstanceCommand();
            }
        });
        rollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDcDialog();
            }
        });
    }

    private void setupNewFeat(Bundle savedInstanceState) {
        // Builds in this order: instance data, summary, listeners, editable notes, metamagic row,
        // effect list and activation area; the activation area reads effect counts from
        // featActions, so updateButtons must come first.
        loadFeatInstance();
        if (featValues == null)
            return;
        bindFeatSummary();
        bindInstanceClickListeners();
        setupDescription(true);
        showMetamagicBonus();
        updateButtons(true, null);
        updateActivationLayout(true);
    }

    private void updateButtons(boolean isNewFeat, Bundle savedInstanceState) {
        // Every caller in this class passes null, so initWith always runs, with isNewFeat as its
        // last argument.
        featActions.bindToggle(effectsSwitch, overlayView, false);
        if (savedInstanceState == null)
            featActions.initWith(characterPk, sourcePk, false, isNewFeat);
        else
            featActions.restoreState(savedInstanceState);
    }

    /**
     * Mostra o nasconde il layout di attivazione e aggiorna i pulsanti in base alle cariche del talento.
     * @param isUpdate true per mostrare il layout di attivazione, false per nasconderlo.
     * @return true se il talento può essere attivato, false altrimenti.
     */
    private boolean updateActivationLayout(boolean isUpdate) {
        // Hides the area and reports the feat as not usable.
        if (!isUpdate) {
            activationLayout.setVisibility(View.GONE);
            return false;
        } else {
            activationLayout.setVisibility(View.VISIBLE);
            boolean result = false;
            // A missing total reads as -1 and falls to the final branch, which hides the area
            // again.
            int cariche_tot = Utils.getIntValue(featValues, "cariche_tot", -1), cariche_res = Utils.getIntValue(featValues, "cariche_res", 0);

            // With 3 total and 2 left it shows "2/3" and returns true; with 3 total and 0 left it
            // shows "0/3", adds no buttons and returns false; a total of 0 is at-will.
            if (cariche_tot > 0) {
                if (cariche_res > 0) {
                    updateChargesActivation(cariche_tot, cariche_res);
                    result = true;
                } else {
                    updateEmptyCharges(cariche_tot);
                }
            } else if (cariche_tot == 0) {
                result = updateAtWillActivation();
            } else {
                result = updateActivationLayout(false);
            }
            return result;
        }
    }

    private boolean updateAtWillActivation() {
        activationText.setText(formatActivation(0, 0));
        chargesText.setText(getString(R.string.symbol_infinite));
        boolean actionEnabled = false;
        // The use button is offered only when the effect list reports counted effects, and the
        // returned flag follows it, so an at-will feat without such effects counts as not usable.
        if (featActions.hasCountedEffectsA()) {
            buttonBar.setButton1(R.attr.mio_attr_drawable_icon_flash, getString(R.string.use), true, true);
            actionEnabled = true;
        }
        if (featActions.hasSingleSelection())
            buttonBar.setButton2(R.attr.mio_attr_drawable_icon_more_vert, null, false, false);
        return actionEnabled;
    }

    private void updateChargesActivation(int cariche_tot, int cariche_res) {
        activationText.setText(formatActivation(cariche_tot, cariche_res));
        chargesText.setText(cariche_res + "/" + cariche_tot);
        buttonBar.setButton1(R.attr.mio_attr_drawable_icon_flash, null, false, false);
        // The more button appears when more than one charge remains or the effect list has a
        // single selection, so 1 of 3 left shows it only in the second case.
        if (cariche_res > 1 || featActions.hasSingleSelection())
            buttonBar.setButton2(R.attr.mio_attr_drawable_icon_more_vert, null, false, false);
    }

    private void updateEmptyCharges(int cariche_tot) {
        activationText.setText(formatActivation(cariche_tot, 0));
        chargesText.setText("0/" + cariche_tot);
    }

    private void showDeleteContainer() {
        deleteContainer.setVisibility(View.VISIBLE);
        Utils.animateView(getContext(), deleteContainer, R.anim.enter_alpha);
    }

    /**
     * Returns whether there was something to hide, which lets onBackPressed consume the back press
     * only while the confirmation is open.
     */
    private boolean hideDeleteContainer() {
        if (deleteContainer.getVisibility() == View.GONE)
            return false;
        else {
            int duration = Utils.animateView(getContext(), deleteContainer, R.anim.exit_alpha);
            // Visibility changes only after the exit animation's duration so the fade can play;
            // any exception from the delayed change is ignored.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        deleteContainer.setVisibility(View.GONE);
                    } catch (Exception ignored) {
                    }
                }
            }, duration);
            return true;
        }
    }

    private void setDiceLevel(int level) {
        // Stored in featValues so getDiceLevel reads it back; the effect list is updated only once
        // it exists.
        featValues.put("cv_livelloClassePerDadi", level);
        if (featActions != null)
            featActions.setMaxLevel(level);
    }

    private void sendCustomizeCommand() {
        notifyParent(1, null, -1);
    }

    private void toggleDeleteContainer(boolean display) {
        if (display) {
            showDeleteContainer();
        } else {
            notifyParent(8, null, -1);
        }
    }

    private void handleEditClick() {
        // In MODE_EDIT origin 5 falls through to the edit command while other origins toggle the
        // editing options; MODE_FEATS_TAB always sends edit, and MODE_SHEET does nothing.
        switch (dialogMode) {
            case MODE_EDIT:
                if (featValues.getAsInteger("origine") != 5) {
                    showPopupMenu();
                    break;
                }
            case MODE_FEATS_TAB:
                sendEditCommand();
                break;
        }
    }

    private void sendEditCommand() {
        notifyParent(3, null, -1);
    }

    private void sendEditInstanceCommand() {
        notifyParent(4, null, -1);
    }

    private void sendRefreshCommand() {
        notifyParent(9, null, -1);
    }

    private void sendGetCommand() {
        notifyParent(2, null, -1);
    }

    private void openDcDialog() {
        int dc_pk = Utils.getIntValue(featValues, "dc_pk", -1);
        if (dc_pk == -1)
            return;
        // The dialog closes before the roll; the roll uses the stored dice level, and its label
        // and text are shared only when the host activity is a RolePlayerActivity.
        dismiss();
        DiceResult result = DiceRollFactory.rollFromCursor(getContext(), characterPk, dc_pk, null, new ParamStore(getDiceLevel(), getContext()));
        Activity A = getActivity();
        if (A instanceof RolePlayerActivity) {
            ((RolePlayerActivity) A).sharePartyFeatRoll(featValues.getAsString("nome"), result.getDisplayLabel(), result.getText());
        }
    }

    /**
     * Applies the feat: loads bonuses for the chosen effects, records the charges used, refreshes
     * the dialog if it is still shown and notifies the host.
     */
    private void applyFeat(int expectedCharges, boolean chargeBonuses, ParamStore params, String selectedEffectIds) {
        if (params == null)
            params = new ParamStore(getDiceLevel(), getContext());

        CharacterDatabase database;
        int useCount;
        try {
            database = CharacterDatabase.getInstance(getContext());
            // With chargeBonuses true bonuses scale with the charges spent, so 3 charges give
            // useCount 3; with false they apply once, useCount 1.
            useCount = chargeBonuses ? expectedCharges : 1;
        } catch (Exception e) {
            Utils.logDebug("Nessuna istanza di miodbh, e impossibile istanziarne una xchè dialog già chiuso quindi context null");
            return;
        }
        TrackedItem[] classesResults;
        // Bonuses are loaded with useCount, the name shown in the header and the selected effect
        // ids, and their results are shown before any charge is recorded.
        classesResults = CacheBonuses.loadClassBonuses(getDialogActivity(), characterPk, sourcePk, targetPk, featPk, params, useCount, getFeatName(), selectedEffectIds);
        BonusEngineList.showResultsOrToast(featActions, getAppCompatActivity(), classesResults);
        Utils.showDialogMessage(getDialog(), getString(R.string.symbol_emoji_sparkles) + " " + getString(R.string.activated_feat) + " " + getFeatName(), true);
        int bopg_pk = this.featValues.getAsInteger("bopg_pk");
        // With a bopg_pk a bonus record is created for the charges; otherwise the instance's
        // charges drop by expectedCharges and the character table is marked modified.
        if (bopg_pk != -1) {
            database.createBonusFromRecord(null, bopg_pk, expectedCharges);
        } else {
            database.useCharges(featPk, expectedCharges);
            database.markTableModified("Personaggi", characterPk + "");
        }
        // The dialog may already be closed, so the refresh runs only while it is showing.
        if (getDialog() != null && getDialog().isShowing()) {
            updateButtons(true, null);
            reloadFeat();
        }
        // Codes 6 and 7 are sent only when the effect list has effects; code 5 is always sent
        // last.
        if (featActions.countEffects() > 0) {
            notifyParent(6, null, -1);
            notifyParent(7, null, -1);
        }
        notifyParent(5, null, -1);
    }

    /**
     * Shows the dialog that lets the user choose how many charges to use, and list of parameter to input and bonuses to use.
     */
    private void showChargesPicker() {
        // Opens a new picker only when none is showing, so repeated taps do not stack dialogs; its
        // maximum is the remaining charges, 0 when unknown.
        if (childDialog == null || !childDialog.isShowing2()) {
            int maxCharges = Utils.getIntValue(featValues, "cariche_res", 0);
            childDialog = new AdvancedActivationDialog().createChargesDialog(new BaseDialog2.Host() {

                @Override
                public void onOverlayShown(BaseDialog2 me, Bundle savedState) {

                }

                @Override
                public void onOverlayDismissed() {

                }

                @Override
                public boolean onBackPressed() {
                    return false;
                }

                @Override
                public void onOverlayAttached(Activity host, BaseDialog2 me) {

                }

                @Override
                public void onResult(int actionCode, Bundle result, BaseDialog2 me, Activity host) {
                    // Only action 1 applies the feat, using the picker's charge count, whether
                    // bonuses scale with it, the selected effects and formula parameters built
                    // with the current dice level.
                    if (actionCode == 1) {
                        int effectiveCharges = AdvancedActivationDialog.readCharges(result);
                        boolean chargeBonuses = AdvancedActivationDialog.readChargesOnUse(result);
                        String selectedEffectIds = AdvancedActivationDialog.readSelectedEffects(result);
                        ParamStore params = AdvancedActivationDialog.readFormulaParamsFor(result, getDiceLevel(), getContext());

                        applyFeat(effectiveCharges, chargeBonuses, params, selectedEffectIds);
                    }
                }

                @Override
                public void onOverlayRestored(BaseDialog2 me, Bundle savedState) {

                }

                @Override
                public Bundle getOverlayState() {
                    return null;
                }

                @Override
                public BaseDialog2 getOverlay() {
                    return FeatViewDialog.this.childDialog;
                }
            }, getParentFragmentManager(), maxCharges, featActions, featActions.buildRequestParams(true, true));
        }
    }

    /**
     * Mostra o nasconde le opzioni di modifica del talento.
     */
    private void showPopupMenu() {
        Utils.toggleVisibility(getContext(), editImage, editingOptions, (byte) 3, true, false, 0);
    }

    public FeatViewDialog newEditDialog(BaseDialog2.Host listener, FragmentManager fm, int characterPk, int sourcePk, int featPk, boolean showGetButton) {
        // Loads through the instance key; targetPk stays -1 for initControllers to derive.
        return configure(listener, fm, MODE_EDIT, characterPk, sourcePk, -1, featPk, showGetButton);
    }

    public FeatViewDialog newInstanceDialog(BaseDialog2.Host listener, FragmentManager fm, int characterPk, int sourcePk, int instancePk, boolean showGetButton) {
        // Loads the feat record through the given key in editable mode, with no instance key.
        return configure(listener, fm, MODE_FEATS_TAB, characterPk, sourcePk, instancePk, -1, showGetButton);
    }

    public FeatViewDialog newSummaryDialog(FragmentManager fm, int characterPk, int sourcePk, int instancePk) {
        // Read-only record view with no parent, so notifications and forwarded callbacks are
        // dropped.
        return configure(null, fm, MODE_SHEET, characterPk, sourcePk, instancePk, -1, false);
    }

    @Override
    public void onResult(int resultCode, Bundle data, BaseDialog2 childDialog, Activity A) {
        // Results from child dialogs go to the parent unchanged.
        if (parentListener != null)
            parentListener.onResult(resultCode, data, childDialog, A);
    }

    @Override
    public void onOverlayAttached(Activity A, BaseDialog2 me) {
        if (parentListener != null)
            parentListener.onOverlayAttached(A, me);
    }

    @Override
    public void onBonusDismissed() {

    }

    @Override
    public void onBonusOpened() {

    }

    @Override
    public BaseDialog2 getOverlay() {
        if (parentListener != null)
            return parentListener.getOverlay();
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // A back press first closes the delete confirmation; only when none is open does the
        // parent decide.
        if (hideDeleteContainer())
            return true;
        else if (parentListener != null)
            return parentListener.onBackPressed();
        else
            return false;
    }

    @Override
    public void onResult(int id, Bundle data) {
        // Id 1 spends one charge with bonuses scaling, fresh parameters and no effect selection;
        // id 2 opens the picker to choose charges, effects and parameters.
        switch (id) {
            case 1:
                applyFeat(1, true, new ParamStore(getDiceLevel(), getContext()), null);
                break;
            case 2:
                showChargesPicker();
                break;
        }
    }

    @Override
    public void onOverlayRestored(BaseDialog2 me, Bundle savedState) {
        if (parentListener != null)
            parentListener.onOverlayRestored(me, savedState);
    }

    @Override
    public Bundle getOverlayState() {
        // Never returns null: an empty bundle is returned when there is no parent or it has no
        // state.
        Bundle result = null;
        if (parentListener != null)
            result = parentListener.getOverlayState();
        if (result == null)
            result = new Bundle();
        return result;
    }

    @Override
    public void onBonusMessage(String content) {

    }

    @Override
    public void onOverlayDismissed() {
        if (parentListener != null)
            parentListener.onOverlayDismissed();
    }

    @Override
    public String getListTitle() {
        return getFeatName();
    }

    private void setSubtitle(String text) {
        // Null hides the subtitle view rather than showing empty text.
        if (text == null)
            subtitleText.setVisibility(View.GONE);
        else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(text);
        }
    }

    @Override
    public void onBonusChanged(Bonus2 bonus, int mode, TrackedItem result) {
        // Modes 1, 2 and 4 reload the instance and then send code 6 or 7 according to the bonus
        // type, nothing for other types; mode 9 triggers the bar's alternate action; mode 10 sends
        // both codes without reloading.
        switch (mode) {
            case 1:
            case 2:
            case 4:
                reloadFeat();
                switch (bonus.getBonusType()) {
                    case 1:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                        notifyParent(6, null, -1);
                        break;
                    case 2:
                    case 11:
                        notifyParent(7, null, -1);
                        break;
                }
                break;
            case 9:
                if (buttonBar != null)
                    buttonBar.triggerAlternate(true);
                break;
            case 10:
                notifyParent(6, null, -1);
                notifyParent(7, null, -1);
                break;
        }
    }
}
