/*
 * Creates a new spell or edits an existing one. It reads the mode and spell id from the launching
 * intent, fills the form from the database in edit mode, and writes it back through SpellWriteTask
 * or SaveCharacterTask. Single-value fields are edited in a chain of dialogs keyed by the
 * localized title held in currentDialogType, so showValueDialog, applyDialogValue and onDialogNext
 * must compare against the same titles. The classes that can learn the spell exist both as row
 * views in classContainer and as flat id-based keys in pendingBundle, with savedBundle recording
 * rows loaded from the database; the row checkboxes, onTextChanged and the class popup keep views
 * and bundle in step. Saving goes validateAndSave, then saveName, which chooses create, update or
 * copy, and the activity finishes with a result code telling the caller what happened.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

/**
 * Implements the listener interfaces itself, so clicks, app bar offsets, color picks, text edits,
 * tag chip clicks, editor actions, bonus events and dice value callbacks all arrive on this
 * activity; onClick then dispatches by view id.
 */
public class CreateSpellActivity extends RolePlayerActivity implements View.OnClickListener,
		AppBarLayout.OnOffsetChangedListener, ConfirmDialog.ColorListener, TextWatcher, TagChipsView.TagClickListener,
		TextView.OnEditorActionListener, RolePlayerActivity.MediaListener, BonusListener, ValueCallback {

	// tags per recuperare i dati della magia dall'intent
	public static String MODE_EXTRA_KEY = "tipo";
	// id della magia da modificare
	public static String ID_EXTRA_KEY = "id";
	// modalita' di modifica
	public static int MODE_EDIT = 1;
	/**
	 * Because MODE_NEW is 0, an intent whose extras lack the mode key still reads as a new spell,
	 * since Bundle.getInt falls back to 0.
	 */
	public static int MODE_NEW = 0;
	// colore di default per le nuove magie
	public static int DEFAULT_COLOR = 0xff0497a7;
	/**
	 * Value views that bindViews turns into buttons, so tapping one opens its dialog through
	 * onClick; the power cost view in this list is hidden instead.
	 */
	private static int[] valueViewIds = { R.id.txtSpellSubtitle,
			R.id.valueRange, R.id.valueDuration, R.id.valueTarget,
			R.id.valueSave, R.id.valueComponents, R.id.valueSpellres,
			R.id.valueCastTime, R.id.valueSpellPowerCost, R.id.txtSpellName };
	/**
	 * Labels beside the values; tapping one opens the same dialog as its value, except the power
	 * label, which bindViews hides.
	 */
	private static int[] labelViewIds = { R.id.txtSpellRange,
			R.id.txtSpellDuration, R.id.txtSpellTarget, R.id.txtSpellSave,
			R.id.txtSpellComponents, R.id.txtSpellResist, R.id.txtSpellCastTime,
			R.id.txtSpellPower };
	/**
	 * Stays -1 until readIntentExtras reads an id in edit mode; it is the key for loading,
	 * updating, deleting and for the spellbook query behind the class rows.
	 */
	public int spellId = -1;
	private NestedScrollView scrollView;
	private CollapsingToolbarLayout toolbarLayout;
	private EditText nameEdit;
	private EditText descriptionEdit;
	private EditText urlEdit;
	private View colorView;
	private LinearLayout classContainer;
	private View addClassButton;
	private View handbookEditor;
	private ImageView colorIcon;
	/**
	 * MODE_NEW or MODE_EDIT after readIntentExtras; any other value makes onCreate return before
	 * loading data or attaching watchers.
	 */
	public int mode;
	// tipo di dialog in uso
	private String currentDialogType;
	// dialog in uso
	private Dialog dialog;
	// bundle per la gestione dei dati delle classi
	private Bundle pendingBundle;
	/**
	 * Class rows loaded from the database (addClassRow with check true), stored with the same key
	 * layout as pendingBundle: a "chiavi" list of ids plus "<id>_nome", "<id>_circolo",
	 * "<id>_punti" and "<id>_impara". updateSpell passes both bundles to SaveCharacterTask.
	 */
	private Bundle savedBundle;
	/**
	 * True while the app bar is fully collapsed; onPrepareOptionsMenu shows the toolbar save item
	 * only in that state.
	 */
	private boolean collapsed = false;
	/**
	 * -1 means not yet measured; onOffsetChanged caches the app bar's total scroll range on its
	 * first call.
	 */
	private int scrollRange = -1;
	// colore della magia
	private int color = DEFAULT_COLOR;
	/**
	 * Localized yes/no strings written into the resistance field; isResistanceYes and
	 * showValueDialog compare the field text against them, so only an exact match counts as a
	 * choice.
	 */
	private String yesText;
	private String noText;
	/**
	 * Set when class availability is edited (rows added or removed, level or points typed);
	 * saveName reads it in edit mode to decide whether to ask before resetting availability. It
	 * survives recreation through the saved state.
	 */
	private boolean changed = false;
	// fragment per la scelta delle classi
	private ClassEditorPopup choiceFragment;
	private DiceSelector dicePicker;
	private TagChipsView tagsView;
	private AutoCompleteSpinnerManuali handbookSpinner;
	/**
	 * Suggestions for every tag field, built once in initViews from all stored descriptors.
	 */
	private ArrayAdapter tagAdapter;
	private View bonusContainer;
	private FormatEngine formatEditor;
	private SpellBonusEditor bonusManager;

	/**
	 * Drops a class from pendingBundle: its id from the "chiavi" list and its four per-id keys.
	 * The row view itself is removed by the caller, disattivataCheckBoxClasse.
	 */
	private void removeClassEntry(int idClasse) {
		// elimina una classe dal bundle delle classi da salvare
		// "chiavi" è semplicemente un elenco di id, viene usato per
		// riconciliare i dati
		ArrayList<Integer> tempKeys = pendingBundle
				.getIntegerArrayList("chiavi");
		// No list means no class was ever recorded, so only the per-id keys are cleared.
		if (tempKeys != null) {
			if (tempKeys.contains(idClasse)) {
				// The cast to Integer selects List.remove(Object); passing the int would remove by
				// index instead.
				tempKeys.remove((Integer) idClasse);
			}
		}
		pendingBundle.remove(idClasse + "_nome");
		pendingBundle.remove(idClasse + "_circolo");
		pendingBundle.remove(idClasse + "_punti");
		pendingBundle.remove(idClasse + "_impara");
	}

	/**
	 * Starts the asynchronous insert with every form value read straight from the views:
	 * components come from the view tag (the stored string) rather than the shown text, color goes
	 * as a decimal string, tags are joined with '|', and the class rows go as pendingBundle. On
	 * completion it hides the keyboard, returns the new id under "id_magia_creata" and finishes.
	 */
	private void createSpell(String n) {
		// A handbook counts as chosen when the spinner's selected id is above -1; that picks
		// result code 3 instead of 2.
		final boolean isSpecifico = handbookSpinner.getSelectedItemId() > -1;

		new SpellWriteTask(asyncFragment, new ExportListener() {
			@Override
			public void onTaskComplete(AsyncTask task, Bundle args,
									   Activity activity) {
				KeyboardLayoutListener.hideKeyboard(activity, fab);
				// imposto l'intent di ritorno, nel quale c'é anche l'id della magia
				Intent data = new Intent();
				data.putExtra("id_magia_creata", args.getInt("result"));
				if (isSpecifico) {
					// il 3 vuol dire che ho creato una magia specifica
					setResult(3, data);
				} else {
					setResult(2, data);
				}
				activity.finish();
			}
		}, characterKey, edition, n, getTextOf(R.id.valueDescription),
				isResistanceYes(), getTextOf(R.id.valueCastTime), getTextOf(R.id.valueRange),
				getTextOf(R.id.valueTarget), getTextOf(R.id.valueDuration), getTextOf(R.id.valueSave),
				dicePicker.onFormulaSaved(n), getTextOf(R.id.valueURL),
				"" + color, getTextOf(R.id.txtSpellSubtitle),
				getTagOf(R.id.valueComponents), tagsView.joinItemsFrom("|", 1), handbookSpinner.getSelectedItemId(),
				pendingBundle, bonusManager);
	}

	/**
	 * Save button of every value dialog: the dialog stays open when applyDialogValue refuses the
	 * input, for example the resistance dialog with neither radio button checked.
	 */
	private void confirmDialog() {
		if (applyDialogValue()) {
			KeyboardLayoutListener.hideDialogKeyboard(dialog);
			// Clearing the type ends the chain here, whereas onDialogNext keeps it until the next
			// dialog overwrites it.
			currentDialogType = null;
			dialog.dismiss();
		}
	}

	/**
	 * Applies the current dialog, then opens the next in a fixed order: school, tags, components,
	 * cast time, range, target, duration, saving throw, spell resistance. Each next dialog is
	 * prefilled from its field, tags with an empty string; after resistance no dialog follows and
	 * the description field gets the keyboard instead.
	 */
	private void onDialogNext() {
		if (applyDialogValue()) {
			dialog.dismiss();
			String nextDialog = null;
			String oldVal = null;
			if (currentDialogType == null) {
				// A missing dialog type is reported with code 2 and no further dialog opens.
				Utils.reportBug(this, 2, null);
			} else if (currentDialogType.equals(getString(R.string.spell_school))) {
				nextDialog = getString(R.string.spell_tags_dialog_title);
				oldVal = "";
			} else if (currentDialogType.equals(getString(R.string.spell_tags_dialog_title))) {
				nextDialog = getString(R.string.spell_components);

				// The components dialog matches its checkboxes against the stored string, so the
				// tag is passed, not the translated text.
				oldVal = getTagOf(R.id.valueComponents);
			} else if (currentDialogType.equals(getString(R.string.spell_components))) {
				nextDialog = getString(R.string.spell_cast_time);

				oldVal = ((EditText) findViewById(R.id.valueCastTime))
						.getText().toString();
			} else if (currentDialogType.equals(getString(R.string.spell_cast_time))) {
				nextDialog = getString(R.string.spell_range);

				oldVal = ((EditText) findViewById(R.id.valueRange)).getText()
						.toString();
			} else if (currentDialogType.equals(getString(R.string.spell_range))) {
				nextDialog = getString(R.string.spell_target);

				oldVal = ((EditText) findViewById(R.id.valueTarget))
						.getText().toString();
			} else if (currentDialogType.equals(getString(R.string.spell_target))) {
				nextDialog = getString(R.string.spell_duration);

				oldVal = ((EditText) findViewById(R.id.valueDuration))
						.getText().toString();
			} else if (currentDialogType.equals(getString(R.string.spell_duration))) {
				nextDialog = getString(R.string.spell_save);

				oldVal = ((EditText) findViewById(R.id.valueSave)).getText()
						.toString();
			} else if (currentDialogType.equals(getString(R.string.spell_save))) {
				nextDialog = getString(R.string.spellresistance);

				oldVal = ((EditText) findViewById(R.id.valueSpellres)).getText()
						.toString();
			} else if (currentDialogType.equals(getString(R.string.spellresistance))) {
				// The 100 ms delay lets the dismissed dialog go away before the keyboard is
				// requested for the description; currentDialogType is cleared only then. Any
				// exception raised while posting is ignored.
				try {
					final CreateSpellActivity self = this;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							EditText descr = (EditText) findViewById(R.id.valueDescription);
							Utils.showKeyboard(self, descr);
							currentDialogType = null;
						}
					}, 100);

				} catch (Exception e) {
					// no problem
				}
			}
			if (nextDialog != null) {
				showValueDialog(nextDialog, oldVal);
			}
		}
	}

	/**
	 * Shows the class chooser. The listener receives the activity as a parameter and
	 * onOverlayAttached stores the popup on that instance, so getOverlay and the refresh calls in
	 * addClassesWithLevel and addClassesWithPoints find it through choiceFragment.
	 */
	private void openClassEditorPopup() {
		// Closes the description format preview, if shown, before the popup takes over; the same
		// call precedes every dialog in this class.
		saveFormatText();

		new ClassEditorPopup().showPopup(new BaseDialog2.DialogListener() {
			@Override
			public void onOverlayShown(BaseDialog2 popup, Bundle args) {
			}

			@Override
			public void onResult(int which, Bundle args, BaseDialog2 popup, Activity activity) {
				// Result 6 carries the chosen classes, which then go through the level (and
				// possibly points) dialogs; result 2 reloads rows from the database in backup
				// mode, keeping rows already in pendingBundle; other codes are ignored.
				if (which != 2) {
					if (which == 6) {
						// classi scelte nel popup
						addClassesWithLevel(ClassEditorPopup.getSelectedClasses(args),
								ClassEditorPopup.getClassValues(args), ClassEditorPopup.hasPoints(args));
					}
				} else {
					loadClassRows(true);
				}
			}

			@Override
			public void onOverlayAttached(Activity activity, BaseDialog2 popup) {
				((CreateSpellActivity) activity).choiceFragment = (ClassEditorPopup) popup;
			}

			@Override
			public BaseDialog2 getOverlay() {
				return choiceFragment;
			}

			@Override
			public boolean onBackPressed() {
				return false;
			}

			@Override
			public void onOverlayRestored(BaseDialog2 popup, Bundle args) {
			}

			@Override
			public Bundle getOverlayState() {
				return null;
			}

			@Override
			public void onOverlayDismissed() {
				// A closed popup has no class list left to refresh.
				choiceFragment = null;
			}
		}, getSupportFragmentManager(), this, database, edition, getSourcesClause(), asyncFragment);
	}

	/**
	 * Adds one row per selected id with the same circle and points, naming each from values keyed
	 * by the id as a string. Ids already in pendingBundle are skipped, so choosing a class twice
	 * never duplicates its row. These rows pass check false and so go only to pendingBundle; each
	 * sets changed, so a later edit-mode save asks before resetting availability.
	 */
	private void addClassesFromList(ArrayList lista, ContentValues values, int circle, int pointsToAdd) {
		if (lista != null && lista.size() != 0) {
			for (Integer id : (ArrayList<Integer>) lista) {
				// le classi già presenti non vengono aggiunte di nuovo
				if (pendingBundle != null && pendingBundle.containsKey(id + "_nome")) {
					continue;
				}
				addClassRow(values.getAsString("" + id), id, circle, pointsToAdd, false, false);
				changed = true;
				markChanged();
			}
		}
	}

	/**
	 * Deletes by the id passed as a string, sets result code 4 and finishes; it runs only from
	 * confirmDelete's dialog listener.
	 */
	private void deleteSpell() {
		database.deleteSpells("" + spellId, true);
		setResult(4);
		finish();
	}

	/**
	 * Returns what hidePreviewIfShownWith reports for the description field; onBackPressed treats
	 * true as handled and stops, while the other callers ignore the result.
	 */
	private boolean saveFormatText() {
		return formatEditor.hidePreviewIfShownWith(descriptionEdit);
	}

	// applica il valore inserito nel dialog in uso al campo corrispondente
	private boolean applyDialogValue() {
		if (currentDialogType == null) {
			// The bug is reported with code 1 and the method still returns true, so the dialog can
			// close.
			Utils.reportBug(this, 1, null);
		} else {
			EditText input;
			TextView target;
			String value;
			if (currentDialogType.equals(getString(R.string.spell_school))) {
				input = (EditText) dialog.findViewById(R.id.autocompl_1);
				target = (TextView) findViewById(R.id.txtSpellSubtitle);
				value = input.getText().toString();
			} else if (currentDialogType.equals(getString(R.string.spell_components))) {
				// compongo la stringa dei componenti come salvata nel database
				String components = "";
				if (((CheckBox) dialog.findViewById(R.id.cb_1)).isChecked()) {
					components = getString(R.string.DB_spell_components_V) + ";";
				}
				if (((CheckBox) dialog.findViewById(R.id.cb_2)).isChecked()) {
					components = components + getString(R.string.DB_spell_components_S) + ";";
				}
				if (((CheckBox) dialog.findViewById(R.id.cb_3)).isChecked()) {
					components = components + getString(R.string.DB_spell_components_M) + ";";
				}
				if (((CheckBox) dialog.findViewById(R.id.cb_4)).isChecked()) {
					components = components + getString(R.string.DB_spell_components_F) + ";";
				}
				if (((CheckBox) dialog.findViewById(R.id.cb_5)).isChecked()) {
					components = components + getString(R.string.DB_spell_components_D) + ";";
				}
				if (((CheckBox) dialog.findViewById(R.id.cb_6)).isChecked()) {
					components = components + getString(R.string.DB_spell_components_X) + ";";
				}
				target = (EditText) findViewById(R.id.valueComponents);
				if (!components.equals("")) {
					components = components.substring(0, components.length() - 1);
				}
				// The tag keeps the stored string for saving and for prefilling the dialog, while
				// the text shows its translation.
				target.setTag(components);
				value = SpellListLoader.getComponentsText(this, components);
			} else {
				int targetId;
				if (currentDialogType.equals(getString(R.string.spell_cast_time))) {
					input = (EditText) dialog.findViewById(R.id.autocompl_1);
					targetId = R.id.valueCastTime;
				} else if (currentDialogType.equals(getString(R.string.spell_range))) {
					input = (EditText) dialog.findViewById(R.id.autocompl_1);
					targetId = R.id.valueRange;
				} else if (currentDialogType.equals(getString(R.string.spell_target))) {
					input = (EditText) dialog.findViewById(R.id.autocompl_1);
					targetId = R.id.valueTarget;
				} else if (currentDialogType.equals(getString(R.string.spell_duration))) {
					input = (EditText) dialog.findViewById(R.id.autocompl_1);
					targetId = R.id.valueDuration;
				} else if (currentDialogType.equals(getString(R.string.spell_save))) {
					input = (EditText) dialog.findViewById(R.id.autocompl_1);
					targetId = R.id.valueSave;
				} else {
					if (currentDialogType.equals(getString(R.string.spellresistance))) {
						TextView resField;
						String resText;
						// Radio button 1 means yes and 2 means no; the field receives the
						// localized text, which isResistanceYes maps back to a boolean when
						// saving.
						if (((RadioButton) dialog.findViewById(R.id.radioButton1)).isChecked()) {
							resField = (EditText) findViewById(R.id.valueSpellres);
							resText = yesText;
						} else if (((RadioButton) dialog.findViewById(R.id.radioButton2)).isChecked()) {
							resField = (EditText) findViewById(R.id.valueSpellres);
							resText = noText;
						} else {
							// nessuna scelta fatta
							Utils.scrollAndNotify(this, (RadioGroup) dialog.findViewById(R.id.radioGroup),
									R.anim.pulse_up_twice, "", null, true, 1);
							return false;
						}
						resField.setText(resText);
						markChanged();
						return true;
					}
					if (currentDialogType.equals(getString(R.string.spell_tags_dialog_title))) {
						// aggiungo i tag scritti, escluso l'ultimo campo vuoto
						LinearLayout tagContainer = (LinearLayout) dialog.findViewById(R.id.contenitore);
						// The loop stops one short because the last field is the empty one that
						// addTagField keeps for the next entry.
						for (int i = 0; i < tagContainer.getChildCount() - 1; i++) {
							EditText tagEdit = (AutoCompleteTextView) tagContainer.getChildAt(i);
							// A missing child ends the scan early; tags already added stay.
							if (tagEdit == null) {
								return true;
							}
							String tag = tagEdit.getText().toString();
							// Fields holding only spaces are skipped; other text becomes a chip as
							// typed, without trimming.
							if (!tag.replaceAll(" ", "").equals("")) {
								tagsView.addItem(new TagChipsView.TagChip(tag, true));
							}
						}
					}
					markChanged();
					return true;
				}
				target = (EditText) findViewById(targetId);
				value = input.getText().toString();
			}
			target.setText(value);
		}
		markChanged();
		return true;
	}

	/**
	 * Must run before any class row is added, since addClassRow calls formatEditor.bindFocus;
	 * onCreate calls it before loadClassRows, and onRestoreInstanceState only runs after onCreate.
	 */
	private void initFormatEditor() {
		formatEditor = new FormatEngine(this);

		formatEditor.configureDefault(descriptionEdit,
				findViewById(R.id.format_container),
				findViewById(R.id.format_filler_bg), true, true);

		formatEditor.bindTouchListeners(new View[] { descriptionEdit },
				new View[] { descriptionEdit }, null, new View[] {
				nameEdit, urlEdit
		});
	}

	/**
	 * Creates the bonus editor for spellId and either initializes it fresh or restores it from the
	 * "statoBonus" bundle written by onSaveInstanceState; it therefore needs spellId from
	 * readIntentExtras and gets the raw saved state from onCreate.
	 */
	private void initBonusManager(Bundle args) {
		Bundle tempState = null;
		if (args != null) {
			tempState = args.getBundle("statoBonus");
		}

		bonusManager = new SpellBonusEditor(this,
				bonusContainer, null, this, this,
				spellId, null, -1, true);
		bonusManager.markVisible();

		if (tempState == null) {
			bonusManager.initWith(characterKey, edition,
					true, false);
		} else {
			bonusManager.restoreState(tempState);
		}

		// Registers the bonus editor as the base activity's event listener.
		setEventListener(bonusManager);
	}

	/**
	 * Binds the handbook spinner and its editor view through SourceEditorDialog for the current
	 * edition and sources clause; the dialog field is passed as it stands.
	 */
	private void initDicePicker() {
		SourceEditorDialog.bindManualiSpinner(this, dialog,
				handbookSpinner, handbookEditor, edition, 
				getSourcesClause(), 
				getSupportFragmentManager(), null);
	}

	private void onAddClassClicked(View v) {
		openClassEditorPopup();
	}

	/**
	 * Hands the name, description and URL fields and the handbook spinner to the inherited
	 * tracking helpers. onCreate calls it after fresh data is loaded; the saved-state path skips
	 * that call and gets it from onRestoreInstanceState instead.
	 */
	private void attachTextWatchers() {
		trackTextChanges(nameEdit);
		trackTextChanges(descriptionEdit);
		trackTextChanges(urlEdit);

		trackSpinner(handbookSpinner);
	}

	/**
	 * Fills the chip view from a '|'-joined string, upper-cased to match the descriptor
	 * suggestions, plus one chip labeled with the new-tag string; that chip is built with false,
	 * unlike user tags, which applyDialogValue builds with true. A null string is passed through
	 * unchanged.
	 */
	private void loadTags(String serializedValues) {
		ArrayList<TagChipsView.TagChip> s = new ArrayList<TagChipsView.TagChip>(1);

		s.add(new TagChipsView.TagChip(getString(R.string.spell_tags_new), false));

		tagsView.setTextAndItems(serializedValues != null ? serializedValues.toUpperCase() : serializedValues, s);
	}

	/**
	 * Informational dialog with a single acknowledge button; it changes nothing.
	 */
	private void showAvailabilityInfo() {
		ConfirmDialog.showConfirmDialog(null, this, 
				getString(R.string.spell_availability),
				getString(R.string.spell_availability_suggestions_edit),
				getString(R.string.ok_got_it), 
				R.style.Tasto_blu_vuoto);
	}

	/**
	 * Rebuilds the row views from pendingBundle after recreation, since the views are not kept. A
	 * missing circle reads as -1 and leaves the level blank; a missing points value reads as 0,
	 * which is not shown. Iterating over an array copy keeps the loop independent of the "chiavi"
	 * list that addClassRow reads and writes back.
	 */
	public void restoreClassRows() {
		// rimuovo tutte le righe delle classi a cui può appartenere
		classContainer.removeAllViews();
		// e ricreo le righe predefinite, con i dati del bundle, per salvaguardarli
		if (pendingBundle != null) {
			ArrayList<Integer> keys = pendingBundle
					.getIntegerArrayList("chiavi");
			if (keys != null) {
				for (int id : keys.toArray(new Integer[keys.size()])) {
					addClassRow(pendingBundle.getString(id + "_nome"), id, pendingBundle.getInt(
							id + "_circolo", -1), pendingBundle.getInt(id
							+ "_punti"),pendingBundle.getBoolean(id + "_impara", false),false);
				}
			}
		}
	}

	@Override
	public void onBonusChanged(Bonus2 result, int mode, TrackedItem item) {
		if (mode == 7 || mode == 12) {
			markChanged();
		}
	}

	/**
	 * Adds a row for each class in the spellbook cursor of spellId. With backup false the
	 * container is cleared and every class is added; with backup true existing rows stay and only
	 * classes missing from pendingBundle are appended, so user edits survive the reload. These
	 * rows pass check true, so they are also recorded in savedBundle.
	 */
	public void loadClassRows(boolean backup) {
		if (!backup) {
			classContainer.removeAllViews();
		}

		Cursor caster = database.getSpellbookCursor(spellId);
		// An empty result adds no rows; the cursor is closed either way.
		if (caster.moveToFirst()) {
			for (int i = 0; i < caster.getCount(); i++) {
				int currentId = caster
						.getInt(caster.getColumnIndex("id_tipoPg"));

				if (!backup || pendingBundle == null
						|| !pendingBundle.containsKey(currentId + "_nome")) {
					// se ho salvato una magia, devo necessariamente mostrare
					// tutte le classi nelle quali è disponibile, quindi
					// le aggiungo d'ufficio
					addClassRow(
							caster.getString(caster.getColumnIndex("Nome")),
							currentId,
							caster.getInt(caster.getColumnIndex("circolo")),
							caster.getInt(caster
									.getColumnIndex("costo_potere")), false,
							true);
				}
				caster.moveToNext();
			}
		}
		caster.close();
	}

	@Override
	public void onBonusDismissed() {
	}

	public void setNameText(String newText) {
		nameEdit.setText(newText);
	}

	/**
	 * The chosen color comes back through onColorPicked.
	 */
	public void onColorClicked() {
		saveFormatText();

		ConfirmDialog.showColorPicker(this, color);
	}

	/**
	 * The listener deletes on any reported result and returns true; deleting finishes the
	 * activity.
	 */
	public void confirmDelete() {
		ConfirmDialog.showConfirmDialog(new ConfirmDialog.ResultListener() {
			@Override
			public boolean onDialogResult(int requestCode, int which,
										  Bundle args, Dialog dialog) {
				deleteSpell();
				return true;
			}
		}, this, getString(R.string.spell_delete_title),	
				getString(R.string.spell_delete_text),
				getString(R.string.ok), R.style.Tasto_rosso_pieno);
	}

	/**
	 * Entry point for the FAB and the back button set up in onCreate: a plain save that neither
	 * skips the class check nor copies.
	 */
	public void saveSpell() {
		validateAndSave(false, false);
	}

	public void showSaveHint() {
		Utils.showToast(this, getString(R.string.save));
	}

	/**
	 * Runs the checks in order, class rows then the bonus editor, and returns silently if one
	 * fails, since each shows its own message. A copy asks for a new name in a dialog and checks
	 * it against every spell of the edition, this one included; otherwise the name field is used
	 * and, in edit mode, the spell's own id is excluded so keeping the same name is allowed.
	 */
	public void validateAndSave(boolean ignoreClasses, final boolean copy) {
		if (!checkClassRows(ignoreClasses, copy)) {
			return;
		}

		// verifico che ci sia un modo per applicare i bonus
		if (!bonusManager.isReadyToClose()) {
			return;
		}

		if (copy) {
			ConfirmDialog.showAdapterDialog(new ConfirmDialog.ResultListener() {
				@Override
				public boolean onDialogResult(int requestCode, int which,
						Bundle args, Dialog dialog) {
					String n = args.getString("inputText");

					if (checkNameAvailable(n, null, false)) {
						saveName(n, copy);
						return true;
					}
					// Returning false keeps the name dialog open so another name can be typed.
					return false;
				}
			}, this, 
			getString(R.string.saveAsNew), null, "", 
			getString(R.string.type_name_for_content), null, null, false, 
			true, true, false, false, getString(R.string.menu_save), R.style.Tasto_verde_pieno);
		} else {
			String s = getNameText();
			boolean e = mode == MODE_EDIT;

			if (checkNameAvailable(s, nameEdit, e)) {
				saveName(s, copy);
			}
		}
	}

	/**
	 * Writes the final name into the field first, because createSpell takes the name as a
	 * parameter but updateSpell reads it from the name field. Edit without copy updates in place;
	 * new spells and copies are inserted, with the dice selection and bonus engine cleared before
	 * a copy.
	 */
	public void saveName(final String n, final boolean copy) {
		setNameText(n);
		
		if (!copy && mode != MODE_NEW) {
			if (mode == MODE_EDIT) {
				// isNewSpell is true when changed was never set, so an untouched availability
				// updates directly without a reset; otherwise the user confirms and the update
				// passes true.
				if (isNewSpell()) {
					// la disponibilità nelle classi non è cambiata, quindi salvo direttamente
					updateSpell(false);
				} else {
					// lo chiedo per sicurezza
					ConfirmDialog.showSimpleDialog(new ConfirmDialog.ResultListener() {
						@Override
						public boolean onDialogResult(int requestCode,
								int which, Bundle args, Dialog dialog) {
							updateSpell(true);
							return true;
						}
					}, this, 
					getString(R.string.spell_change_availability),					
					getString(R.string.spell_change_availability_2));
				}
			}
		} else {
			if (copy) {
				dicePicker.clearSelection();
				bonusManager.clearEngine();
			}

			createSpell(n);
		}
	}

	/**
	 * Asynchronous update of the row at spellId with all form values read from the views, plus
	 * resetAvailability and both class bundles. On completion it hides the keyboard, sets result 1
	 * and finishes.
	 */
	public void updateSpell(final boolean resetAvailability) {
		new SaveCharacterTask(asyncFragment, new ExportListener() {
			@Override
			public void onTaskComplete(AsyncTask task, Bundle args,
					Activity activity) {
				KeyboardLayoutListener.hideKeyboard(activity, fab);
				setResult(1);
				activity.finish();
			}
		}, spellId, getTextOf(R.id.txtSpellName), getTextOf(R.id.valueDescription),
				isResistanceYes(), getTextOf(R.id.valueCastTime), getTextOf(R.id.valueRange),
				getTextOf(R.id.valueTarget), getTextOf(R.id.valueDuration), getTextOf(R.id.valueSave),
				dicePicker.onFormulaSaved(getTextOf(R.id.txtSpellName)),
				getTextOf(R.id.valueURL), "" + color,
				getTextOf(R.id.txtSpellSubtitle),
				getTagOf(R.id.valueComponents), tagsView.joinItemsFrom("|", 1),
				handbookSpinner.getSelectedItemId(),
				resetAvailability, pendingBundle, savedBundle, bonusManager);
	}

	public void updateColorIcon() {
		Utils.tintImage(this, color, colorIcon);
	}

	/**
	 * The formula is loaded by id first, then the saved picker state, which may be null, is
	 * applied over it.
	 */
	public void setDice(int id, PageData result) {
		dicePicker.loadFormula(id);
		dicePicker.restoreState(result);
	}

	/**
	 * Validates levels first; then, unless skipNoLearn is set, an empty class list opens a
	 * confirmation whose result reruns validateAndSave with skipNoLearn true and the same copy
	 * flag. A false return stops the current save attempt.
	 */
	public boolean checkClassRows(boolean skipNoLearn, final boolean copy) {
		// mi occupo di controllare che il player abbia scritto qualcosa per ogni
		// classe che può avere la magia

		if (!checkClassLevels()) {
			return false;
		}

		if (!skipNoLearn && classContainer.getChildCount() == 0) {
			ConfirmDialog.showSimpleDialog(new ConfirmDialog.ResultListener() {
				@Override
				public boolean onDialogResult(int requestCode, int which,
						Bundle args, Dialog dialog) {
					validateAndSave(true, copy);
					return true;
				}
			},
			this, 
			getString(R.string.spellcreate_pop_notavailable_title), 
			getString(R.string.spellcreate_pop_notavailable_text));
			return false;
		}

		return true;
	}

	/**
	 * Rejects a blank name, then any name findSpellId finds in this edition; excludeId passes
	 * spellId so the spell's own row does not count. Errors go to the given field with a pulse and
	 * scroll, or to a toast when edit is null, as in the save-as-new dialog.
	 */
	public boolean checkNameAvailable(String name, EditText edit,
									   boolean excludeId) {
		if (!Utils.hasNonBlankText(name)) {
			if (edit != null) {
				Utils.scrollAndNotify(this, edit, R.anim.pulse_up_twice, 
						getString(R.string.type_name_for_content), scrollView, false, 1);
			} else {
				Utils.showToast(this, getString(R.string.type_name_for_content));
			}
			return false;
		}

		Integer checkId = null;
		if (excludeId) {
			checkId = spellId;
		}

		if (database.findSpellId(name, edition, checkId) != null) {
			if (edit != null) {	        	
				Utils.scrollAndNotify(this, edit, R.anim.pulse_up_twice, getString(R.string.name_already_exists), scrollView, false, 1);

			} else {
				Utils.showToast(this, getString(R.string.name_already_exists));
			}
			return false;
		}

		return true;
	}

	/**
	 * Every label and value except the spell power pair gets this activity as click listener, and
	 * value views are enabled, so each opens its dialog through onClick.
	 */
	public void bindViews() {
		for (int id : labelViewIds) {
			View v = findViewById(id);
			if (id == R.id.txtSpellPower) {
				v.setVisibility(View.GONE);
			} else {
				v.setOnClickListener(this);
			}
		}

		for (int id : valueViewIds) {
			View v = findViewById(id);
			if (id == R.id.valueSpellPowerCost) {
				v.setVisibility(View.GONE);
			} else {
				v.setOnClickListener(this);
				v.setEnabled(true);
			}
		}

        colorView.setOnClickListener(this);
		// The add-class button opens the class chooser popup.
		addClassButton.setOnClickListener(CreateSpellActivity.this::onAddClassClicked);

		findViewById(R.id.imgInfo).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				showAvailabilityInfo();
			}
		});
	}

	/**
	 * Looks up the views, creates the dice picker, the tag chip view and two empty class bundles,
	 * and builds the tag suggestions from the database. onRestoreInstanceState later replaces both
	 * bundles when saved state exists.
	 */
	public void initViews() {
		toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        appBar.addOnOffsetChangedListener(this);
		
		scrollView = (NestedScrollView) findViewById(R.id.scrollViewCreaMagia);
		nameEdit = (EditText) findViewById(R.id.txtSpellName);
		descriptionEdit = (EditText) findViewById(R.id.valueDescription);
		urlEdit = (EditText) findViewById(R.id.valueURL);
		dicePicker = new DiceSelector(this, this, 
				findViewById(R.id.diceSelector), true, characterKey);
		addClassButton = findViewById(R.id.add_class);
		colorView = findViewById(R.id.color);
		bonusContainer = findViewById(R.id.container_bonus);
		colorIcon = (ImageView) colorView.findViewById(R.id.icon);
		classContainer = (LinearLayout) findViewById(R.id.contenitore_conosciMagia);
		handbookSpinner = (AutoCompleteSpinnerManuali) findViewById(R.id.sp_handbook);
		handbookEditor = findViewById(R.id.v_handbook_editor);
		currentDialogType = null;
		pendingBundle = new Bundle();
		savedBundle = new Bundle();
		tagsView = new TagChipsView(this, (LinearLayout) findViewById(R.id.tagContainer), true);
		tagAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_singleline_light, R.id.text1, loadDescriptors());
		yesText = getString(R.string.yes);
		noText = getString(R.string.no);

		// imposto il risultato come fallito, se salvo esegue un altro setResult
		setResult(0);
	}

	/**
	 * Asks once for a circle from 0 to 9 that applies to every chosen class. For point-based
	 * classes a second dialog asks for points before rows are added; otherwise rows are added at
	 * once with 0 points and the popup's list is refreshed if it is still attached.
	 */
	public void addClassesWithLevel(final ArrayList list, final ContentValues values, final boolean hasPoints) {
		if (list != null && list.size() != 0) {
			ConfirmDialog.showNumberDialog(new ConfirmDialog.ResultListener() {
				@Override
				public boolean onDialogResult(int requestCode,
											  int which, Bundle args, Dialog dialog) { 
					int value = args.getInt("selectedNumber");

					if (hasPoints) {
						addClassesWithPoints(list, values, value);
					} else {
						addClassesFromList(list, values, value, 0);

						// salvo e aggiorno le nuove classi
						if (choiceFragment != null) {
							choiceFragment.refreshClassList();
						}
					}
					return true;
				}
			}, this,
			getString(R.string.spellcreate_availability_input_level_title),
			getString(R.string.spellcreate_availability_input_level_text),
			true, false, 0, 9, 0, getString(R.string.ok), R.style.Tasto_blu_pieno);
		}
	}

	/**
	 * Second step for point-based classes: adds the rows with the circle from the first dialog and
	 * the points entered here, then refreshes the popup's list if it is still attached.
	 */
	public void addClassesWithPoints(final ArrayList lista, final ContentValues values, final int circle) {
		if (lista != null && lista.size() != 0) {
			ConfirmDialog.showNumberDialog(new ConfirmDialog.ResultListener() {
				@Override
				public boolean onDialogResult(int requestCode,
											  int which, Bundle args, Dialog dialog) { 
					int value = args.getInt("selectedNumber");

					addClassesFromList(lista, values, circle, value);

					// salvo e aggiorno le nuove classi
					if (choiceFragment != null) {
						choiceFragment.refreshClassList();
					}
					return true;
				}
			}, this,
			getString(R.string.spellcreate_availability_input_points_title),
			getString(R.string.spellcreate_availability_input_points_text),
			false, true, 0, null, 1, getString(R.string.ok), R.style.Tasto_blu_pieno);
		}
	}

	/**
	 * Opens the dialog for one field and records its title in currentDialogType, the key
	 * applyDialogValue and onDialogNext compare against. Components, resistance and tags use
	 * custom layouts whose save and next buttons route through onClick; the other titles use an
	 * adapter dialog with suggestions from getDialogOptions.
	 */
	public void showValueDialog(final String title, String oldVal) {
		saveFormatText();

		currentDialogType = title;
		// gestisco i dialog per il salvataggio valori
		if (title.equals(getString(R.string.spell_components))) {
			// se sto modificando i componenti
			dialog = new Dialog(this, R.style.MioDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.popup_create_spell_components);
			dialog.show();
			// stabilisco i comportamenti dei pulsanti
			dialog.findViewById(R.id.bt_save).setOnClickListener(this);
			dialog.findViewById(R.id.saveAndNextPopup).setOnClickListener(this);

			// oldVal is the stored components string; each box is checked when its code occurs
			// anywhere in it.
			if (oldVal.contains(getString(R.string.DB_spell_components_V)))
				((CheckBox) dialog.findViewById(R.id.cb_1)).setChecked(true);
			if (oldVal.contains(getString(R.string.DB_spell_components_S)))
				((CheckBox) dialog.findViewById(R.id.cb_2)).setChecked(true);
			if (oldVal.contains(getString(R.string.DB_spell_components_M)))
				((CheckBox) dialog.findViewById(R.id.cb_3)).setChecked(true);
			if (oldVal.contains(getString(R.string.DB_spell_components_F)))
				((CheckBox) dialog.findViewById(R.id.cb_4)).setChecked(true);
			if (oldVal.contains(getString(R.string.DB_spell_components_D)))
				((CheckBox) dialog.findViewById(R.id.cb_5)).setChecked(true);
			if (oldVal.contains(getString(R.string.DB_spell_components_X)))
				((CheckBox) dialog.findViewById(R.id.cb_6)).setChecked(true);
		} else if (title.equals(getString(R.string.spellresistance))) {
			// se sto modificando la resistenza magica
			dialog = new Dialog(this, R.style.MioDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.popup_create_spell_spellres);
			dialog.show();
			// stabilisco i comportamenti dei pulsanti
			dialog.findViewById(R.id.bt_save).setOnClickListener(this);
			dialog.findViewById(R.id.saveAndNextPopup).setOnClickListener(this);

			// A value matching neither yes nor no leaves both radio buttons unchecked, which
			// applyDialogValue rejects until one is picked.
			if (oldVal.equals(yesText)) {
				((RadioButton) dialog.findViewById(R.id.radioButton1))
						.setChecked(true);
			}

			if (oldVal.equals(noText)) {
				((RadioButton) dialog.findViewById(R.id.radioButton2))
						.setChecked(true);
			}
		} else if (title.equals(getString(R.string.spell_tags_dialog_title))) {
			// se sto modificando i tag
			dialog = new Dialog(this, R.style.MioDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// The keyboard is kept visible and the window resizes, so the growing list of tag
			// fields stays reachable.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
			);


			dialog.setContentView(R.layout.popup_std_create_rows);
			dialog.show();

			((TextView) dialog.findViewById(R.id.txt1)).setText(title);
			((TextView) dialog.findViewById(R.id.txt2))
					.setText(R.string.spell_tags_dialog_text);

			// Starts with one empty field; addTagField appends more as the user types.
			addTagField();

			// stabilisco i comportamenti dei pulsanti
			Button saveButton = (Button) dialog.findViewById(R.id.bt_save);
			saveButton.setOnClickListener(this);

			saveButton = (Button) dialog.findViewById(R.id.saveAndNextPopup);
			saveButton.setVisibility(View.VISIBLE);
			saveButton.setOnClickListener(this);
		} else {
			// nelle altre valorizzazioni mi muovo usando valori suggeriti dal
			// database
			// preparo un cursore con i valori suggeriti dal database (se ce n'é)
			ArrayAdapter<String> spinnerArrayAdapter;


			spinnerArrayAdapter = new ArrayAdapter<String>(this,
					R.layout.spinner_item_singleline_light, R.id.text1,
					getDialogOptions(title));


			dialog = ConfirmDialog.showAdapterDialog(new ConfirmDialog.ResultListener() {
				@Override
				public boolean onDialogResult(int requestCode, int which,
						Bundle args, Dialog dialog) {
					// Result 0 saves and closes, 2 saves and opens the next dialog; other codes do
					// nothing here.
					switch (which) {
						case 0:
							confirmDialog();
							break;
						case 2:
							onDialogNext();
							break;
					}
					return true;
				}
			}, this, title, null, oldVal,
			null, null, spinnerArrayAdapter,
			true, true, true, false, false, getString(R.string.save),
			R.style.Tasto_blu_pieno);
		}
	}

	/**
	 * Pressing done or next on the name field opens the school dialog, which starts the dialog
	 * chain.
	 */
	public void setNameListener() {
		nameEdit.setOnEditorActionListener(this);
	}

	/**
	 * Each row's level must be non-empty and at most 9; the first bad row is shaken and scrolled
	 * to, and the check stops there. For example "10" fails the range check while "0" passes.
	 */
	public boolean checkClassLevels() {
		// controlla il contenuto delle righe e restituisce vero se é valido
		for (int i = 0; i < classContainer.getChildCount(); i++) {
			String s = ((EditText) classContainer.getChildAt(i).findViewById(
					R.id.conosciMagiaLivello)).getText().toString();

			// controllo che i livelli siano entro il range permesso
			if (s.equals("")) {
				Utils.collapseView(this, classContainer);
				Utils.scrollAndNotify(this, classContainer.getChildAt(i),
						R.anim.agita_orizz,
						getString(R.string.insert_circle_know_spell), 
						scrollView, false, 1);

				return false;
			} else if (Integer.parseInt(s) > 9) {
				Utils.collapseView(this, classContainer);
				Utils.scrollAndNotify(this, classContainer.getChildAt(i), R.anim.agita_orizz,
						getString(R.string.error_circle_range), scrollView, false, 1);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onBonusOpened() {
	}

	/**
	 * Returns true while changed is unset, whatever the mode.
	 */
	public boolean isNewSpell() {
		return !changed;
	}

	/**
	 * The bar counts as collapsed when the offset equals minus the full range: with a range of
	 * 300, an offset of -300 gives 0. Expanding invalidates the menu once, on leaving the
	 * collapsed state, so onPrepareOptionsMenu can swap the save item.
	 */
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// mi calcolo il totale entro il quale posso scroller
		if (scrollRange == -1) {
			scrollRange = appBarLayout.getTotalScrollRange();
		}
		if (scrollRange + verticalOffset == 0) {
			collapsed = true;
			invalidateOptionsMenu();
		} else if (collapsed) {
			collapsed = false;
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onReset() {
		// mostro un messaggio esplicativo e chiudo l'attivitá
		Utils.showToast(this, getString(R.string.background_content_updated));

		finish();
	}

	/**
	 * Inflates a row into classContainer and records the class in pendingBundle under its id-based
	 * keys; with check true the same data also goes to savedBundle. A circle of -1 writes no level
	 * key and leaves the field blank. Points are shown only for classes the database marks as
	 * point-based, and only when above 0. The checkbox tag holds the id as a string, which
	 * onClick, onTextChanged and disattivataCheckBoxClasse parse back.
	 */
	public void addClassRow(String n, int id, int circle, int points,
							 boolean learn, boolean check) {
		getLayoutInflater().inflate(R.layout.recycler_std_item_checkbox, classContainer);
		// Inflating with the container as root attaches the row, so the new row is the container's
		// last child.
		View view = classContainer.getChildAt(classContainer.getChildCount() - 1);
		CheckBox conosciMagiaClasse = (CheckBox) view
				.findViewById(R.id.conosciMagiaClasse);
		CheckBox conosciMagiaAttuale = (CheckBox) view
				.findViewById(R.id.conosciMagiaPgAttuale);
		TextInputLayout lay1 = (TextInputLayout) view
				.findViewById(R.id.lay_1);
		EditText levelEdit = (EditText) view
				.findViewById(R.id.conosciMagiaLivello);
		TextInputLayout lay2 = (TextInputLayout) view
				.findViewById(R.id.lay_2);
		EditText pointsEdit = (EditText) view
				.findViewById(R.id.conosciMagiaPunti);

		boolean puntiUtilizzati = database.isPointsBased(id);
		conosciMagiaClasse.setText(n);

		// aggiungo la chiave a tempKeys se non c'é
		ArrayList<Integer> tempKeys = pendingBundle.getIntegerArrayList("chiavi");
		if (tempKeys == null) {
			tempKeys = new ArrayList<Integer>();
		}
		if (!tempKeys.contains(id)) {
			tempKeys.add(id);
		}
		// e salvo l'array stesso
		pendingBundle.putIntegerArrayList("chiavi", tempKeys);
		// con lo stesso id salvo il livello
		pendingBundle.putString(id + "_nome", n);
		if (circle != -1) {
			pendingBundle.putInt(id + "_circolo", circle);
		}
		if (puntiUtilizzati && points != -1) {
			pendingBundle.putInt(id + "_punti", points);
		}
		pendingBundle.putBoolean(id + "_impara", learn);

		if (check) {
			ArrayList<Integer> tempKeys2 = savedBundle
					.getIntegerArrayList("chiavi");
			if (tempKeys2 == null) {
				tempKeys2 = new ArrayList<Integer>();
			}
			if (!tempKeys2.contains(id)) {
				tempKeys2.add(id);
			}
			savedBundle
					.putIntegerArrayList("chiavi", tempKeys2);
			savedBundle.putString(id + "_nome", n);
			if (points != -1) {
				savedBundle.putInt(id + "_circolo", circle);
			}
			if (points != -1) {
				savedBundle.putInt(id + "_punti", points);
			}
			savedBundle.putBoolean(id + "_impara", learn);
		}

		// imposto il comportamento della checkBox
		conosciMagiaClasse.setChecked(true);
		conosciMagiaClasse.setOnClickListener(this);
		// questo tag mi serve a riconoscere a quale classe si sta riferendo il dialog. in teoria potrei usare una stringa, ma è più pratico gestirci un int...
		conosciMagiaClasse.setTag("" + id);

		// se sto inserendo un pg esistente, in creazione, abilito l'altra checkbox
		if (mode == MODE_NEW && database.isKnownBy(characterKey, id, true)) {
			conosciMagiaAttuale.setVisibility(View.VISIBLE);
			conosciMagiaAttuale.setText(getString(R.string.spellcreate_learn_with)
					+ " " + characterName);
			conosciMagiaAttuale.setOnClickListener(this);
		}

		if (puntiUtilizzati) {
			if (points > 0) {
				pointsEdit.setText("" + points);
			}
			lay2.setVisibility(View.VISIBLE);
			pointsEdit.addTextChangedListener(this);
		}
		if (circle != -1) {
			levelEdit.setText("" + circle);
		}
		lay1.setVisibility(View.VISIBLE);
		// Both fields report to this activity's onTextChanged, which writes the typed numbers into
		// pendingBundle.
		levelEdit.addTextChangedListener(this);

		formatEditor.bindFocus(levelEdit, false);
		formatEditor.bindFocus(pointsEdit, false);
	}

	/**
	 * Reads the resistance field back to a boolean: the no text gives false, the yes text true,
	 * and anything else, such as an empty field, gives true only for edition 0.
	 */
	public boolean isResistanceYes() {
		boolean yesPerDefault = edition == 0;
		String resSpell = ((EditText) findViewById(R.id.valueSpellres)).getText()
				.toString();
		
		if (resSpell.equals(noText)) {
			return false;
		} else if (resSpell.equals(yesText)) {
			return true;
		}
		
		return yesPerDefault;
	}

	@Override
	public void onUrisChanged(Uri... changedUris) {
	}

	/**
	 * Returns "" when the view has no text, so the save tasks get no null from here.
	 */
	public String getTextOf(int textViewId) {
		TextView temp = (TextView) findViewById(textViewId);
		return temp.getText() != null ? temp.getText().toString() : "";
	}

	/**
	 * Used for the components field, whose tag holds the stored string; a view without a tag
	 * yields "".
	 */
	public String getTagOf(int textViewId) {
		return ((EditText) findViewById(textViewId)).getTag() != null ? ((EditText) findViewById(textViewId))
				.getTag().toString()
				: "";
	}

	/**
	 * Stores the new color, marks the form changed and retints the icon; saving sends the color as
	 * a decimal string.
	 */
	@Override
	public void onColorPicked(int newColor) {
		color = newColor;
		markChanged();
		updateColorIcon(); 
	}

	/**
	 * Sets mode and, in edit mode, spellId. Missing extras mean a new spell; extras without the
	 * mode key read 0, which is also MODE_NEW, and an edit intent without an id reads 0 as the id.
	 */
	public void readIntentExtras() {
		// controllo se ho ricevuto l'id dell'incantesimo da modificare
		if (getIntent().getExtras() != null) {
			mode = getIntent().getExtras().getInt(MODE_EXTRA_KEY);
			if (mode == MODE_EDIT) {
				spellId = getIntent().getExtras().getInt(ID_EXTRA_KEY);
			}
		} else {
			mode = MODE_NEW;
		}
	}

	public String getNameText() {
		return nameEdit.getText().toString();
	}

	@Override
	public void onBonusMessage(String message) {
		Utils.showSnackbarShort(this, message, true);
	}

	@Override
	public String getListTitle() {
		return getNameText();
	}

	/**
	 * Appends an autocomplete field to the tags dialog, using the shared descriptor adapter and
	 * this activity for editor actions. Its watcher keeps an empty field at the end: typing while
	 * the last field also has text appends a new empty field, and clearing a field that is not the
	 * last removes it.
	 */
	public View addTagField() {
		final LinearLayout tagContainer = (LinearLayout) dialog
				.findViewById(R.id.contenitore);
		// aggiungo un nuovo view autocomplete
		final AutoCompleteTextView newEditText = (AutoCompleteTextView) this.getLayoutInflater()
				.inflate(R.layout.edittext_tags_dialog, null);
		newEditText.setAdapter(tagAdapter);
		newEditText.setOnEditorActionListener(this);
		// aggiungo un watcher che verifica se l'autocomplete è vuoto
		newEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// l'ultima riga del contenitore è sempre un autocomplete
				AutoCompleteTextView currentEdit = (AutoCompleteTextView) tagContainer
						.getChildAt(tagContainer.getChildCount() - 1);

				// With fields "fire" and "", typing into the last one makes it and the last field
				// the same non-empty view, so a third, empty field is added; typing into "fire"
				// instead adds nothing because the last field is still empty.
				if (!newEditText.getText().toString().equals("")) {
					if (!currentEdit.getText().toString().equals("")) {
						CreateSpellActivity.this.addTagField();
					}
				} else if (tagContainer.indexOfChild(newEditText) != tagContainer
						.getChildCount() - 1) {

					tagContainer.removeView(newEditText);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}
		});
		tagContainer.addView(newEditText);
		return newEditText;
	}

	/**
	 * Maps a dialog title to a column of the Magie table and returns that column's values as
	 * suggestions; titles without a column return null. The array is sized from the cursor count,
	 * so an empty result gives an empty array.
	 */
	public String[] getDialogOptions(String dialogTitle) {
		
		String whichCol = null;
		if (dialogTitle.equals(getString(R.string.spell_school))) {
			whichCol = "scuola";
		} else if (dialogTitle.equals(getString(R.string.spell_range))) {
			whichCol = "raggio_azione";
		} else if (dialogTitle.equals(getString(R.string.spell_target))) {
			whichCol = "bersaglio";
		} else if (dialogTitle.equals(getString(R.string.spell_save))) {
			whichCol = "tiro_salv";
		} else if (dialogTitle.equals(getString(R.string.spell_cast_time))) {
			whichCol = "tempo_casting";
		} else if (dialogTitle.equals(getString(R.string.spell_duration))) {
			whichCol = "durata";
		} else {
			return null;
		}

		Cursor cursor = database.queryValues("Magie", whichCol);
		String[] options = new String[cursor.getCount()];
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); ++i) {
				options[i] = cursor.getString(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return options;
	}

	/**
	 * Zero clicks come from the add chip and open the tags dialog with no previous value; any
	 * other click only marks the form changed.
	 */
	@Override 
	public void onItemClick(TagChipsView.TagChip item, int clicks) {
		saveFormatText();

		if (clicks == 0) {
			// è il pulsante che aggiunge un nuovo elemento, mostro il dialog
			showValueDialog(getString(R.string.spell_tags_dialog_title), "");
		} else {
			// ho cliccato un tag
			markChanged();
		}
	}

	/**
	 * Each stored value is a '|'-separated list; parts are upper-cased and duplicates dropped, so
	 * rows "fire|Air" and "FIRE" give FIRE and AIR. Null rows are skipped.
	 */
	public String[] loadDescriptors() {
		// se possibile, carico dal database la lista di descrittori da utilizzare
		// come suggerimenti per l'autocompletamento della ricerca
		
		Cursor cursore = database.queryValues("Magie", "descrittori");

		ArrayList<String> tags = new ArrayList<String>();
		if (cursore.moveToFirst()) {
			for (int i = 0; i < cursore.getCount(); ++i) {
				String temp = cursore.getString(0);
				
				if (temp != null) {
					// The pipe is escaped because split takes a regular expression, where a bare
					// '|' matches the empty string and would split between every character.
					for (String s : temp.split("\\|")) {
						if (!tags.contains(s.toUpperCase())) {
							//non reinserisco tag già presenti
							tags.add(s.toUpperCase());
						}
					}
				}
				
				cursore.moveToNext();
			}
		}
		cursore.close();

		return tags.toArray(new String[tags.size()]);
	}

	/**
	 * Only value ids 13 and 14 mark the form changed.
	 */
	@Override
	public void onValueSet(int valueId, Integer newValue, DiceFormula newDice) {
		if (valueId == 13 || valueId == 14) {
			markChanged();
		}
	}

	/**
	 * Fills the form from the details cursor by column position: 0 name, 1 subtitle, 2 range, 3
	 * target, 4 duration, 5 saving throw, 6 stored components, 7 resistance, 8 cast time, 9
	 * description, 10 color, 11 URL, 12 optional dice id; descriptors and handbook are read by
	 * column name. A missing row shows a message and finishes.
	 */
	public void loadSpell() {
		Cursor c = database.getSpellDetails(spellId);

		if (c.moveToFirst() == false) {
			// chiudo il cursore
			c.close();
			// avviso
			Utils.showToast(this, getString(R.string.spell_error_no_id));
			// chiudo
			this.finish();
			return;
		}

		// disabilito focusable in touch mode
		nameEdit.setFocusableInTouchMode(false);
		// scrivo il nome
		setNameText(c.getString(0));
		// riabilito focusable in touch mode
		Utils.enableFocusInTouchMode(nameEdit, 100);
		// scrivo la scuola|livello e gli altri dati
		((TextView) findViewById(R.id.txtSpellSubtitle)).setText(c.getString(1));

		((EditText) findViewById(R.id.valueRange)).setText(c.getString(2));
		((EditText) findViewById(R.id.valueTarget)).setText(c.getString(3));
		((EditText) findViewById(R.id.valueDuration)).setText(c.getString(4));
		((EditText) findViewById(R.id.valueSave)).setText(c.getString(5));
		((EditText) findViewById(R.id.valueCastTime)).setText(c.getString(8));
						
		// carico i componenti tradotti
		EditText componentsEdit = ((EditText) findViewById(R.id.valueComponents));
		// The stored string goes into the tag and its translation into the text, as
		// applyDialogValue does after the components dialog.
		componentsEdit.setTag(c.getString(6));
		componentsEdit.setText(SpellListLoader.getComponentsText(this, c.getString(6)));
		
		// Only the exact strings "FALSE" and "TRUE" set the field; any other value leaves it as it
		// was, and isResistanceYes then falls back to the edition default.
		if (c.getString(7).equals("FALSE")) {
			((EditText) findViewById(R.id.valueSpellres)).setText(noText);
		} else if (c.getString(7).equals("TRUE")) {
			((EditText) findViewById(R.id.valueSpellres)).setText(yesText);
		}
		
		descriptionEdit.setText(c.getString(9));
		formatEditor.attachPreviewWatcher(true, descriptionEdit);
		
		urlEdit.setText(c.getString(11));
		// Color is read as an int here, while saving sends it as a decimal string.
		color = c.getInt(10);
		
		if (!c.isNull(12)) {
			//dc_id in edit mode
			setDice(c.getInt(12), null);
		}
		
		loadTags(c.getString(c.getColumnIndex("descrittori")));
		
		handbookSpinner.selectItemWithRestrictedWarning(
				c.getInt(c.getColumnIndex("so_pk")), true);
		
		c.close();
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Called when a class checkbox is unchecked: marks availability changed, removes the
	 * checkbox's parent row and clears the class from pendingBundle using the id in the checkbox
	 * tag. savedBundle is left untouched.
	 */
	public void disattivataCheckBoxClasse(View classBox) {
		saveFormatText();

		changed = true;
		markChanged();
		View t = (View) classBox.getParent();
		// leggo il tag dalla casella di testo
		int id = Integer.parseInt(classBox.getTag().toString());
		// elimino la riga
		classContainer.removeView(t);

		Utils.collapseView(this, classBox);

		// rimuovo la chiave specifica
		removeClassEntry(id);
	}

	/**
	 * The format engine gets the first chance, then the bonus editor; only then does the default
	 * behavior close the activity with the result set so far, 0 from initViews unless a save ran.
	 */
	@Override
	public void onBackPressed() {
		if (saveFormatText()) {
			// handled by the format engine
			return;
		}

		if (bonusManager != null && bonusManager.handleBackPress()) {
			// back press intercepted by the bonus manager
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Dispatches clicks from the form, the class rows and the custom dialogs. A label and its
	 * value open the same dialog, prefilled with the field's current text; components pass the
	 * stored tag instead.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_save:
				confirmDialog();
				break;

			case R.id.saveAndNextPopup:
				onDialogNext();
				break;

			case R.id.conosciMagiaClasse:
				if (((CheckBox) v).isChecked() == false) {
					// elimino la riga dal contenitore e la chiave dal bundle
					disattivataCheckBoxClasse(v);
				}
				break;

			// The class id comes from the class checkbox in the same row, and the "_impara" flag
			// in pendingBundle follows this checkbox.
			case R.id.conosciMagiaPgAttuale:
				// recupero il pulsante
				CheckBox pulsante = (CheckBox) v;
				// cerco la chiave della classe nel tag della checkbox a fianco
				View classRow = (View) v.getParent();
				int chiave = Integer.parseInt(classRow.findViewById(R.id.conosciMagiaClasse).getTag().toString());
				// modifico lo stato del pg
				pendingBundle.putBoolean(chiave + "_impara", pulsante.isChecked());
				break;

			case R.id.txtSpellSave:
			case R.id.valueSave:
				showValueDialog(getString(R.string.spell_save), ((EditText) findViewById(R.id.valueSave)).getText().toString());
				break;

			case R.id.txtSpellResist:
			case R.id.valueSpellres:
				showValueDialog(getString(R.string.spellresistance), ((EditText) findViewById(R.id.valueSpellres))
								.getText().toString());
				break;

			case R.id.txtSpellComponents:
			case R.id.valueComponents:
				showValueDialog(getString(R.string.spell_components),
						getTagOf(R.id.valueComponents));
				break;

			case R.id.txtSpellCastTime:
			case R.id.valueCastTime:
				showValueDialog(getString(R.string.spell_cast_time),
						((EditText) findViewById(R.id.valueCastTime)).getText()
								.toString());
				break;

			case R.id.txtSpellRange:
			case R.id.valueRange:
				showValueDialog(getString(R.string.spell_range),
						((EditText) findViewById(R.id.valueRange)).getText()
								.toString());
				break;

			case R.id.txtSpellSubtitle:
				showValueDialog(getString(R.string.spell_school), ((TextView) v)
						.getText().toString());
				break;

			case R.id.txtSpellTarget:
			case R.id.valueTarget:
				showValueDialog(getString(R.string.spell_target),
						((EditText) findViewById(R.id.valueTarget)).getText()
								.toString());
				break;


			case R.id.txtSpellDuration:
			case R.id.valueDuration:
				showValueDialog(getString(R.string.spell_duration),
						((EditText) findViewById(R.id.valueDuration)).getText()
								.toString());
				break;

			case R.id.color:
				onColorClicked();
				break;
		}
	}

	/**
	 * configure is set up before super.onCreate. After that the order matters: readIntentExtras
	 * sets mode and spellId for the bonus editor and the loading, and initFormatEditor precedes
	 * loadClassRows because rows bind focus to it. With saved state onCreate returns before
	 * loading anything, and onRestoreInstanceState rebuilds the form.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		configure(false, R.layout.edit_spell, R.style.MioTemaIncantesimi_Scuro, this, null)
				.setCoordinatorEnabled(true)
				.setEventListener(this)
				.setBackButtonListeners(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveSpell();
					}          
				}, null)
				.setFabListeners(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveSpell();
					}
				}, new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showSaveHint();
						return true;
					}
				});


		super.onCreate(savedInstanceState);

		readIntentExtras();
		initViews();
        bindViews();
        initDicePicker();
        initFormatEditor();
		setNameListener();
		initBonusManager(savedInstanceState);

		if (mode == MODE_NEW) {
			toolbarLayout.setTitle(getString(R.string.menu_new_spell));

			if (savedInstanceState != null) {
				return;
			}

			updateColorIcon();

			loadTags(null);

			handbookSpinner.selectItemWithRestrictedWarning(-1, false);
		} else if (mode == MODE_EDIT) {
			toolbarLayout.setTitle(getString(R.string.menu_edit_spell));

			if (savedInstanceState != null) {
				return;
			}
			// Class rows load before the spell itself, with backup false so the container starts
			// empty.
			loadClassRows(false);

			loadSpell();
			updateColorIcon();
		} else {
			// An unknown mode leaves the form empty and attaches no watchers.
			return;
		}

		attachTextWatchers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated here; onPrepareOptionsMenu inflates the menu each time the menu is
		// prepared.
		return true;
	}

	/**
	 * Without a key event only done and next count; with a key event only IME_NULL key-down
	 * counts, and key-up is consumed without acting. On the name field it opens the school dialog;
	 * on an autocompl_1 field it acts only in the last row, collapsing the container and
	 * refocusing that field.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (event == null) {		
			if (actionId != EditorInfo.IME_ACTION_DONE && 
					actionId != EditorInfo.IME_ACTION_NEXT) {
				//non interessa
				return false;
			}
		} else if (actionId != EditorInfo.IME_NULL) {
			return false;
		}	else if (event.getAction() != KeyEvent.ACTION_DOWN) {
			// gestisco solo la pressione del tasto, non il rilascio
			return true;
		}

		if (view.getId() == R.id.txtSpellName) {
			// carico un dialog abbinato a quanto presente nel text view
			TextView text = ((TextView) findViewById(R.id.txtSpellSubtitle));
			showValueDialog(getString(R.string.spell_school), text.getText().toString());
		} else if (view.getId() == R.id.autocompl_1) {
			LinearLayout currentCont = (LinearLayout) view.getParent();
			if (currentCont.indexOfChild(view) != currentCont
					.getChildCount() - 1) {
				// NON sono nell'ultima riga, skippo
				return false;
			}

			Utils.collapseView(this, currentCont);

			view.requestFocus(); // porta il focus sull'ultimo elemento.
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Delete, save and save-as-new return true; other items go to the base class.
		switch (item.getItemId()) {
			case R.id.menu_delete:
				confirmDelete();
				break;

			case R.id.menu_save:
				validateAndSave(false, false);
				break;

			case R.id.menu_save_as_new:
				validateAndSave(false, true);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Delete and save-as-new appear only in edit mode. While the toolbar is collapsed the save
	 * item shows and the blank item hides; when expanded the description preview is closed
	 * instead.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_spell, menu);
		if (mode == MODE_EDIT) {
			menu.findItem(R.id.menu_delete).setVisible(true);
			menu.findItem(R.id.menu_save_as_new).setVisible(true);
		}

		if (collapsed) {
			//se la toolbar è collassata sollevo il pulsante salva
			menu.findItem(R.id.menu_save).setVisible(true);
			menu.findItem(R.id.menu_blank).setVisible(false);
		} else {
			//il contrario
			saveFormatText();
		}

		Utils.tintMenuIcons(this, menu, false);
		return true;
	}

	/**
	 * Restores in the order the form needs: both class bundles, then rows rebuilt from
	 * pendingBundle, then color, the changed flag, chips, dice state, handbook and the stored
	 * components tag, and finally the watchers. Keys match those written in onSaveInstanceState.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// in esecuzione normale non serve a nulla
		// serve invece quando il salvataggio viene simulato 
		// . ad esempio quando ruoto il dispositivo
		// assegno i valori ai bundle di supporto
		savedBundle = savedInstanceState.getBundle("datiTppkGiaSalvati");
		pendingBundle = savedInstanceState.getBundle("datiTppkDaSalvare");
		restoreClassRows();
		// recupero il colore salvato
		color = savedInstanceState.getInt("colore");
		changed = savedInstanceState.getBoolean("cambiatoQualcosa");
		ArrayList<TagChipsView.TagChip> chips = savedInstanceState.getParcelableArrayList("tags");
		tagsView.setItemsList(chips, null);
		
		PageData diceState = null;
		if (savedInstanceState.getSerializable("diceStatus") != null) {
			diceState = 
				(PageData) savedInstanceState.getSerializable("diceStatus");
		}
		// When no dice id was saved, -1 is passed.
		setDice(savedInstanceState.getInt("dc_pk", -1), diceState);
		
		// aggiorno il colore
		updateColorIcon();
		// seleziono il manuale
		handbookSpinner.selectItemWithRestrictedWarning(
				savedInstanceState.getInt("manuale", -1), false);

		((EditText) findViewById(R.id.valueComponents)).setTag(savedInstanceState.getString("componentiDB"));
		// questi vanno aggiunti sempre
		attachTextWatchers();
	}

	/**
	 * Saves what the views do not keep on their own: class bundles, color, dice id and state,
	 * handbook id, changed flag, stored components string and chips. The bonus state goes under
	 * "statoBonus", which initBonusManager reads in onCreate rather than onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// salvo il colore selezionato
		outState.putInt("colore", color);
		outState.putInt("dc_pk", dicePicker.getSelectedId());
		outState.putSerializable("diceStatus", dicePicker.getState());
		outState.putInt("manuale", handbookSpinner.getSelectedItemId());
		outState.putBundle("datiTppkGiaSalvati", savedBundle);
		outState.putBundle("datiTppkDaSalvare", pendingBundle);
		outState.putBoolean("cambiatoQualcosa", changed);
		outState.putString("componentiDB", getTagOf(R.id.valueComponents));
		outState.putParcelableArrayList("tags", tagsView.getItems());

		if (bonusManager != null) {
			outState.putBundle("statoBonus", bonusManager.saveState());
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Receives edits from the level and points fields of class rows, which addClassRow registers.
	 * The row is the container's focused child and the field is the current focus; an empty field
	 * removes its key, otherwise the text is parsed as an int, so typing "3" in a level field
	 * stores 3 under "<id>_circolo".
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// se ho cambiato un valore della classe modifico la key
		changed = true;
		markChanged();

		// recupero il campo in modifica e la riga della classe a cui appartiene
		EditText edit = (EditText) getCurrentFocus();
		View vista = (View) classContainer.getFocusedChild();
		// e salvo la chiave
		int id = Integer.parseInt(vista.findViewById(R.id.conosciMagiaClasse)
				.getTag().toString());

		switch (edit.getId()) {
			case R.id.conosciMagiaLivello:
				if (s.toString().equals("")) {
					// non ci sono valori, quindi lo rimuovo
					pendingBundle.remove(id + "_circolo");
				} else {
					// se ho caratteri posso tradurli in int e salvarli
					pendingBundle.putInt(id + "_circolo",
							Integer.parseInt(s.toString()));
				}
				break;

			case R.id.conosciMagiaPunti:

				if (s.toString().equals("")) {
					// non ci sono valori, quindi lo rimuovo
					pendingBundle.remove(id + "_punti");
				} else {
					// se ho caratteri posso tradurli in int e salvarli
					pendingBundle.putInt(id + "_punti",
							Integer.parseInt(s.toString()));
				}
				break;
		}
	}
}
