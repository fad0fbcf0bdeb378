/*
 * Shows the classes of one spellbook in a grouped list and lets the user edit, for one class at a
 * time, its charges per circle, reference stat, prepared counts and defence and attack formulas.
 * loadSpellbookCursor reads the rows from CharacterDatabase, caches each row as a Bundle keyed by
 * its id, and sorts it into header and row cursors that are merged for the RecyclerView adapter. A
 * click on a row calls openSpell, which slides in the edit panel, rebuilds the pager pages, binds
 * their controls and fills them from the cached Bundle; the save button validates, writes to the
 * database and reloads the list. The busy flag keeps the show and hide animations from
 * overlapping. The DialogListener methods pass their events on to the outer callback, and back
 * presses are first used to step back a page or close a panel.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.Set;

/**
 * Dialogo delle impostazioni del libro incantesimi.
 * <p>
 * Gestisce la lista delle classi del libro e le relative cariche per circolo.
 */
public class SpellSettingsDialog extends BaseDialog2 implements BaseDialog2.DialogListener {

	// ---------------------------------------------------------------------------------------------
	// VARIABILI
	// ---------------------------------------------------------------------------------------------
	// RECYCLERVIEW
	private RecyclerView spellList;
	/**
	 * Created on the first refreshList call and reused after that through swapCursor, so the
	 * layout manager and item listener are set only once.
	 */
	private SpellSettingsAdapter spellAdapter;

	// CURSOR
	private MatrixCursor enabledGroup, multiclassGroup, unavailableGroup, availableGroup;
	/**
	 * All eight cursors share the same columns: those of the database result plus the recycler
	 * type column. The Group cursors hold at most one header row each, and the Spells cursors hold
	 * the class rows.
	 */
	private MatrixCursor enabledSpells, multiclassSpells, unavailableSpells, availableSpells;
	/**
	 * The cursor handed to the adapter; it is replaced by a new MergeCursor on every load.
	 */
	private MergeCursor mergedCursor;

	// PAGER
	private ViewPager pager;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Kept so that setupPager can remove the previous listener before adding a new one; otherwise
	 * each reopening of the panel would stack one more listener on the pager.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener;

	// ELEMENTI GRAFICI UI GENERALI
	private View
			backButton, nextButton, saveButton, helpButton,
			infoContainer3, closeInfoButton,
			editPanel, pageBackground;

	private TextView
			titleText, subtitleText, infoText3, editorName;

	// PAGINA PRINCIPALE
	private View
			mainPage,
			psionicPanel, preparedPanel, chargesPanel, chargesLayout, statisticsPanel,
			multiclassHint;

	/**
	 * Shown only when fillFields allows a multiclass choice; radioVisibleAndChecked reads
	 * multiclassRadio's visibility as well as its checked state.
	 */
	private RadioButton chargesSetRadio, multiclassRadio;

	private EditText
			preparedValue, psionicValue, cantripsValue;

	private Spinner statSpinner;

	/**
	 * Index i pairs circle i (0 to 9) with its field and its box; a checked box stores "-1" in the
	 * matching field and hides it.
	 */
	private EditText[]  circleValues;
	private CheckBox[]  circleChecks;

	// PAGINA DEFENSE
	private View defencePage;

	private CheckBox
			dcBaseCheck, dcProfCheck, dcStatCheck, dcCircleCheck;

	private EditText
			dcBaseValue, dcNote;

	// PAGINA ATTACK
	private View attackPage;

	private CheckBox
			attackBaseCheck, attackProfCheck, attackStatCheck, attackCircleCheck;

	private EditText
			attackBaseValue, attackNote;

	// VARIABILI LOGICA
	private int spellbookId;
	/**
	 * Set by showDialog before the views exist, and read by bindViews.
	 */
	private String title;

	// prima classe visibile e multiclasse del libro
	private int firstSpellId = -1;
	/**
	 * True while the edit panel's show or hide animation runs; showEditPanel and hideEditPanel do
	 * nothing while it is set.
	 */
	private boolean busy = false;

	// dati di ogni classe del libro, indicizzati per id
	private Bundle spellBundles;

	// modalità del libro: con 1 si mostrano competenza, multiclasse e pagina attacco
	private int mode;


	/**
	 * Listener esterno a cui inoltrare gli eventi del dialog.
	 */
	private DialogListener callback;

	/**
	 * Inizializza i cursori usati per organizzare la lista.
	 */
	private void initCursors(String[] colonneCursor) {
		// The extra column is needed by addGroupRow, which looks it up by name; if it were
		// missing, its index would be -1 and writing the header row would fail.
		colonneCursor = AppUtils.concatArrays(colonneCursor, new String[]{"recycler_tipo_gruppo_o_figlio"});

		enabledGroup = new MatrixCursor(colonneCursor);
		multiclassGroup = new MatrixCursor(colonneCursor);
		enabledSpells = new MatrixCursor(colonneCursor);
		multiclassSpells = new MatrixCursor(colonneCursor);
		availableGroup = new MatrixCursor(colonneCursor);
		availableSpells = new MatrixCursor(colonneCursor);
		unavailableGroup = new MatrixCursor(colonneCursor);
		unavailableSpells = new MatrixCursor(colonneCursor);

		// A merge of the still-empty enabledSpells cursor, so mergedCursor is not null and the
		// adapter gets an empty list when loadSpellbookCursor returns early on a result with no
		// rows.
		MergeCursor mCursor = new MergeCursor(new Cursor[]{enabledSpells});
		mergedCursor = mCursor;
	}


	/**
	 * Imposta le impostazioni di extra (non usate qui).
	 */
	private void setupExtras() {
	}

	/**
	 * Ripristina le impostazioni di extra (non usate qui).
	 */
	private void restoreExtras(Bundle savedInstanceState) {
	}

	/**
	 * Collega gli elementi del layout.
	 * <p>
	 * Qui dentro leghiamo testi, bottoni e i vari campi che usiamo dopo.
	 */
	private void bindViews(View view) {
		// elementi fissi
		spellList = view.findViewById(com.lorvivan.roleplayerpages.R.id.recyclerSpellSettings);
		pager = view.findViewById(com.lorvivan.roleplayerpages.R.id.pager);

		backButton = view.findViewById(com.lorvivan.roleplayerpages.R.id.imgBack);
		nextButton = view.findViewById(com.lorvivan.roleplayerpages.R.id.imgNext);
		saveButton = view.findViewById(com.lorvivan.roleplayerpages.R.id.imgSaveEditor);
		helpButton = view.findViewById(com.lorvivan.roleplayerpages.R.id.imgHelp);
		infoContainer3 = view.findViewById(com.lorvivan.roleplayerpages.R.id.info_container);
		closeInfoButton = view.findViewById(com.lorvivan.roleplayerpages.R.id.btn_close_info);
		infoText3 = view.findViewById(com.lorvivan.roleplayerpages.R.id.info_text);
		editPanel = view.findViewById(com.lorvivan.roleplayerpages.R.id.layEditSpellbook);
		pageBackground = view.findViewById(com.lorvivan.roleplayerpages.R.id.pageBg);
		editorName = view.findViewById(com.lorvivan.roleplayerpages.R.id.txtEditorName);

		// titolo e sottotitolo
		titleText = view.findViewById(com.lorvivan.roleplayerpages.R.id.txt1);
		subtitleText = view.findViewById(com.lorvivan.roleplayerpages.R.id.txt3);
		// title must already be set by showDialog, since this runs when the overlay is shown.
		titleText.setText(title);
		subtitleText.setText(getString(com.lorvivan.roleplayerpages.R.string.spell_sett_subtitle));

		helpButton.setVisibility(View.VISIBLE);
		subtitleText.setVisibility(View.VISIBLE);

		// Both binders use the view fields assigned above, so they must run after those lookups.
		bindInfoClicks();
		bindNavigationClicks();
	}

	/**
	 * Collega i campi delle pagine impostazioni.
	 * <p>
	 * Qui leghiamo checkbox e campi testo delle pagine presenti.
	 */
	private void bindSettingsViews() {
		// PROPRIETA
		statSpinner = (Spinner) mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.spinner1);

		// Every lookup here searches mainPage, so setupPager must have inflated it first, and this
		// must run again after each setupPager call because the pages are new views.
		statisticsPanel = mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.spellSettingsStatistica);
		preparedPanel = mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.spellSettingsPreparabili);
		psionicPanel = mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.spellSettingsPsionici);
		chargesPanel = mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.spellSettingsCariche);
		chargesLayout = mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.lay_charges_class);
		chargesSetRadio = (RadioButton) mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.rb_spellsetting_charges_set);
		multiclassRadio = (RadioButton) mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.rb_spellsetting_charges_multiclass);
		multiclassHint = mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.vHintMulticlass);

		psionicValue = (EditText) mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.valuePsionic);
		preparedValue = (EditText) mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.valuePrep);
		cantripsValue = (EditText) mainPage.findViewById(com.lorvivan.roleplayerpages.R.id.valueCantrips);

		// collega i bottoni e i valori al layout
		int[] valueIds = {
				com.lorvivan.roleplayerpages.R.id.value0,  com.lorvivan.roleplayerpages.R.id.value1,  com.lorvivan.roleplayerpages.R.id.value2,  com.lorvivan.roleplayerpages.R.id.value3,  com.lorvivan.roleplayerpages.R.id.value4,
				com.lorvivan.roleplayerpages.R.id.value5,  com.lorvivan.roleplayerpages.R.id.value6,  com.lorvivan.roleplayerpages.R.id.value7,  com.lorvivan.roleplayerpages.R.id.value8,  com.lorvivan.roleplayerpages.R.id.value9
		};

		// Both id arrays list circles in the same order, so position i ties cb_i to value_i.
		int[] checkIds = {
				com.lorvivan.roleplayerpages.R.id.cb_0,  com.lorvivan.roleplayerpages.R.id.cb_1,  com.lorvivan.roleplayerpages.R.id.cb_2,  com.lorvivan.roleplayerpages.R.id.cb_3,  com.lorvivan.roleplayerpages.R.id.cb_4,
				com.lorvivan.roleplayerpages.R.id.cb_5,  com.lorvivan.roleplayerpages.R.id.cb_6,  com.lorvivan.roleplayerpages.R.id.cb_7,  com.lorvivan.roleplayerpages.R.id.cb_8,  com.lorvivan.roleplayerpages.R.id.cb_9
		};

		// Both arrays get ten slots, taken from the length of valueIds; fillFields and readCharges
		// loop over circles 0 to 9.
		circleChecks = new CheckBox[valueIds.length];
		circleValues = new EditText[valueIds.length];

		for (int i = 0; i < circleChecks.length; i++) {
			circleChecks[i] = (CheckBox) mainPage.findViewById(checkIds[i]);
			circleValues[i] = (EditText) mainPage.findViewById(valueIds[i]);
			// Each box gets its own listener, which writes "-1" or clears the field on toggle.
			bindCheckBoxToEditText(circleChecks[i], circleValues[i]);
		}

		// collega i controlli della pagina difesa
		if (defencePage != null) {
			// The defence page exists only when setupPager was called with sTiri set.
			dcBaseCheck = (CheckBox) defencePage.findViewById(com.lorvivan.roleplayerpages.R.id.cb_spelldc_base);
			dcProfCheck = (CheckBox) defencePage.findViewById(com.lorvivan.roleplayerpages.R.id.cb_spelldc_prof);
			dcStatCheck = (CheckBox) defencePage.findViewById(com.lorvivan.roleplayerpages.R.id.cb_spelldc_stat);
			dcCircleCheck = (CheckBox) defencePage.findViewById(com.lorvivan.roleplayerpages.R.id.cb_spelldc_circle);
			dcBaseValue = (EditText) defencePage.findViewById(com.lorvivan.roleplayerpages.R.id.et_spelldc_base);
			dcNote = (EditText) defencePage.findViewById(com.lorvivan.roleplayerpages.R.id.et_spelldc_note);
		} else {
			// Clearing the references keeps controls from an earlier opening from being read;
			// buildDcString skips null boxes, and hasDefencePage gates validation.
			dcBaseCheck = null;
			dcProfCheck = null;
			dcStatCheck = null;
			dcCircleCheck = null;
			dcBaseValue = null;
			dcNote = null;
		}

		// collega i controlli della pagina attacco
		if (attackPage != null) {
			// The attack page exists only when setupPager was called with sAttacco set.
			attackBaseCheck = (CheckBox) attackPage.findViewById(com.lorvivan.roleplayerpages.R.id.cb_spellat_base);
			attackProfCheck = (CheckBox) attackPage.findViewById(com.lorvivan.roleplayerpages.R.id.cb_spellat_prof);
			attackStatCheck = (CheckBox) attackPage.findViewById(com.lorvivan.roleplayerpages.R.id.cb_spellat_stat);
			attackCircleCheck = (CheckBox) attackPage.findViewById(com.lorvivan.roleplayerpages.R.id.cb_spellat_circle);
			attackBaseValue = (EditText) attackPage.findViewById(com.lorvivan.roleplayerpages.R.id.et_spellat_base);
			attackNote = (EditText) attackPage.findViewById(com.lorvivan.roleplayerpages.R.id.et_spellat_note);
		} else {
			// Cleared for the same reason as the defence controls, so a save with no attack page
			// builds an empty attack formula.
			attackBaseCheck = null;
			attackProfCheck = null;
			attackStatCheck = null;
			attackCircleCheck = null;
			attackBaseValue = null;
			attackNote = null;
		}
	}

	/**
	 * Crea le pagine dei parametri.
	 */
	private void setupPager(boolean sTiri, boolean sAttacco) {
		// Cleared first so that hasDefencePage and hasAttackPage describe only the pages built by
		// this call.
		mainPage = null;
		defencePage = null;
		attackPage = null;

		// Pager e adapter
		pagerAdapter = new TabPagerAdapter(getContext(), this.pager);
		// Titles are registered for all three positions, whichever pages are added below.
		pagerAdapter.addTitle(0, getString(com.lorvivan.roleplayerpages.R.string.spell_sett_spellbook_preferences));
		pagerAdapter.addTitle(1, getString(com.lorvivan.roleplayerpages.R.string.spellbook_dc));
		pagerAdapter.addTitle(2, getString(com.lorvivan.roleplayerpages.R.string.spellbook_attack));
		pager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		// A limit of 5 is above the three pages at most, so every page stays attached and its
		// fields keep their values while the user swipes.
		pager.setOffscreenPageLimit(5);

		// Inflate delle pagine
		mainPage = getLayoutInflater().inflate(com.lorvivan.roleplayerpages.R.layout.popup_spells_settings_page_main, null);
		pagerAdapter.addView(mainPage);

		// Pages are added in the order main, defence, attack. openSpell adds the attack page only
		// when it also adds the defence page, so validateInput can rely on positions 1 and 2.
		if (sTiri) {
			defencePage = getLayoutInflater().inflate(com.lorvivan.roleplayerpages.R.layout.popup_spells_settings_page_defence, null);
			pagerAdapter.addView(defencePage);
		}

		if (sAttacco) {
			attackPage = getLayoutInflater().inflate(com.lorvivan.roleplayerpages.R.layout.popup_spells_settings_page_attack, null);
			pagerAdapter.addView(attackPage);
		}

		// Avanti/indietro
		if (pageChangeListener != null) {
			// Removes the listener added by the previous opening before the new one is attached.
			pager.removeOnPageChangeListener(pageChangeListener);
		}
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int pos) {
			}

			@Override
			public void onPageSelected(int pos) {
				// On the last page the save button replaces next, and back is shown past the first
				// page. For example, with three pages, position 2 shows save and back.
				updatePageButtons(pos == pagerAdapter.getCount() - 1, pos > 0);
			}
		};
		pager.addOnPageChangeListener(pageChangeListener);

		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Riempie il campi della pagina parametri.
	 */
	private void fillFields(Bundle b, boolean mostraCircoli) {
		// If the key is missing, the default "TRUE" makes the class count as psionic.
		boolean sPsionico = b.getString("PoteriPsichici", "TRUE").equalsIgnoreCase("TRUE");
		// The multiclass choice is offered only when editing a single class in mode 1.
		boolean sMulticlass = mostraCircoli || mode != 1 ? false : true;
		// The reference stat is hidden in the multiclass editor.
		boolean sStatistica = mostraCircoli ? false : true;
		// The prepared-spells panel needs single-class editing, mode 1, and MagiaCariche or
		// MagiaDivina set to TRUE. Because && short-circuits, those two keys are read only when
		// the first two conditions hold.
		boolean sPreparabile = !mostraCircoli && mode == 1
				&& (b.getString("MagiaCariche").equalsIgnoreCase("TRUE") || b.getString("MagiaDivina").equalsIgnoreCase("TRUE"));

		// STATISTICA DI RIFERIMENTO
		if (!sStatistica) {
			statisticsPanel.setVisibility(View.GONE);
		} else {
			statisticsPanel.setVisibility(View.VISIBLE);
			// Each row's _id is CharacterStat.indexOfStat of the stat name, so the spinner's
			// selected item id is that index; saveSpellSettings reads it back.
			MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "STATISTICA"});
			cursor.addRow(new String[]{"" + CharacterStat.indexOfStat("strength"), getString(com.lorvivan.roleplayerpages.R.string.strength)});
			cursor.addRow(new String[]{"" + CharacterStat.indexOfStat("dexterity"), getString(com.lorvivan.roleplayerpages.R.string.dexterity)});
			cursor.addRow(new String[]{"" + CharacterStat.indexOfStat("constitution"), getString(com.lorvivan.roleplayerpages.R.string.constitution)});
			cursor.addRow(new String[]{"" + CharacterStat.indexOfStat("intelligence"), getString(com.lorvivan.roleplayerpages.R.string.intelligence)});
			cursor.addRow(new String[]{"" + CharacterStat.indexOfStat("wisdom"), getString(com.lorvivan.roleplayerpages.R.string.wisdom)});
			cursor.addRow(new String[]{"" + CharacterStat.indexOfStat("charisma"), getString(com.lorvivan.roleplayerpages.R.string.charisma)});

			SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), com.lorvivan.roleplayerpages.R.layout.spinner_item_singleline_light_complementary,
					cursor, new String[]{"STATISTICA"}, new int[]{com.lorvivan.roleplayerpages.R.id.text1}, 0);
			statSpinner.setAdapter(adapter);
			// A missing stat key falls back to "intelligence". The position is found by matching
			// that stat's index against the row ids.
			statSpinner.setSelection(AppUtils.findSpinnerPosition(statSpinner, CharacterStat.indexOfStat(b.getString("spellbook_stat_di_riferimento", "intelligence"))));
		}

		// PREPARAZIONE
		if (!sMulticlass) {
			// With multiclassRadio hidden and disabled, radioVisibleAndChecked returns false, so a
			// save treats the class as single.
			chargesSetRadio.setChecked(true);
			chargesSetRadio.setVisibility(View.GONE);
			multiclassRadio.setEnabled(false);
			multiclassRadio.setVisibility(View.GONE);
		} else {
			multiclassRadio.setEnabled(true);
			chargesSetRadio.setVisibility(View.VISIBLE);
			multiclassRadio.setVisibility(View.VISIBLE);
			// The listeners are attached before the stored state is applied below, so a stored
			// TRUE shows the multiclass hint at once.
			multiclassRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					multiclassHint.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});
			chargesSetRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					chargesLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});
			multiclassRadio.setChecked(b.getString("spellbook_multiclass", "FALSE").equalsIgnoreCase("TRUE"));
		}

		// CARICHE/PSIONICI
		if (sPsionico) {
			chargesPanel.setVisibility(View.GONE);
			psionicPanel.setVisibility(View.VISIBLE);
			int caricheDaProprieta = b.getInt("CaricheCircolo0", 0);

			// A stored 0 leaves the field blank instead of showing "0".
			if (caricheDaProprieta != 0) {
				psionicValue.setText("" + caricheDaProprieta);
			}
		} else {
			psionicPanel.setVisibility(View.GONE);
			chargesPanel.setVisibility(View.VISIBLE);

			// Circles 0 to 9 match the ten slots of circleValues and circleChecks.
			for (int i = 0; i < 10; i++) {
				int caricheDaProprieta = b.getInt("CaricheCircolo" + i, 0);

				if (caricheDaProprieta != 0) {
					circleValues[i].setText("" + caricheDaProprieta);

					// -1 is stored when a circle's box was checked. Checking it again here also
					// fires bindCheckBoxToEditText, which writes "-1" to the hidden field, so
					// readCharges later reads -1 back.
					if (caricheDaProprieta == -1) {
						circleChecks[i].setChecked(true);
						circleValues[i].setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		// MAGIE E TRUCCHETTI PREPARABILI
		if (!sPreparabile) {
			preparedPanel.setVisibility(View.GONE);
		} else {
			preparedPanel.setVisibility(View.VISIBLE);

			// A stored 0 counts as unset and leaves the field blank.
			if (b.getInt("magie_preparabili_fifth", 0) != 0) {
				preparedValue.setText("" + b.getInt("magie_preparabili_fifth"));
			}

			if (b.getInt("trucchetti_preparabili_fifth", 0) != 0) {
				cantripsValue.setText("" + b.getInt("trucchetti_preparabili_fifth"));
			}
		}
	}

	/**
	 * Riempie i campi della pagina difesa.
	 */
	private void fillDcFields(Bundle b) {
		String testo = "";
		// When no formula is stored, mode 1 uses "8|STAT|PROF" and shows the proficiency box;
		// other modes use "10|STAT|CIRCLE" and hide it.
		if (mode == 1) {
			testo = b.getString("spellbook_dc", "8|STAT|PROF");
			dcProfCheck.setVisibility(View.VISIBLE);
		} else {
			testo = b.getString("spellbook_dc", "10|STAT|CIRCLE");
			dcProfCheck.setVisibility(View.GONE);
		}

		// The listener makes the base value follow later user toggles; the branch below sets the
		// starting visibility itself.
		dcBaseCheck.setOnCheckedChangeListener(AppUtils.createVisibilityToggleListener(true, null, dcBaseValue));
		// Flags are found by substring. For example, "8|STAT|PROF" checks proficiency and stat and
		// leaves circle unchecked.
		dcProfCheck.setChecked(testo.contains("PROF"));
		dcStatCheck.setChecked(testo.contains("STAT"));
		dcCircleCheck.setChecked(testo.contains("CIRCLE"));

		// When the database helper extracts a constant from the formula, the base box is checked
		// and that value is shown; otherwise the value field is hidden but keeps its space.
		String circleLevel = getSpellbookDatabase().extractConstant(testo);
		if (circleLevel != null) {
			dcBaseCheck.setChecked(true);
			dcBaseValue.setVisibility(View.VISIBLE);
			dcBaseValue.setText(circleLevel);
		} else {
			dcBaseCheck.setChecked(false);
			dcBaseValue.setVisibility(View.INVISIBLE);
		}

		dcNote.setText(b.getString("spellbook_dc_notes", ""));
	}

	/**
	 * Riempie i campi della pagina attacco.
	 */
	private void fillAttackFields(Bundle b) {
		// With no stored formula, the defaults check stat and proficiency and leave the base value
		// off.
		String sAttack = b.getString("spellbook_attack", "STAT|PROF");

		attackBaseCheck.setOnCheckedChangeListener(AppUtils.createVisibilityToggleListener(true, null, attackBaseValue));

		attackProfCheck.setChecked(sAttack.contains("PROF"));
		attackStatCheck.setChecked(sAttack.contains("STAT"));
		attackCircleCheck.setChecked(sAttack.contains("CIRCLE"));
		// Handled the same way as the defence constant: when a value is found, the base box is
		// checked and the value is shown.
		String attackValue = getSpellbookDatabase().extractConstant(sAttack);
		if (attackValue != null) {
			attackBaseCheck.setChecked(true);
			attackBaseValue.setVisibility(View.VISIBLE);
			attackBaseValue.setText(attackValue);
		} else {
			attackBaseCheck.setChecked(false);
			attackBaseValue.setVisibility(View.INVISIBLE);
		}

		attackNote.setText(b.getString("spellbook_attack_notes", ""));
	}

	/**
	 * Ricarica i dati e aggiorna la lista.
	 */
	private void refreshList() {
		// The reload rebuilds mergedCursor and spellBundles before the adapter sees them.
		loadSpellbookCursor();

		if (spellAdapter != null) {
			spellAdapter.swapCursor(mergedCursor, false, true, false);
		} else {
			// ADAPTER
			spellList.setLayoutManager(new LinearLayoutManager(getContext()));
			spellAdapter = new SpellSettingsAdapter(getContext(), false, mergedCursor);
			spellAdapter.setListener(createItemListener());
			spellList.setAdapter(spellAdapter);
		}
	}

	/**
	 * Chiude il pannello di modifica dopo il salvataggio.
	 */
	private void saveAndClose() {
		// The panel closes first and the list reloads after it. The multiclass save path relies on
		// this reload, since only single-class saves refresh inside saveSpellSettings.
		hideEditPanel();
		showSnackbar(getString(R.string.save_completed));
		refreshList();
	}

	/**
	 * Legge le cariche per circolo dai campi o dalla classe multiclasse.
	 */
	private int[] readCharges(boolean spsionico, boolean smulticlass) {
		// Ten slots, one per circle from 0 to 9.
		int[] jcariche = new int[10];

		// Psionic classes copy the single field into every slot; for example, "12" gives ten slots
		// of 12, and a blank or unparseable field gives zeros.
		if (spsionico) {
			for (int j = 0; j < jcariche.length; j++) {
				jcariche[j] = AppUtils.parseIntOr(0, psionicValue.getText().toString());
			}
		} else if (smulticlass) {
			// Takes the charges of a cached class flagged as multiclass; if several match, the one
			// the key loop reaches last wins.
			Bundle jbBundle = null;
			Set<String> keys = spellBundles.keySet();
			if (keys.size() != 0) {
				for (String keyStr : keys) {
					Bundle bTmp = spellBundles.getBundle(keyStr);
					if (bTmp.getString("spellbook_multiclass", "FALSE").equalsIgnoreCase("TRUE")) {
						jbBundle = bTmp;
					}
				}
			}

			if (jbBundle != null) {
				for (int j = 0; j < jcariche.length; j++) {
					jcariche[j] = AppUtils.parseIntFromObject(0, jbBundle.getInt("CaricheCircolo" + j));
				}
			} else {
				// With no multiclass class cached, circle 0 gets -1 and the other circles get 0.
				for (int j = 0; j < jcariche.length; j++) {
					if (j == 0) {
						jcariche[j] = -1;
					} else {
						jcariche[j] = 0;
					}
				}
			}
		} else {
			for (int j = 0; j < jcariche.length; j++) {
				String testoCariche = circleValues[j].getText().toString();
				// A blank field stores 0, and any other text is parsed with 0 as the fallback, so
				// the "-1" written by a checked box is stored as -1.
				if (testoCariche.equals("")) {
					jcariche[j] = 0;
				} else {
					jcariche[j] = AppUtils.parseIntOr(0, testoCariche);
				}
			}
		}

		return jcariche;
	}

	/**
	 * Controlla i campi prima di salvare.
	 */
	private boolean validateInput() {
		// le magie preparabili vuote diventano 0
		if (hasPreparedSpells() && AppUtils.parseIntOr(0, preparedValue.getText().toString()) == 0) {
			preparedValue.setText("0");
		}

		String sMessaggio;

		// A psionic class needs a nonzero value. Otherwise the pager jumps to page 0 and the error
		// is shown.
		if (hasPsionics() && AppUtils.parseIntOr(0, psionicValue.getText().toString()) == 0) {
			pager.setCurrentItem(0, true);
			// The pulse targets the field's grandparent, so this depends on how deep the field
			// sits in the layout.
			View vCollegata2 = (View) psionicValue.getParent().getParent();
			AppUtils.animateView(getContext(), vCollegata2, R.anim.pulse_down_twice);
			sMessaggio = getString(R.string.spell_sett_error_novaluepsion);
		} else {
			// When the charges layout is visible and every circle field is blank or 0, circle 0's
			// box is checked, which writes "-1" through its listener. For example, all ten fields
			// blank means circle 0 is saved as -1 and validation goes on.
			if (hasCharges()) {
				boolean caricaDiCircoloTrovata = false;
				for (EditText et : circleValues) {
					if (!caricaDiCircoloTrovata && AppUtils.parseIntOr(0, et.getText().toString()) != 0) {
						caricaDiCircoloTrovata = true;
					}
				}
				if (!caricaDiCircoloTrovata) {
					circleChecks[0].setChecked(true);
				}
			}

			View vCollegata = null;

			// controllo per la difesa
			if (hasDefencePage() && dcBaseCheck.isChecked()) {
				String dataB = dcBaseValue.getText().toString();
				if (dataB.equals("") || AppUtils.parseIntOr(0, dataB) == 0) {
					pager.setCurrentItem(1, true);
					vCollegata = dcBaseCheck;
				}
			}

			// controllo per l'attacco, solo se la difesa è valida
			if (vCollegata == null && hasAttackPage() && attackBaseCheck.isChecked()) {
				String dataB = attackBaseValue.getText().toString();
				if (dataB.equals("") || AppUtils.parseIntOr(0, dataB) == 0) {
					pager.setCurrentItem(2, true);
					vCollegata = attackBaseCheck;
				}
			}

			if (vCollegata != null) {
				sMessaggio = getString(R.string.spell_sett_error_novaluebase);
				AppUtils.animateView(getContext(), vCollegata, R.anim.pulse_down_twice);
			} else {
				// The only path that reports valid input.
				return true;
			}
		}

		showSnackbar(sMessaggio);
		return false;
	}

	/**
	 * Torna alla pagina precedente, se c'è.
	 */
	private boolean goToPreviousPage() {
		// Returns false on page 0, so onBackPressed moves on to closing the panel.
		int currentPageIndex = pager.getCurrentItem();
		if (currentPageIndex != 0) {
			pager.setCurrentItem(currentPageIndex - 1, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Passa alla pagina successiva, se c'è.
	 */
	private void goToNextPage() {
		int currentPageIndex = pager.getCurrentItem();
		// The last index comes from the adapter's count, so next stops on the last page that was
		// built.
		if (currentPageIndex != pager.getAdapter().getCount() - 1) {
			pager.setCurrentItem(currentPageIndex + 1, true);
		}
	}

	/**
	 * Apre il pannello di modifica di una classe o della multiclasse.
	 */
	private void openSpell(int incspell, boolean multiclass) {
		// Ignored while a panel is open, so taps on list rows cannot rebuild the pages underneath
		// it.
		if (isEditPanelVisible()) return;

		if (multiclass) {
			// The multiclass editor ignores the id passed in and always uses firstSpellId.
			incspell = firstSpellId;
		}
		// Bundles are cached under the string form of the id by loadSpellbookCursor.
		Bundle b = spellBundles.getBundle("" + incspell);

		// mostra finestra e imposta le pagine
		showEditPanel();
		// The multiclass editor has only the main page; single-class editing adds the defence
		// page, and also the attack page in mode 1.
		boolean sTiri = !multiclass;
		boolean sAttacco = multiclass ? false : mode == 1;
		setupPager(sTiri, sAttacco);

		// trova e popola gli elementi della pagina settaggi
		bindSettingsViews();
		fillFields(b, multiclass);

		// trova e popola gli elementi della pagina tiri
		if (sTiri) {
			fillDcFields(b);
		}

		// trova e popola gli elementi della pagina attacco
		if (sAttacco) {
			fillAttackFields(b);
		}

		// imposta il pannello di modifica
		setupEditPanel(incspell, b, multiclass);
	}

	/**
	 * Imposta il pannello di modifica.
	 */
	private void setupEditPanel(int incspell, final Bundle b, final boolean mode) {
		// Here mode is the multiclass flag from openSpell, not the mode field; a class name is
		// looked up only for single-class editing.
		String sName = getString(R.string.spell_sett_multiclass_title);

		if (!mode) {
			sName = getSpellbookDatabase().getNomeTipoPg(incspell);
		}
		editorName.setText(sName);

		// The listener is replaced on each opening so that it captures this class's id and Bundle.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSpell(mode, incspell, b);
			}
		});
		// The multiclass editor has one page, so save shows at once; single-class editing starts
		// with next and no back button.
		updatePageButtons(mode, false);
	}

	/**
	 * Salva la modifica.
	 */
	private void saveSpell(boolean sMulticlass, int incspell, Bundle b) {
		// controlla i dati forniti dall'utente
		if (validateInput()) {
			// The multiclass save writes charges to every cached class flagged as multiclass, not
			// only to the one that was opened.
			if (sMulticlass) {
				Set<String> keys = spellBundles.keySet();
				if (keys.size() == 0) return;
				for (String keyStr : keys) {
					Bundle bTmp = spellBundles.getBundle(keyStr);
					boolean sPsich = bTmp.getString("PoteriPsichici", "TRUE").equalsIgnoreCase("TRUE");
					boolean sMult = bTmp.getString("spellbook_multiclass", "FALSE").equalsIgnoreCase("TRUE");
					if (sMult) {
						// A key that cannot be parsed becomes -1.
						int ikeystr = AppUtils.parseIntOr(-1, keyStr);
						// sMulticlass is false here, so readCharges reads the psionic field or the
						// circle fields, not another class's stored charges.
						saveSpellSettings(ikeystr, sPsich, false, true);
					}
				}
			} else {
				// A single class counts as multiclass only when its radio is both visible and
				// checked; readCharges then copies the charges of the multiclass class.
				boolean sMulticlass2 = radioVisibleAndChecked();
				saveSpellSettings(incspell, b.getString("PoteriPsichici", "TRUE").equalsIgnoreCase("TRUE"), sMulticlass2, false);
			}

			saveAndClose();
		}
	}

	private boolean radioVisibleAndChecked() {
		if (multiclassRadio.getVisibility() == View.VISIBLE && multiclassRadio.isChecked()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Salva le impostazioni della classe.
	 */
	private void saveSpellSettings(int incspell, boolean sPsionic, boolean sMulticlass, boolean multiclassOnly) {
		// The charges come from the psionic field, the multiclass Bundle or the circle fields,
		// depending on the two flags.
		int[] jcariche = readCharges(sPsionic, sMulticlass);

		if (multiclassOnly) {
			// The multiclass path saves only the charges; the other settings keep their stored
			// values.
			getSpellbookDatabase().saveSpellSlots(spellbookId, incspell, jcariche);
		} else {
			// The spinner row _id is CharacterStat.indexOfStat, and the same number is used here
			// as a position in ALL_STAT_KEYS. The two must agree. For example, if
			// indexOfStat("wisdom") is 4, ALL_STAT_KEYS.get(4) must be the wisdom key.
			String imod = (String) CharacterStat.ALL_STAT_KEYS.get((int) statSpinner.getSelectedItemId());
			String dcgen = dcNote.getText().toString();
			// With no attack page, the attack controls are null and buildDcString returns an empty
			// formula.
			String s1tiro = buildDcString(dcBaseCheck, dcBaseValue, dcStatCheck, dcCircleCheck, dcProfCheck);
			String s1att = buildDcString(attackBaseCheck, attackBaseValue, attackStatCheck, attackCircleCheck, attackProfCheck);
			String attnotes = attackNote != null ? attackNote.getText().toString() : "";

			int preparedFifth = preparedValue != null ? AppUtils.parseIntOr(0, preparedValue.getText().toString()) : 0;
			int k1cantrip = cantripsValue != null ? AppUtils.parseIntOr(0, cantripsValue.getText().toString()) : 0;

			getSpellbookDatabase().updateSpellbookSettings(spellbookId, incspell, jcariche, preparedFifth, k1cantrip, sMulticlass, imod,
					s1tiro, dcgen, s1att, attnotes);
			// The class is marked visible after its settings are written; refreshList runs here,
			// and saveAndClose reloads again afterwards.
			getSpellbookDatabase().setSpellbookVisibile(spellbookId, incspell, true, false);
			refreshList();
		}
	}

	/**
	 * Used for both defence and attack; the dc names of the parameters apply to attack controls
	 * too.
	 */
	private String buildDcString(CheckBox dcBaseCheck, EditText dcBaseValue, CheckBox dcStatCheck, CheckBox dcCircleCheck, CheckBox dcProfCheck) {
		// Parts are joined with "|" in the order base, STAT, PROF, CIRCLE. For example, base "10"
		// with stat and circle checked gives "10|STAT|CIRCLE", and nothing checked gives "". Null
		// boxes are skipped.
		String s = "";
		if (dcBaseCheck != null && dcBaseCheck.isChecked()) {
			s += dcBaseValue.getText().toString();
		}
		if (dcStatCheck != null && dcStatCheck.isChecked()) {
			if (!s.equals("")) s += "|";
			s += "STAT";
		}
		if (dcProfCheck != null && dcProfCheck.isChecked()) {
			if (!s.equals("")) s += "|";
			s += "PROF";
		}
		if (dcCircleCheck != null && dcCircleCheck.isChecked()) {
			if (!s.equals("")) s += "|";
			s += "CIRCLE";
		}
		return s;
	}

	/**
	 * Nasconde il pannello di modifica con animazione.
	 */
	private boolean hideEditPanel() {
		// Returns true whenever the panel is visible, even when busy blocks the animation, so a
		// back press is still consumed.
		if (editPanel.getVisibility() == View.VISIBLE) {
			if (!isBusy()) {
				markBusy();
				// The keyboard is hidden before the slide-out starts.
				KeyboardLayoutListener.hideDialogKeyboard(getDialog());
				int duration = AppUtils.animateView(getContext(), editPanel, R.anim.exit_slide_to_right_simple);
				// The panel is set to GONE only after the slide-out ends, so the animation is
				// seen, and busy is cleared at that point.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						editPanel.setVisibility(View.GONE);
						scheduleBusyReset(0);
					}
				}, duration);

				// The background fades out on its own timer, using the duration of its own
				// animation.
				duration = AppUtils.animateView(getContext(), pageBackground, R.anim.exit_alpha);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						pageBackground.setVisibility(View.GONE);
					}
				}, duration);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Nasconde il pannello info con animazione.
	 */
	private boolean hideInfoPanel() {
		// Any state other than GONE counts as shown, INVISIBLE included.
		if (infoContainer3.getVisibility() != View.GONE) {
			int duration = AppUtils.animateView(getContext(), infoContainer3, R.anim.exit_disappear_to_bottom_half);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						infoContainer3.setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			}, duration);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mostra il pannello di modifica con animazione.
	 */
	private void showEditPanel() {
		// Needs both not busy and not already visible; busy is released once the enter animation's
		// duration has passed.
		if (!isBusy() && editPanel.getVisibility() != View.VISIBLE) {
			markBusy();

			editPanel.setVisibility(View.VISIBLE);
			pageBackground.setVisibility(View.VISIBLE);
			int duration = AppUtils.animateView(getContext(), editPanel, R.anim.enter_slide_from_right);
			AppUtils.animateView(getContext(), pageBackground, R.anim.enter_alpha);
			scheduleBusyReset(duration);
		}
	}

	/**
	 * Rende visibile la classe nel libro.
	 */
	private void applyCircleSetting(int pos) {
		// Passes the flags false and true, the reverse of the pair used after a save.
		getSpellbookDatabase().setSpellbookVisibile(spellbookId, pos, false, true);
		refreshList();
	}

	/**
	 * Toglie la multiclasse dal libro.
	 */
	private void resetSpellbook() {
		getSpellbookDatabase().clearSpellbookMulticlass(spellbookId);
		refreshList();
	}

	/**
	 * Mostra un messaggio nel pannello info.
	 */
	private void showInfoMessage(String msg) {
		// A new message is ignored while one is still shown; the user must close the panel first.
		if (infoContainer3.getVisibility() == View.VISIBLE) {
			return;
		}

		infoContainer3.setVisibility(View.VISIBLE);
		infoText3.setText(msg);
		AppUtils.animateView(getContext(), infoContainer3, R.anim.enter_appear_from_bottom_half);
	}

	/**
	 * Libera la schermata subito o dopo la durata indicata.
	 */
	private void scheduleBusyReset(int duration) {
		// Zero clears busy at once, which hideEditPanel uses after its animation has already
		// ended.
		if (duration != 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					busy = false;
				}
			}, duration);
		} else {
			busy = false;
		}
	}

	/**
	 * Collega i bottoni della schermata.
	 * <p>
	 * Qui assegniamo cosa succede quando premi avanti, indietro, aiuto o lo sfondo.
	 */
	private void bindNavigationClicks() {
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextPage();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button goes through onBackPressed, so it steps through pages and panels
				// in the same order as the system back key.
				onBackPressed();
			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoMessage(getString(R.string.spell_sett_hint_parameters_visibility));
			}
		});

		// A tap on the background behind the edit panel closes it without saving.
		pageBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideEditPanel();
			}
		});
	}

	/**
	 * Chiude il pannello info al clic.
	 */
	private void bindInfoClicks() {
		closeInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInfoPanel();
			}
		});

		infoContainer3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInfoPanel();
			}
		});
	}

	/**
	 * Gestisce i bottoni visibili del dialog.
	 */
	private void updatePageButtons(boolean nascondi, boolean mostraIndietro) {
		if (mostraIndietro) {
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.INVISIBLE);
		}

		// Save and next are never shown together.
		if (nascondi) {
			saveButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Controllo semplice.
	 */
	private boolean hasAttackPage() {
		return attackPage != null;
	}

	/**
	 * Controllo semplice.
	 */
	private boolean hasDefencePage() {
		return defencePage != null;
	}

	/**
	 * Controllo semplice.
	 */
	private boolean hasPreparedSpells() {
		// Follows the panel visibility set by fillFields, so it is valid only after a panel has
		// been opened.
		return preparedPanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * Controllo semplice.
	 */
	private boolean hasPsionics() {
		return psionicPanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * Controllo semplice.
	 */
	private boolean hasCharges() {
		// Depends on chargesLayout's visibility, which the charges-set radio's listener changes.
		return chargesLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Controlla se il pannello di modifica è aperto.
	 */
	private boolean isEditPanelVisible() {
		return editPanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * Controlla se la schermata è occupata.
	 */
	private boolean isBusy() {
		return busy;
	}

	/**
	 * Segna la schermata occupata.
	 */
	private void markBusy() {
		busy = true;
	}

	/**
	 * Apre il database della sessione.
	 */
	private CharacterDatabase getSpellbookDatabase() {
		// The instance is fetched again on every call, not stored in a field.
		return CharacterDatabase.getInstance(getContext());
	}

	/**
	 * Carica le classi del libro e le divide nei gruppi della lista.
	 */
	private void loadSpellbookCursor() {
		// spellBundles is rebuilt below on each load, so the cache matches what the list shows.
		Cursor cursor = getSpellbookDatabase().getSpellbookLivelli(spellbookId, true, true, false, false, false, false);
		spellBundles = new Bundle();

		// The working cursors take their columns from this result, so copied rows line up with
		// them.
		initCursors(cursor.getColumnNames());
		// Reset so that a multiclass class that is no longer visible is not opened as the
		// multiclass editor.
		firstSpellId = -1;

		// With no rows, mergedCursor stays the empty placeholder built by initCursors.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}

		for (int i = 0; i < cursor.getCount(); i++) {
			Bundle b = AppUtils.cursorToBundle(cursor);
			int incspell = cursor.getInt(cursor.getColumnIndex("_id"));

			spellBundles.putBundle("" + incspell, b);

			boolean vis = b.getString("spellbook_visibile", "FALSE").equalsIgnoreCase("TRUE");
			boolean mult = b.getString("spellbook_multiclass", "FALSE").equalsIgnoreCase("TRUE");
			// A row counts as a reference when tppk_specializzato is not -1; such rows can never
			// go to the available group.
			boolean riferimento = b.getInt("tppk_specializzato") != -1;
			// True when any one of the four magic flags is TRUE.
			boolean prepared = b.getString("MagiaCariche", "FALSE").equalsIgnoreCase("TRUE") || b.getString("MagiaCircoli", "FALSE").equalsIgnoreCase("TRUE") || b.getString("MagiaDivina", "FALSE").equalsIgnoreCase("TRUE") || b.getString("PoteriPsichici", "FALSE").equalsIgnoreCase("TRUE");

			// Only the first visible multiclass row is kept.
			if (firstSpellId == -1 && vis && mult) {
				firstSpellId = incspell;
			}

			// Visible rows go to the multiclass or the enabled group. Hidden rows go to available
			// when they are not references and have a magic flag, and to unavailable otherwise.
			// For example, a hidden row with tppk_specializzato -1 and MagiaDivina TRUE is
			// available.
			if (vis) {
				if (mult) {
					fillMulticlassGroup(cursor);
				} else {
					fillEnabledGroup(cursor);
				}
			} else if (!riferimento && prepared) {
				fillAvailableGroup(cursor);
			} else {
				fillUnavailableGroup(cursor);
			}

			cursor.moveToNext();
		}

		// Display order: enabled header, multiclass header, multiclass rows, enabled rows, then
		// each of the other two headers followed by its rows. A group with no rows adds nothing,
		// header included.
		MergeCursor mCursor = new MergeCursor(new Cursor[]{enabledGroup, multiclassGroup, multiclassSpells, enabledSpells, availableGroup, availableSpells, unavailableGroup, unavailableSpells});
		mergedCursor = mCursor;

		// The source is closed only after every row has been copied into the working cursors.
		cursor.close();
	}

	/**
	 * Aggiunge la riga al gruppo delle classi attive.
	 */
	private void fillEnabledGroup(Cursor cursor) {
		// Class rows are copied with "0" as the replacement value.
		AppUtils.copyRowReplacing(enabledSpells, cursor, "0");

		int tipo = -2;
		// The header is added with the first row only, using _id -2 and recycler type 1.
		addGroupHeaderIfEmpty(enabledGroup, tipo, getString(R.string.spell_sett_group_enabled));
	}

	/**
	 * Aggiunge la riga al gruppo delle classi disponibili.
	 */
	private void fillAvailableGroup(Cursor cursor) {
		// Available rows use the header _id -3.
		AppUtils.copyRowReplacing(availableSpells, cursor, "0");

		int tipo = -3;
		addGroupHeaderIfEmpty(availableGroup, tipo, getString(R.string.spell_sett_group_available));
	}

	/**
	 * Aggiunge la riga al gruppo delle classi non disponibili.
	 */
	private void fillUnavailableGroup(Cursor cursor) {
		// Unavailable rows use the header _id -4.
		AppUtils.copyRowReplacing(unavailableSpells, cursor, "0");

		int tipo = -4;
		addGroupHeaderIfEmpty(unavailableGroup, tipo, getString(R.string.spell_sett_group_unavailable));
	}

	/**
	 * Aggiunge la riga al gruppo multiclasse.
	 */
	private void fillMulticlassGroup(Cursor cursor) {
		// Multiclass rows pass "3" instead of the "0" used by the other groups; the click handler
		// treats view types 0 and 3 the same way.
		AppUtils.copyRowReplacing(multiclassSpells, cursor, "3");

		int tipo = -2;
		// Multiclass rows also sit under the enabled header, so that header is created here too
		// when missing.
		addGroupHeaderIfEmpty(enabledGroup, tipo, getString(R.string.spell_sett_group_enabled));
		addMulticlassHeader();
	}

	/**
	 * Aggiunge l'intestazione al gruppo se è ancora vuoto.
	 */
	private void addGroupHeaderIfEmpty(MatrixCursor gruppo, int tipo, String title) {
		// moveToFirst is false only on an empty cursor, so each group gets one header.
		if (gruppo.moveToFirst()) return;

		addGroupRow(gruppo, tipo, title, 1);
	}

	/**
	 * Aggiunge una riga di intestazione al cursore.
	 */
	private void addGroupRow(MatrixCursor gruppo, int tipo, String title, int recyclerTipo) {
		// Every column starts as an empty string, and then only _id, Nome and the recycler type
		// are set. The source columns must include _id and Nome for these index lookups to work.
		String[] row = new String[gruppo.getColumnCount()];
		for (int i = 0; i < row.length; i++) {
			row[i] = "";
		}

		int colonnaId = gruppo.getColumnIndex("_id");
		int colonnaNome = gruppo.getColumnIndex("Nome");
		int colonnaRecyclerTipo = gruppo.getColumnIndex("recycler_tipo_gruppo_o_figlio");

		row[colonnaId] = "" + tipo;
		row[colonnaNome] = title;
		row[colonnaRecyclerTipo] = "" + recyclerTipo;

		gruppo.addRow(row);
	}

	/**
	 * Alla fine aggiungiamo l'extra multiclass.
	 */
	private void addMulticlassHeader() {
		MatrixCursor gruppo = multiclassGroup;
		int tipo = -1;

		if (gruppo.moveToFirst()) {
			return;
		}

		String title = getString(R.string.spell_sett_multiclass_title);
		addGroupRow(gruppo, tipo, title, 4);
	}

	/**
	 * Crea il listener delle righe della lista.
	 */
	private InventoryItemListener createItemListener() {
		return new InventoryItemListener() {
			@Override
			public void onItemClick(View v, RecyclerEngine.RecyclerHolder holder) {
				// basta recuperare ID e tipo
				int incspell;
				try {
					// The row's id; if it cannot be read, the click is logged and dropped.
					incspell = (int) spellAdapter.getItemIdOf(holder);
				} catch (Exception e) {
					AppUtils.logDebug("DialogSpellSettings CLICK errore: " + e.getMessage());
					return;
				}

				int tipo = holder.viewType;

				// i tipi 0 e 3 aprono la classe, il 4 la multiclasse
				if (tipo != 0 && tipo != 3) {
					if (tipo == 4) {
						openSpell(firstSpellId, true);
					}
				} else {
					openSpell(incspell, false);
				}
			}

			@Override
			public void onItemBound(int id, View v, RecyclerEngine.RecyclerHolder holder) {
				int incspell;
				try {
					incspell = (int) spellAdapter.getItemIdOf(holder);
				} catch (Exception e) {
					AppUtils.logDebug("DialogSpellSettings EVENT errore: " + e.getMessage());
					return;
				}

				// Ids 1 and 3 open the editors, 2 makes the class visible, 4 clears the
				// multiclass, and 5 and 6 show hints; any other id is ignored.
				switch (id) {
					case 1:
						openSpell(incspell, false);
						break;
					case 2:
						applyCircleSetting(incspell);
						break;
					case 3:
						openSpell(firstSpellId, true);
						break;
					case 4:
						resetSpellbook();
						break;
					case 5:
						showInfoMessage(getString(R.string.spell_sett_hint_unavailable_class_unified));
						break;
					case 6:
						showInfoMessage(getString(R.string.spell_sett_hint_unavailable_class_behavior));
						break;
				}
			}

			@Override
			public boolean onItemLongClick(View l, RecyclerEngine.RecyclerHolder holder) {
				return false;
			}
		};
	}

	/**
	 * Collega l'evento a un contenitore.
	 */
	private void bindCheckBoxToEditText(CompoundButton chkBox, final EditText edtValue) {
		chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				String s;
				int visibilita;
				// Checking writes "-1" and hides the field; unchecking clears it and shows it
				// again, so any number typed earlier is lost.
				if (isChecked) {
					s = "-1";
					visibilita = View.INVISIBLE;
				} else {
					s = "";
					visibilita = View.VISIBLE;
				}

				edtValue.setText(s);
				edtValue.setVisibility(visibilita);
			}
		});
	}

	public SpellSettingsDialog showDialog(DialogListener callback, androidx.fragment.app.FragmentManager fm, int spellbookId,
										  String magicTitle, int spellMode) {
		// These fields must be set before super.showDialog, since onOverlayShown reads them.
		setRetainOnRestore(false);

		// stabilisce il tipo di dialog
		this.callback = callback;
		this.spellbookId = spellbookId;
		this.title = magicTitle;
		this.mode = spellMode;

		// mostra il dialog
		String sName = getClass().getSimpleName();
		int mStyleId = R.style.MioDialog;
		int mLayoutId = R.layout.popup_spells_settings_new;
		// The dialog passes itself as the first argument, together with its style, layout and
		// class name.
		super.showDialog(this, mStyleId, mLayoutId, fm, sName, false);
		return this;
	}


	// LISTENER ---------------------------------------------------------------------------------

	@Override
	public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstanceState) {
		View view = dialog.getView();
		// Views are bound before refreshList, which needs spellList, and the outer callback runs
		// last.
		bindViews(view);
		setupExtras();

		// recupera gli extra se esistono
		if (savedInstanceState != null) {
			restoreExtras(savedInstanceState);
		}

		// prepara la lista
		refreshList();

		// esegue il callback generale
		if (callback != null) {
			callback.onOverlayShown(dialog, savedInstanceState);
		}
	}

	@Override
	public void onResult(int q2, Bundle data, BaseDialog2 dialog, Activity activity) {
		if (callback != null) {
			callback.onResult(q2, data, dialog, activity);
		}
	}

	@Override
	public void onOverlayAttached(Activity activity, BaseDialog2 dialog) {
		if (callback != null) {
			callback.onOverlayAttached(activity, dialog);
		}
	}

	@Override
	public BaseDialog2 getOverlay() {
		if (callback != null) {
			return callback.getOverlay();
		} else {
			return null;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Order: step back a page inside the edit panel, then close the edit panel, then close the
		// info panel, and only then let the callback decide.
		if (isEditPanelVisible() && goToPreviousPage()) {
			return true;
		}

		// chiude il pannello di modifica
		if (hideEditPanel()) {
			return true;
		}

		// chiude con animazione il pannello info invece di chiudere subito
		if (hideInfoPanel()) {
			return true;
		}

		// chiude il pannello
		if (callback != null) {
			// Reached only when no panel was open; the callback's answer is returned as given.
			return callback.onBackPressed();
		} else {
			return false;
		}
	}

	@Override
	public void onOverlayRestored(BaseDialog2 dialog, Bundle data) {
		if (callback != null) {
			callback.onOverlayRestored(dialog, data);
		}
	}

	@Override
	public Bundle getOverlayState() {
		// rimanda al DialogListener più esterno
		Bundle b = null;
		if (callback != null) {
			b = callback.getOverlayState();
		}

		// Never returns null; an empty Bundle stands in when there is no callback or it gives
		// nothing.
		if (b == null) {
			return new Bundle();
		} else {
			return b;
		}
	}

	@Override
	public void onOverlayDismissed() {
		// rimanda al DialogListener più esterno
		if (callback != null) {
			callback.onOverlayDismissed();
		}
	}
}
