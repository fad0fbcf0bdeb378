package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class FeatEditorDialog extends BaseDialog2 implements BaseDialog2.Host, ValueCallback, BonusListener {
	// modalita' di lavoro
	private static final int MODE_UNKNOWN = 0;
	private static final int MODE_CREATE = 1;
	private static final int MODE_EDIT = 2;
	private static final int MODE_COPY = 3;
	private static final int MODE_PRESET = 4;
	private static final int MODE_TEMPLATE = 5;
	// pagine dell'editor
	private static final int PAGE_1_NAME = 1;
	private static final int PAGE_2_BONUS = 2;

	// dati del talento che speriamo di creare
	private int mode = MODE_UNKNOWN;
	private int page = 1;
	private int handbookPk, ownerPk, featPk, templatePk;
	private BaseDialog2.Host listener;

	// valori che utilizzeremo
	private boolean metamagicPending = false, behaviourVisible = false, effectsVisible = false;
	// dati che dovremo preservare
	private String sourceName = "";
	private Bundle bonusState = null;
	private PageData diceState = null;

	// dati
	private ContentValues featValues, initialValues;

	// controlli
	private DiceSelector diceSelector;
	private LevelPickerItem bonusController;
	private FormatEngine textFormatter;

	// vista base
	private View saveButton, saveCustomizeButton, saveAsNewButton;
	private View nextButton;
	private View backButton;
	private View bonusLayout, bonusContainer;
	private View pageIndicator1, pageIndicator2;
	private View pageOne;
	private AutoCompleteTextView nameField;
	private EditText descriptionField, urlField, handicapField;
	private View formatContainer, formatFiller;
	private View metamagicContainer;
	private CompoundButton metamagicCheckbox, addToSheetCheckbox;
	private ImageView helpImage;
	private View diceSelectorView;
	private AutoCompleteSpinnerManuali handbookSpinner;
	private View handbookEditor;
	private View behaviourHeader, behaviourContainer;
	private RecyclerRotator behaviourRotator;
	private View effectsHeader, effectsContainer;
	private RecyclerRotator effectsRotator;

	private AsyncTaskFragment asyncTaskFragment;

	private void bindViews(View view) {

		saveButton = view.findViewById(R.id.btn_save_feat);
		saveCustomizeButton = view.findViewById(R.id.btn_save_and_customize);
		saveAsNewButton = view.findViewById(R.id.btn_save_as_new);
		nextButton = view.findViewById(R.id.btn_next);
		backButton = view.findViewById(R.id.btn_back);
		bonusContainer = bonusLayout = view.findViewById(R.id.container_bonus);
		pageIndicator1 = view.findViewById(R.id.pageIndicator1);
		pageIndicator2 = view.findViewById(R.id.pageIndicator2);
		View headerContainer = view.findViewById(R.id.popup_header);
		nameField = (AutoCompleteTextView) headerContainer.findViewById(R.id.txt1);
		helpImage = (ImageView) headerContainer.findViewById(R.id.imgHelpFeats);
		pageOne = view.findViewById(R.id.page1);
		descriptionField = (EditText) pageOne.findViewById(R.id.valueDescription);
		urlField = (EditText) pageOne.findViewById(R.id.valueURL);
		handicapField = (EditText) pageOne.findViewById(R.id.valueHandicap);
		metamagicContainer = pageOne.findViewById(R.id.cb_metamagic_container);
		metamagicCheckbox = (CompoundButton) pageOne.findViewById(R.id.cb_metamagic);
		addToSheetCheckbox = (CompoundButton) pageOne.findViewById(R.id.cb_add_to_sheet);
		diceSelectorView = pageOne.findViewById(R.id.diceSelector);
		handbookSpinner = (AutoCompleteSpinnerManuali) pageOne.findViewById(R.id.sp_handbook);
		handbookEditor = pageOne.findViewById(R.id.v_handbook_editor);
		behaviourRotator = (RecyclerRotator) pageOne.findViewById(R.id.recycler_rotator_behaviour);
		behaviourHeader = pageOne.findViewById(R.id.lay_feat_behaviour);
		behaviourContainer = pageOne.findViewById(R.id.lay_feat_behaviour_container);

		effectsRotator = (RecyclerRotator) view.findViewById(R.id.recycler_rotator_effects);
		effectsHeader = view.findViewById(R.id.lay_feat_effects);
		effectsContainer = bonusLayout;

		formatContainer = view.findViewById(R.id.format_container);
		formatFiller = view.findViewById(R.id.format_filler_bg);
	}

	/**
	 * Any request for PAGE_2_BONUS returns before touching views or page. The two bonus-page
	 * branches below are therefore never reached, and page keeps its previous value. For any other
	 * value, the non-animated path always reapplies visibility, even when the page is unchanged.
	 * Restore and first setup depend on that.
	 */
	private void setPage(int newpage, boolean animated) {
		// controlla se ha senso istruire il flipping dei PAGE
		if (newpage == PAGE_2_BONUS) {
			// la PAGE 2 non viene mostrata
			return;
		}

		// se e' richiesto un cambio di PAGE immediato
		if (!animated) {
			// imposta l'attuale stato dell'overlay
			if (newpage == PAGE_1_NAME) {
				bonusContainer.setVisibility(View.GONE);
				pageOne.setVisibility(View.VISIBLE);
			} else if (newpage == PAGE_2_BONUS) {
				bonusContainer.setVisibility(View.VISIBLE);
				pageOne.setVisibility(View.GONE);
			}

			// cambia il PAGE
			page = newpage;

			// esegui le modifiche di stato in modo animato
		} else {
			// se il PAGE non si deve effettivamente cambiare non e' necessario proseguire
			if (page == newpage) {
				// Only the animated path skips unchanged pages. That path also hides the keyboard.
				return;
			}

			// cambia il valore del PAGE
			page = newpage;

			// chiudi l'eventuale tastiera aperta
			KeyboardLayoutListener.hideDialogKeyboard(getDialog());
		}

		// ottieni riferimento ai controlli modificati
		boolean firstPageVisible = (newpage == PAGE_1_NAME);
		// Save is always shown. Save-as-new appears only for preset and template, and
		// save-and-customize only for copy.
		boolean showSaveCustom = (mode == MODE_COPY);
		boolean showSaveNew = (mode == MODE_PRESET) || (mode == MODE_TEMPLATE);

		nextButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		saveButton.setVisibility(View.VISIBLE);
		if (showSaveNew) {
			saveAsNewButton.setVisibility(View.VISIBLE);
		} else {
			saveAsNewButton.setVisibility(View.GONE);
		}
		if (showSaveCustom) {
			saveCustomizeButton.setVisibility(View.VISIBLE);
		} else {
			saveCustomizeButton.setVisibility(View.GONE);
		}

		if (firstPageVisible) {
			helpImage.setVisibility(View.VISIBLE);
		} else {
			helpImage.setVisibility(View.GONE);
			hideInfoAnimated();
		}

		// INVISIBLE rather than GONE, so the indicators keep their space in the layout.
		pageIndicator1.setVisibility(View.INVISIBLE);
		pageIndicator2.setVisibility(View.INVISIBLE);

		// imposta lo stato dei controlli di EditText
		nameField.setEnabled(firstPageVisible);
	}

	/**
	 * Reuses featValues and overwrites only the keys written here. Other keys, such as dc_pk, and
	 * nome when setName is false, survive from earlier loads. The handicap is saved only when the
	 * metamagic container is visible and checked. Otherwise metamagia is false and handicap is 0,
	 * including for handbook pk 1, where the container is hidden.
	 */
	private ContentValues buildValues(boolean setName) {
		// prepara la struttura dati che conterra', alla fine, l'insieme di valori per creare il nuovo talento
		if (featValues == null) {
			featValues = new ContentValues();
		}

		// conserva il nome per le prossime istruzioni
		if (setName) {
			setName(nameField.getText().toString());
		}

		// fissa gli attributi fondamentali
		featValues.put("descrizione", descriptionField.getText().toString());
		featValues.put("utilizzabile", true);
		featValues.put("a_volonta", false);

		// imposta i valori della metamagia, se necessario
		if ((metamagicContainer.getVisibility() == View.VISIBLE) && metamagicCheckbox.isChecked()) {
			featValues.put("metamagia", true);
			// Text that does not parse as an integer is stored as 0.
			featValues.put("handicap", Utils.parseIntOr(0, handicapField.getText().toString()));
		} else {
			featValues.put("metamagia", false);
			featValues.put("handicap", 0);
		}

		// imposta i valori degli altri controlli
		featValues.put("url", urlField.getText().toString());
		featValues.put("internal_addnow", isAddToSheet());
		featValues.put("so_pk", handbookSpinner.getSelectedItemId());

		return featValues;
	}

	/**
	 * The "-1" fallback is written into featValues before copying, so both the working values and
	 * the baseline carry it. saveAsNewTask treats -1 as no handbook.
	 */
	private void copyValuesToInitial() {
		initialValues = new ContentValues();

		if (featValues.getAsString("so_pk") == null) {
			featValues.put("so_pk", "-1");
		}

		initialValues.putAll(featValues);
	}

	/**
	 * The formula index is keyed by the current name. This must run after the name is set and
	 * after validation, so a rejected save registers no formula.
	 */
	private void assignDcPk() {
		// ottieni dal dadicatore l'indice della formula associata al nome
		int newPk = diceSelector.onFormulaSaved(getName());

		// imposta l'indice alla formula da applicare al volo
		featValues.put("dc_pk", newPk);
	}

	private void setName(String name) {
		if (featValues == null) {
			featValues = new ContentValues();
		}
		featValues.put("nome", name);
	}

	private boolean checkSource() {
		return bonusController.isReadyToClose();
	}

	/**
	 * Returns "" when no values exist yet. It returns null if nome was never put.
	 */
	private String getName() {
		if (featValues == null) {
			return "";
		}

		return featValues.getAsString("nome");
	}

	/**
	 * Needs buildValues to have run first, since the handicap check reads featValues. silent only
	 * affects the name error, which then becomes a toast. A handicap error always switches to the
	 * name page, opens the behaviour section and shows a dialog.
	 */
	private boolean validateInputs(boolean silent) {
		// controlla che il nome sia stato inserito e che non sia vuoto
		if (!Utils.hasNonBlankText(getName())) {
			if (!silent) {
				// apri la PAGE del nome
				setPage(PAGE_1_NAME, true);

				// nascondi l'eventuale sezione aperta
				hideEffects(true);

				// evidenzia il fatto che nome e' impostato male
				Utils.animateWithDelay(getContext(), nameField, R.anim.agita_orizz, 500);
				Utils.showDialogMessage(getDialog(), getString(R.string.specify_name_content), true);
			} else {
				Utils.showToast(getContext(), getString(R.string.specify_name_content));
			}
			return false;
		}

		// se il campo handicap non e' valido interrompi
		if (!Utils.isSingleDigit(featValues.getAsInteger("handicap"))) {
			// apri la PAGE del nome
			setPage(PAGE_1_NAME, true);

			// nascondi l'eventuale sezione aperta
			hideEffects(true);
			// espandi il campo handicap
			showBehaviour();

			// evidenzia il fatto che l'handicap e' impostato male
			Utils.animateWithDelay(getContext(), handicapField, R.anim.agita_orizz, 500);
			Utils.showDialogMessage(getDialog(), getString(R.string.feat_error_handicap), true);
			return false;
		}

		return true;
	}

	/**
	 * The name is passed as it is, since findFeatId binds it as a parameter. With
	 * allowNameOfEditedItem the feat's own featPk is excluded, letting an edit keep its name. A
	 * result of -1 means no other feat has the name.
	 */
	private boolean checkNameUnique(boolean allowNameOfEditedItem, boolean silent) {
		// cerca un talento con lo stesso nome nel manuale, escludendo eventualmente quello in modifica
		String featName = getName();
		// Passing null disables the exclusion; otherwise featPk is boxed.
		Integer idToExclude = allowNameOfEditedItem ? featPk : null;
		int pk = CharacterDatabase.getInstance(getContext()).findFeatId(featName, handbookPk, idToExclude);

		// se il nome non e' unico dichiaralo scrivendo un avviso
		if (pk != -1) {
			if (!silent) {
				// apri la PAGE del nome
				setPage(PAGE_1_NAME, true);

				// nascondi l'eventuale sezione aperta
				hideEffects(true);

				// evidenzia il fatto che nome e' impostato male
				Utils.animateWithDelay(getContext(), nameField, R.anim.agita_orizz, 500);
				Utils.showDialogMessage(getDialog(), getString(R.string.name_already_exists), true);
			} else {
				Utils.showToast(getContext(), getString(R.string.name_already_exists));
			}
			return false;
		}

		return true;
	}

	private void hideBehaviour(boolean animated) {
		// memorizza il nuovo stato di visibilita' della sezione
		behaviourVisible = false;

		// istruisci il gestore di riciclo delle viste a fare il suo dovere
		behaviourRotator.animateToNormal(animated);

		// nascondi la sezione del ramo
		behaviourContainer.setVisibility(View.GONE);
	}

	/**
	 * Undoes everything showEffects changes: page one, the name field and the help image all
	 * return.
	 */
	private void hideEffects(boolean animated) {
		// memorizza il nuovo stato di visibilita' della sezione
		effectsVisible = false;

		// aggiorna il pannello di formattazione
		textFormatter.showPanelIfHidden();

		// istruisci il gestore di riciclo delle viste a fare il suo dovere
		effectsRotator.animateToNormal(animated);

		// nascondi la sezione del ramo
		effectsContainer.setVisibility(View.GONE);

		// mostra la sezione del nome talento e il suo bottone da creare
		pageOne.setVisibility(View.VISIBLE);

		// riabilita il campo del nome per l'autocompletamento
		nameField.setEnabled(true);

		// mostra il bottone dell'aiuto
		helpImage.setVisibility(View.VISIBLE);
	}

	private void showBehaviour() {
		// memorizza il nuovo stato di visibilita' della sezione
		behaviourVisible = true;

		// istruisci il gestore di riciclo delle viste a fare il suo dovere
		behaviourRotator.animateToFlipped(true);

		// mostra la sezione del ramo
		behaviourContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * The behaviour section is closed first, so at most one of the two sections is open. The name
	 * field is disabled while effects are shown.
	 */
	private void showEffects() {
		// memorizza il nuovo stato di visibilita' della sezione
		effectsVisible = true;

		// nascondi l'eventuale pannello di formattazione aperto
		textFormatter.hidePreviewIfShownWith(descriptionField);

		// se la sezione del ramo e' aperta devo chiuderla
		hideBehaviour(true);

		// istruisci il gestore dei riciclo delle viste a fare il suo dovere
		effectsRotator.animateToFlipped(true);

		// mostra la sezione del ramo
		effectsContainer.setVisibility(View.VISIBLE);

		// nascondi la sezione del nome talento e il suo bottone da creare
		pageOne.setVisibility(View.GONE);

		// disabilita il campo del nome per evitare l'autocompletamento
		nameField.setEnabled(false);

		// nascondi il bottone dell'aiuto
		helpImage.setVisibility(View.INVISIBLE);
	}

	private void restoreBehaviour() {
		if (behaviourVisible) {
			// chiudi la sezione del ramo
			hideBehaviour(true);
		} else {
			// mostra la sezione del ramo
			showBehaviour();
		}
	}

	private void restoreEffects() {
		if (effectsVisible) {
			// chiudi la sezione del ramo
			hideEffects(true);
		} else {
			// mostra la sezione del ramo
			showEffects();
		}
	}

	/**
	 * Hides are applied without animation so the first layout appears already settled. Shows
	 * always animate.
	 */
	private void restoreSections() {
		// applica lo stato di visibilita' memorizzato delle sezioni
		if (behaviourVisible) {
			showBehaviour();
		} else {
			hideBehaviour(false);
		}
		if (effectsVisible) {
			showEffects();
		} else {
			hideEffects(false);
		}
	}

	/**
	 * For handbook pk 1 the container is hidden. buildValues then always stores metamagia false
	 * and handicap 0.
	 */
	private void setupMetamagic() {
		// per il manuale con pk 1 l'opzione metamagica viene nascosta
		if (handbookPk != 1) {
			metamagicCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMetamagicChanged();
				}
			});
		} else {
			metamagicContainer.setVisibility(View.GONE);
		}
	}

	private void setupSpinner() {
		SourceEditorDialog.bindManualiSpinner(getActivity(), getDialog(), handbookSpinner, handbookEditor, handbookPk, sourceName, getChildFragmentManager(), null);
	}

	/**
	 * clearText drops the general hint prefix. The metamagic hint is appended only when handbookPk
	 * is not 1, matching setupMetamagic.
	 */
	private void setupHints(boolean clearText, boolean temporary) {
		// costruisci (ed eventualmente mostra) i suggerimenti da fornire all'utente
		String code = clearText ? "" : getString(R.string.feat_create_hints);
		if (handbookPk != 1) {
			code += getString(R.string.feat_create_edit_hint) + getString(R.string.feat_create_edit_hint_metamagic);
		} else {
			code += getString(R.string.feat_create_edit_hint);
		}

		// costruisci la definitiva versione in un campo finale ausiliario
		final String helpText = code;

		// helpText is a separate final copy because code is reassigned above and a lambda cannot
		// capture it.
		helpImage.setOnClickListener(v -> showInfoWithOk(helpText, true));

		// imposta il giusto testo per il placeholder del campo
		nameField.setHint(temporary ? R.string.temporary_trait_name : R.string.feat_trait_name);
	}

	/**
	 * setPage is called without animation so the stored page's visibility is reapplied
	 * immediately.
	 */
	private void restoreState(Bundle savedState) {
		// ottieni lo stato dei vari controlli
		diceState = (PageData) savedState.getSerializable("statoDiceSelector");

		// carica lo stato dei controlli
		featValues = savedState.getParcelable("datiTalentoFinora");
		initialValues = savedState.getParcelable("datiTalentoIniziali");
		bonusState = savedState.getBundle("statoBonus");

		// carica lo stato di visibilita' dell'editor
		behaviourVisible = savedState.getBoolean("visibSezioneBehaviour");
		effectsVisible = savedState.getBoolean("visibSezioneEffects");
		setPage(savedState.getInt("page"), false);
	}

	/**
	 * Returns true when metamagic was not just removed. Otherwise it opens a confirmation and
	 * returns false, so the caller stops. The confirmation reruns saveFeat(false), which repeats
	 * every check but skips this one.
	 */
	private boolean confirmMetamagicEdit() {
		// se il vecchio talento era metamagico ma adesso non lo e' piu' chiedi conferma all'utente
		if (!metamagicPending) {
			return true;
		}
		// chiedi all'utente di confermare l'operazione
		ConfirmDialog.showSimpleDialog(new ConfirmDialog.ResultListener() {
			@Override
			public boolean onDialogResult(int code, int result, Bundle data, Dialog dialog) {
				saveFeat(false);
				return true;
			}
		}, getActivity(), getString(R.string.feat_edit_meta_1), getString(R.string.feat_edit_meta_2));

		// mantieni aperto il dialog
		return false;
	}

	/**
	 * The previous state is whatever "metamagia" holds in featValues: the database value, or the
	 * last buildValues. metamagicPending is true only for a true-to-unchecked change. Rechecking
	 * the box clears it again.
	 */
	private void onMetamagicChanged() {
		// assicurati che ci siano dati a disposizione
		if (featValues == null) {
			featValues = new ContentValues();
		}

		// se aveva il bonus metamagico ma lo sta perdendo lo notifichiamo all'utente
		Boolean oldMetamagic = featValues.getAsBoolean("metamagia");
		if (oldMetamagic == null) {
			oldMetamagic = false;
		}
		boolean activeNow = metamagicCheckbox.isChecked();
		metamagicPending = !activeNow && oldMetamagic;

		// segnala l'intervento di una modifica al talento
		markDirty();

		// imposta lo stato del calcolatore di handicap
		setHandicapEnabled(activeNow);
	}

	private void setHandicapEnabled(boolean state) {
		if (state) {
			handicapField.setEnabled(true);
			handicapField.setVisibility(View.VISIBLE);
		} else {
			handicapField.setEnabled(false);
			handicapField.setVisibility(View.INVISIBLE);
		}
	}

	private void loadBonusState() {
		bonusController.restoreState(bonusState);
	}

	/**
	 * Reads only the first row of the cursor. The change-detection baseline is rebuilt from the
	 * controls 100 ms later, not copied from the cursor. That rebuild also replaces nome with the
	 * name field's text.
	 */
	private void loadFromDatabase() {
		// ottieni i dati generali del talento
		Cursor cursor = CharacterDatabase.getInstance(getContext()).getFeat(featPk);
		cursor.moveToFirst();
		featValues = Utils.cursorToContentValues(cursor);
		cursor.close();

		// imposta i valori dei vari controlli in accordo con quelli salvati nel dizionario
		fillFields();

		// ritarda l'aggiornamento dei parametri che serviranno a capire se il talento editato abbia subito modifiche
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				buildAndCopy();
			}
		}, 100);
	}

	private void buildAndCopy() {
		// fissa i valori dei controlli in una struttura dati
		buildValues(true);

		// conserva lo stato iniziale dei valori dei parametri per controllare se sono stati modificati
		copyValuesToInitial();
	}

	/**
	 * On restore the saved dice state takes priority over the dc_pk stored in the feat. A formula
	 * is loaded only when dc_pk passes Utils.isSignedMatch.
	 */
	private void fillFields() {
		// imposta le informazioni relative alla dadicazione, se necessario
		if (diceState != null) {
			// se sei nel giro del ripristino ripristina dai dati raccolti a memoria
			diceSelector.restoreState(diceState);
		} else {
			// altrimenti carica la formula salvata nel talento
			Integer pk = featValues.getAsInteger("dc_pk");
			if (Utils.isSignedMatch(pk, true, false)) {
				diceSelector.loadFormula(pk);
			}
		}

		// imposta i testi dei vari controlli
		nameField.setText(getName());
		descriptionField.setText(featValues.getAsString("descrizione"));
		urlField.setText(featValues.getAsString("url"));
		// This only ever checks the box and enables the handicap field. A non-metamagic feat
		// leaves both in their current state.
		if (featValues.getAsBoolean("metamagia")) {
			metamagicCheckbox.setChecked(true);
			setHandicapEnabled(true);
			handicapField.setText(featValues.getAsString("handicap"));
		}

		// imposta il manuale
		handbookSpinner.selectItemWithRestrictedWarning(featValues.getAsInteger("so_pk"), true);

		// se non e' definito imposta a TRUE il valore
		if (!featValues.containsKey("internal_addnow")) {
			// A missing flag defaults to true and is written back into featValues, so later reads
			// of the key always find a value.
			featValues.put("internal_addnow", true);
		}

		boolean addToSheet = featValues.getAsBoolean("internal_addnow");
		addToSheetCheckbox.setChecked(addToSheet);
	}

	private boolean isAddToSheet() {
		// Edit and copy always add to the sheet, whatever the checkbox says.
		return ((mode == MODE_EDIT) || (mode == MODE_COPY) || addToSheetCheckbox.isChecked());
	}

	private void loadFeatBonus() {
		// carica il controller dei bonus relativo al talento
		bonusController.initWith(ownerPk, handbookPk, true, false);
	}

	/**
	 * In template mode featPk must be resolved before the bonus controller is built, because the
	 * controller receives featPk.
	 */
	private void initControllers() {
		// prepara il dadicatore
		diceSelector = new DiceSelector((androidx.appcompat.app.AppCompatActivity) getActivity(), this, diceSelectorView, false, ownerPk);

		// in modalita' template ricava il talento associato
		if (mode == MODE_TEMPLATE) {
			featPk = CharacterDatabase.getInstance(getContext()).getFeatTypeKey(templatePk);
		}

		// istruisci il controller dei bonus per gestire del talento
		bonusController = new LevelPickerItem((RolePlayerActivity) getActivity(), bonusLayout, getDialog(), this, this, featPk, -1, -1, true);

		// segnala che l'elenco e' operativo
		bonusController.markVisible();

		// prepara la gestione della formattazione del testo
		textFormatter = new FormatEngine(getAppCompatActivity());
		textFormatter.configureDefault(descriptionField, formatContainer, formatFiller, false, false);
	}

	private void saveFeatTask() {
		new DataWriteTask(asyncTaskFragment, new ExportListener() {

			@Override
			public void onTaskComplete(AsyncTask taskRef, Bundle result, Activity activity) {
				if (listener != null) {
					// Code 4 reports an update of an existing feat.
					listener.onResult(4, result, null, activity);
				}
			}

		}, featPk, handbookPk, featValues, bonusController);
	}

	/**
	 * Achievements are counted only when so_pk is above -1, that is, when the feat belongs to a
	 * handbook. The listener gets code 3 for add plus customize, 2 for add only, and 1 otherwise.
	 */
	private void saveAsNewTask(final boolean addnow, final boolean customize) {
		// se il talento appartiene a un manuale aggiorna gli obiettivi
		int handbookId = featValues.getAsInteger("so_pk");
		if (handbookId > -1) {
			AchievementsEngine.unlockWithDefaultDelay(getContext(), R.string.achievement_id_feats_bronze);
			AchievementsEngine.incrementWithDefaultDelay(getContext(), R.string.achievement_id_feats_silver);
			AchievementsEngine.incrementWithDefaultDelay(getContext(), R.string.achievement_id_feats_gold);
		}

		// istruisci il task a fare il suo dovere
		new SpellInsertTask(asyncTaskFragment, new ExportListener() {

			@Override
			public void onTaskComplete(AsyncTask taskRef, Bundle result, Activity activity) {
				if (listener != null) {
					// This local shadows the mode field and holds only the result code.
					int mode;
					if (addnow && customize) {
						mode = 3;
					} else if (addnow) {
						mode = 2;
					} else {
						mode = 1;
					}

					listener.onResult(mode, result, null, activity);
				}
			}

		}, handbookPk, featValues, bonusController);
	}

    /**
     * Used by preset and template. The first show loads from the database. A recreation instead
     * refills from the restored featValues and bonus state.
     */
    private void setupEdit(boolean onRotate) {
		if (!onRotate) {
			setPage(PAGE_1_NAME, false);
		}
		restoreSections();
	    setupHints(true, false);
	    setupMetamagic();
	    bindClickListeners(true);
	    setupSpinner();

	    if (!onRotate) {
			loadFromDatabase();
			loadFeatBonus();
	    } else {
		    fillFields();
		    loadBonusState();
		}
    }

    /**
     * fillFields and temporary both hide the add-to-sheet checkbox. temporary also switches the
     * name hint.
     */
    private void setupCreate(boolean onRotate, boolean fillFields, boolean temporary) {
	    if (!onRotate) {
		    setPage(PAGE_1_NAME, false);
	    }
	    restoreSections();
	    setupHints(false, temporary);
	    setupMetamagic();
	    bindClickListeners(fillFields || temporary);
	    setupNameAutocomplete();

	    setupSpinner();

	    if (!onRotate) {
		    // procedi con l'impostazione predefinita del controllo
		    handbookSpinner.selectItemWithRestrictedWarning(-1, false);

		    // carica i valori iniziali dei bonus
		    loadFeatBonus();

		    // copia lo stato iniziale per controllo dello stato di modificato
		    buildAndCopy();
	    } else {
		    fillFields();
		    loadBonusState();
	    }
    }

	private FeatEditorDialog initDialog(BaseDialog2.Host listener, androidx.fragment.app.FragmentManager fragmentManager, int mode, AsyncTaskFragment asyncTaskFragment, int ownerPk, int handbookPk, String sourceName, int initialPartnerPk) {
		// mantieni l'oggetto in caso di ripristino
		setRetainOnRestore(true);

		// conserva i vari riferimenti a oggetto
		this.listener = listener;

		// imposta la MODALITA' di lavoro
		this.mode = mode;

		// imposta il proprietario al quale e' legato il talento
		this.ownerPk = ownerPk;

		// imposta l'identificativo del manuale
		this.handbookPk = handbookPk;

		// imposta il riferimento al fragment dedicato all'attivita' extra-istanza
		this.asyncTaskFragment = asyncTaskFragment;

		// imposta il nome della fonte prevista
		this.sourceName = sourceName;

		// prepara il contenitore dei valori iniziali
		initialValues = new ContentValues();

		// stabilisci quale indice riceve il parametro iniziale in base alla modalita'
		switch (this.mode) {
			case MODE_CREATE:
			case MODE_COPY:
			// Create, copy and edit start with no stored feat or template.
			case MODE_EDIT:
				// nessun dato archiviato da caricare
				featPk = -1;
				templatePk = -1;
				break;
			case MODE_PRESET:
				// il parametro indica il talento archiviato
				featPk = initialPartnerPk;
				templatePk = -1;
				break;
			case MODE_TEMPLATE:
				// il parametro indica il template da cui ricavare il talento
				featPk = -1;
				templatePk = initialPartnerPk;
				break;
		}

		// mostra il dialog
		super.showDialogInternal(this, R.style.MioDialog, R.layout.popup_feats_create, fragmentManager, getClass().getSimpleName(), false, false);
		return this;
	}

	public FeatEditorDialog newCreateDialog(BaseDialog2.Host listener, androidx.fragment.app.FragmentManager fragmentManager, AsyncTaskFragment asyncTaskFragment, int ownerPk, int handbookPk, String sourceName) {
		return initDialog(listener, fragmentManager, MODE_CREATE, asyncTaskFragment, ownerPk, handbookPk, sourceName, -1);
	}

	public FeatEditorDialog newEditDialog(BaseDialog2.Host listener, androidx.fragment.app.FragmentManager fragmentManager, AsyncTaskFragment asyncTaskFragment, int ownerPk, int handbookPk, String sourceName) {
		return initDialog(listener, fragmentManager, MODE_EDIT, asyncTaskFragment, ownerPk, handbookPk, sourceName, -1);
	}

	public FeatEditorDialog newCopyDialog(BaseDialog2.Host listener, androidx.fragment.app.FragmentManager fragmentManager, AsyncTaskFragment asyncTaskFragment, int ownerPk, int handbookPk, String sourceName) {
		return initDialog(listener, fragmentManager, MODE_COPY, asyncTaskFragment, ownerPk, handbookPk, sourceName, -1);
	}

	public FeatEditorDialog newPresetDialog(BaseDialog2.Host listener, androidx.fragment.app.FragmentManager fragmentManager, AsyncTaskFragment asyncTaskFragment, int ownerPk, int handbookPk, int featPk, String sourceName) {
		return initDialog(listener, fragmentManager, MODE_PRESET, asyncTaskFragment, ownerPk, handbookPk, sourceName, featPk);
	}

	public FeatEditorDialog newTemplateDialog(BaseDialog2.Host listener, androidx.fragment.app.FragmentManager fragmentManager, AsyncTaskFragment asyncTaskFragment, int ownerPk, int handbookPk, int templatePk, String sourceName) {
		return initDialog(listener, fragmentManager, MODE_TEMPLATE, asyncTaskFragment, ownerPk, handbookPk, sourceName, templatePk);
	}

	@Override
	public void onOverlayShown(BaseDialog2 overlayInstance, Bundle savedState) {
		// prepara l'overlay
		createOverlay();

		// trova i riferimenti ai controlli
		View view = overlayInstance.getView();
		bindViews(view);

		// inizializza i controlli utilizzati nell'overlay
		initControllers();

		// controlla se e' il caso di ripristinare un dato precedente
		boolean onRotate = (savedState != null);
		if (onRotate) {
			restoreState(savedState);
			Utils.closeDialog(getDialog());
		} else {
			// in alcune modalita' assegna il focus al campo del nome
			switch (mode) {
				case MODE_COPY:
				case MODE_EDIT:
					Utils.showKeyboardDelayed(getContext(), nameField, 100);
					break;
				case MODE_CREATE:
				case MODE_PRESET:
				case MODE_TEMPLATE:
				default:
					Utils.closeDialog(getDialog());
					break;
			}
		}

		// imposta il contenuto in base alla modalita' di lavoro
		switch (mode) {
			case MODE_CREATE:
				setupCreate(onRotate, false, false);
				break;
			case MODE_EDIT:
				setupCreate(onRotate, true, false);
				break;
			case MODE_COPY:
				setupCreate(onRotate, false, true);
				break;
			case MODE_PRESET:
			case MODE_TEMPLATE:
				setupEdit(onRotate);
				break;
		}

		if (listener != null) {
			listener.onOverlayShown(overlayInstance, savedState);
		}

		// registra i controlli da osservare
		registerValidators();
	}

	@Override
	public void onResult(int code, Bundle data, BaseDialog2 overlayInstance, Activity activity) {
		if (listener != null) {
			listener.onResult(code, data, overlayInstance, activity);
		}
	}

	@Override
	public void onOverlayDismissed() {
		if (listener != null) {
			listener.onOverlayDismissed();
		}
	}

	@Override
	public BaseDialog2 getOverlay() {
		if (listener != null) {
			return listener.getOverlay();
		}

		return null;
	}

	@Override
    public void onOverlayAttached(Activity activity, BaseDialog2 overlayInstance) {
		if (listener != null) {
			listener.onOverlayAttached(activity, overlayInstance);
		}
    }

	@Override
	public void onOverlayRestored(BaseDialog2 overlayInstance, Bundle data) {
		if (listener != null) {
			listener.onOverlayRestored(overlayInstance, data);
		}
	}

	/**
	 * The keys written here must match the ones restoreState reads. buildValues(true) also updates
	 * featValues as a side effect.
	 */
	@Override
	public Bundle getOverlayState() {
		// conserva il riferimento allo stato che l'OVERLAY ha richiesto al contenitore
		Bundle result = null;

		// ottieni il riferimento allo stato del gestore del partner
		if (listener != null) {
			result = listener.getOverlayState();
		}

		// se lo stato del partner non ha dato frutti crea un nuovo stato
		if (result == null) {
			result = new Bundle();
		}

		// salva lo stato del dadicatore
		result.putSerializable("statoDiceSelector", diceSelector.getState());

		// prepara i valori dei controlli
		result.putParcelable("datiTalentoFinora", buildValues(true));

		// memorizza lo stato iniziale del talento
		result.putParcelable("datiTalentoIniziali", initialValues);

		// salva lo stato del controller dei bonus
		result.putBundle("statoBonus", bonusController.saveState());

		// preserva lo stato di completamento dell'editor
		result.putInt("page", page);
		result.putBoolean("visibSezioneBehaviour", behaviourVisible);
		result.putBoolean("visibSezioneEffects", effectsVisible);

		// fornisci una risposta all'OVERLAY
		return result;
	}

	@Override
    public void onBonusDismissed() {
	}

	/**
	 * Nested bonus sections take the back press first. Then an open effects section is closed.
	 * Only after that is the press handed to the listener.
	 */
	@Override
	public boolean onBackPressed() {
		// se c'e' una sezione aperta negli effetti al prossimo passaggio lo faccio chiudere all'interno
		if ((page == PAGE_2_BONUS) && bonusController.handleBackPress()) {
			return true;
		}

		// se non si sta ancora lavorando sulla PAGE del nome ritorna ad essa
		if (page != PAGE_1_NAME) {
			setPage(PAGE_1_NAME, true);
			return true;
		}

		if (effectsVisible) {
			// hai aperto effetti all'interno di una sezione del bonus: processa prima di tutto l'evento
			if (bonusController.handleBackPress()){
				return true;
			}

			// se la sezione degli effetti e' aperta invece chiudila
			hideEffects(true);
			return true;
		}

		// se l'overlay non era aperto puoi semplicemente affidarti alla GESTIONE DI BASE
		if (listener != null) {
			return listener.onBackPressed();
		}

		return false;
	}

	/**
	 * setPage ignores PAGE_2_BONUS, so only the message dialog appears and the visible page stays
	 * as it is.
	 */
	@Override
	public void onBonusMessage(String message) {
		// vai alla PAGE di impostazione dei bonus
		setPage(PAGE_2_BONUS, true);

		// scrivi il messaggio di errore
		Utils.showDialogMessage(getDialog(), message, true);
	}

	@Override
	public void onBonusOpened() {
	}

	@Override
	public String getListTitle() {
		return getName();
	}

	/**
	 * Only value types 13 and 14 mark the feat as changed.
	 */
	@Override
	public void onValueSet(int valueTypeId, Integer value, DiceFormula diceValue) {
		// registra che la situazione non e' quella dell'inizio del lavoro
		switch (valueTypeId) {
			case 13:
			case 14:
				markDirty();
				break;
		}
	}

	@Override
	public void onBonusChanged(Bonus2 bonus, int code, TrackedItem result) {
		// registra che la situazione non e' quella dell'inizio del lavoro
		switch (code) {
			case 7:
			case 12:
				markDirty();
				break;
		}
	}

	private void registerValidators() {
		watchEditText(nameField);
		watchEditText(descriptionField);
		watchEditText(urlField);
		watchEditText(handicapField);
		watchSpinner(handbookSpinner);
	}

	/**
	 * The adapter starts with no cursor; each query runs against the current handbook and source.
	 * Choosing a suggestion sends code 5 with its id as "taPk" and closes this dialog instead of
	 * filling the form.
	 */
	private void setupNameAutocomplete() {
		// prepara la gestione dell'autocompletamento
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), R.layout.spinner_item_singleline_btnopen_light, null, new String[] {"nome"}, new int[] {R.id.text1}, 0);
		nameField.setAdapter(adapter);

		// fornisci al sistema le informazioni necessarie a prendere atto del dato utilizzato
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

			@Override
			public CharSequence convertToString(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndexOrThrow("nome"));
				}

		});

		// cerca i talenti corrispondenti al testo digitato
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				return CharacterDatabase.getInstance(getContext()).searchTalenti(handbookPk, "" + constraint, sourceName);
			}

		});

		// intercetta l'utilizzo di un'opzione proposta
		nameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// prepara il dato da comunicare
				Bundle data = new Bundle();
				// The adapter's long row id is narrowed to int.
				data.putInt("taPk", (int) id);

				// comunica il talento scelto dallo storico
				if (listener != null) {
					listener.onResult(5, data, null, getActivity());
				}

				// chiudi il dialog
				dismiss();
				}

		});
	}

	private void bindClickListeners(boolean fillFields) {
		// salvataggio talento
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveClicked(false);
			}
		});

		// salvataggio e personalizzazione
		saveCustomizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSaveClicked(true);
			}
		});

		// salvataggio come nuovo
		saveAsNewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSaveAsNewDialog();
			}
		});
		// apparizione PAGE dell'impostazione dei bonus
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPage2();
			}
		});
		// ritorno alla PAGE dell'impostazione generale del nome
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPage1();
			}
		});

		// intercetta la mostra/nasconde della sezione del ramo
		behaviourHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreBehaviour();
				// forza l'oscuramento della tastiera
				KeyboardLayoutListener.hideDialogKeyboard(getDialog());
			}
		});
		effectsHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreEffects();
				// forza l'oscuramento della tastiera
				KeyboardLayoutListener.hideDialogKeyboard(getDialog());
			}
		});

		// nascondi la casella di aggiunta alla scheda
		if (fillFields) {
			addToSheetCheckbox.setVisibility(View.GONE);
		}
	}

	private void goToPage1() {
		setPage(PAGE_1_NAME, true);
	}
	private void goToPage2() {
		setPage(PAGE_2_BONUS, true);
	}

	private void onSaveClicked(boolean customize) {
		// per prima cosa rimuovi la tastiera
		KeyboardLayoutListener.hideDialogKeyboard(getDialog());

		// prendi nota della richiesta di aggiunta alla scheda
		boolean addnow = addToSheetCheckbox.isChecked();

		// salva il talento
		switch (mode) {
			case MODE_CREATE:
			case MODE_EDIT:
				// No break here: create and edit force customize to true and fall through into the
				// copy case, so all three modes save through trySaveAsNew. Preset and template
				// update the stored feat instead.
				customize = true;
				// prosegui con il salvataggio come nuovo
			case MODE_COPY:
				trySaveAsNew(addnow, customize, false);
				break;
			case MODE_PRESET:
			case MODE_TEMPLATE:
				saveFeat(true);
				break;
		}
	}

	private void showSaveAsNewDialog() {
		// mostra il dialog per l'inserimento del nome del nuovo talento
		ConfirmDialog.showAdapterDialog(new ConfirmDialog.ResultListener() {

			@Override
			public boolean onDialogResult(int resultCode, int code, Bundle data, Dialog dialog) {
				// ottieni il nome del nuovo talento da creare
				String newName = data.getString("inputText");

				// imposta il nuovo nome al campo che deve contenere i valori utilizzati al momento del salvataggio
				setName(newName);

				// prova a salvare il talento come nuovo
				return trySaveAsNew(false, false, true);
			}

		}, getAppCompatActivity(), getString(R.string.saveAsNew), null, "", getString(R.string.type_name_for_content), null, null, false, true, true, false, false, getString(R.string.menu_save), R.style.Tasto_verde_pieno);
	}

	/**
	 * Steps run in order: values, inputs, name uniqueness (excluding this feat), source, metamagic
	 * confirmation, formula index, save and close. Any failed step returns with the dialog still
	 * open.
	 */
	private void saveFeat(boolean fixMetamagic) {
		// fissa le informazioni principali in una struttura dati
		buildValues(true);

		// controlla che nome e handicap siano validi
		if (!validateInputs(false)) {
			return;
		}

		// controlla che il nome del talento sia unico
		if (!checkNameUnique(true, false) || !checkSource()) {
			return;
		}

		// se e' pendente la modifica al metatalento gestiscila
		if (fixMetamagic && !confirmMetamagicEdit()) {
			return;
		}

		// assegna l'indice alla formula da applicare al volo
		assignDcPk();

		// avvia il task di salvataggio
		saveFeatTask();

		// chiudi il dialog
		dismiss();
	}

	private boolean trySaveAsNew(boolean addnow, boolean customize, boolean onDialog) {
		// fissa le informazioni principali in una struttura dati
		buildValues(!onDialog);

		// controlla che nome e handicap siano validi
		if (!validateInputs(onDialog)) {
			return false;
		}

		// controlla che il nome del talento sia unico
		if (!checkNameUnique(false, onDialog) || !checkSource()) {
			return false;
		}

		// reimposta il controller dei bonus e il dadicatore
		if (onDialog) {
			// The bonus controller and dice selector are reset before assignDcPk. The new feat is
			// inserted from this reset state rather than from the edited one.
			bonusController.clearEngine();
			diceSelector.clearSelection();
		}

		// assegna l'indice alla formula da applicare al volo
		assignDcPk();

		// avvia il task di inserimento
		saveAsNewTask(addnow, customize);

		// chiudi il dialog
		dismiss();

		return true;
	}
}
