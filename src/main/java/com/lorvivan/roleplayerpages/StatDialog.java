/*
 * A dialog that shows a stat's roll items in up to four groups: checkbox groups for the primary
 * list and the two extra lists, and radio rows for the secondary list. The user toggles items,
 * steps the selected radio item's number up or down, and watches a combined formula text. show()
 * stores every setting and list, then the base class calls onOverlayShown, which binds views,
 * builds the groups, wires listeners and refreshes the formula. Items are changed in place
 * (isBonusFlag, rollFormula), so the caller's own lists hold the edits. User actions reach the
 * DialogListener as onResult codes: 1 done, 2 roll, 3 add, 4 sub, 5 option, 6 select, 7 item
 * toggled.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers itself as the base dialog's listener and passes each lifecycle callback on to the
 * listener given to show().
 */
public class StatDialog extends BaseDialog2 implements BaseDialog2.DialogListener {

	/**
	 * The add, sub, roll, done and option handlers call this without a null check, so show() must
	 * receive a non-null listener before the user can press them.
	 */
	private DialogListener listener;

	private boolean partyMode;
	/**
	 * When false the formula text is made INVISIBLE, not GONE, so the layout keeps its space.
	 */
	private boolean formulaVisible;
	/**
	 * When true, updateFormulaSingle appends a modifier text to numeric formulas and buildRoll
	 * replaces numeric formulas with their ability modifier.
	 */
	private boolean modifierEnabled;
	private boolean formatSubtitle;

	private int mode;
	private int formulaMode;
	private int extraMode;
	/**
	 * Radio rows whose item value equals this start checked, and they become the target of the add
	 * and sub buttons.
	 */
	private int selectedValue;

	private ArrayList primaryItems;
	private ArrayList secondaryItems;
	private ArrayList extraItemsA;
	private ArrayList extraItemsB;
	/**
	 * Holds one radio per row of containerSecondary, stored at the row's child index so that
	 * uncheckRadiosExcept can match positions.
	 */
	private ArrayList radioButtons;

	private Bundle dialogArgs;
	private AsyncTaskFragment taskFragment;

	private String titleValue = "";
	private String extraLabel = "";
	private String urlValue = "";
	private String inputValue = "";
	private String subtitle;
	private String optionLabel = "";

	/**
	 * Becomes true on the first edit and is never reset here; it is saved as "changesToCommit" in
	 * getOverlayState and read back in onOverlayShown.
	 */
	private boolean hasChanges;

	/**
	 * Text view and item that the add and sub buttons change; both must be non-null for
	 * adjustSelected to act.
	 */
	private TextView selectedText = null;
	private RollItem selectedItem = null;

	private LinearLayout containerPrimary;
	private LinearLayout containerSecondary;
	private LinearLayout containerExtraA;
	private LinearLayout containerExtraB;

	private View dividerPrimary;
	private View dividerSecondary;
	private View dividerExtra;
	private View dividerMain;
	private View textOverlay;

	private TextView titleText;
	private TextView extraText;
	private TextView formulaText;
	private TextView overlayText;

	private EditText inputField;
	private EditText valueEdit;

	private Button rollButton;
	private Button addButton;
	private Button subButton;
	private Button doneButton;

	private ImageView infoIcon;
	private ImageView urlIcon;
	private ImageView zenImage;

	private CheckBox optionCheckBox;

	private void updateRollButton() {
		// Roll stays visible when there are no checkboxes to choose or at least one primary item
		// is checked, and only in party mode.
		setRollVisible(anySelected());
	}

	private void updateDoneButton() {
		doneButton.setVisibility(hasChanges ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds a '+' only to a non-blank value without a sign that reads as a non-negative integer, so
	 * "5" becomes "+5" and "0" becomes "+0", while "-3" and "+2" stay as they are.
	 */
	private static void prefixPositive(TextView text) {
		String value = text.getText().toString();
		if (AppUtils.hasNonBlankText(value)
				&& value.charAt(0) != '+'
				&& value.charAt(0) != '-'
				&& AppUtils.parseIntOr(-1, value) >= 0) {
			text.setText("+" + value);
		}
	}

	private void clearInput() {
		// The edit field may be absent from the layout, so this is skipped when findViewById
		// returned null.
		if (valueEdit != null) {
			valueEdit.setText("");
			AppUtils.collapseView(getContext(), valueEdit);
		}
	}

	private void markChanged() {
		// The button visibility is updated only once, on the first change.
		if (!hasChanges) {
			hasChanges = true;
			updateDoneButton();
		}
	}

	/**
	 * Keeps the item's flag equal to the box, recomputes the formula, and re-checks the roll
	 * button, because anySelected reads these flags.
	 */
	private void applyItemChange(RollItem item, boolean checked) {
		item.isBonusFlag = checked;
		item.setSelected(true);
		refreshFormula();
		updateRollButton();
		markChanged();

		if (listener != null) {
			listener.onResult(7, dialogArgs, self(), getActivity());
		}
	}

	/**
	 * Records the target for add and sub; the listener then gets code 6.
	 */
	private void selectItem(RollItem item, TextView targetText) {
		selectedText = targetText;
		selectedItem = item;

		if (listener != null) {
			listener.onResult(6, dialogArgs, self(), getActivity());
		}
	}

	/**
	 * For checkbox groups, container must start empty, because a group's row is found with
	 * container.getChildAt at the same index the group has in checkMasters. Example: items A, B
	 * (sameAs A), C give two rows: row 0 for A holding children A and B, and row 1 for C alone.
	 */
	private void buildGroup(boolean radioMode, ArrayList items, LinearLayout container, View divider, boolean includeZero) {
		if (items == null || items.size() == 0) {
			return;
		}

		// dividerExtra serves both extra groups, so it shows if either of them has items.
		divider.setVisibility(View.VISIBLE);

		ArrayList checkHolders = new ArrayList();
		ArrayList checkMasters = new ArrayList();

		for (int i = 0; i < items.size(); i++) {
			RollItem item = (RollItem) items.get(i);

			if (radioMode) {
				addRadioItem(container, item);
				continue;
			}

			// Items matching an existing group are nested under that group's master
			int existingIndex = findMatchingIndex(item, checkMasters);
			if (existingIndex == -1) {
				CheckGroupHolder holder = addCheckGroup(container, item, includeZero);
				checkMasters.add(item);
				checkHolders.add(holder);
			} else {
				updateCheckGroupChild(container, existingIndex, item, (RollItem) checkMasters.get(existingIndex), (CheckGroupHolder) checkHolders.get(existingIndex), true);
			}
		}
	}

	/**
	 * Each radio sits in its own inflated row inside a LinearLayout, so clearing the other radios
	 * is done here by hand.
	 */
	private void uncheckRadiosExcept(int selectedIndex) {
		if (radioButtons == null || radioButtons.size() == 0) {
			return;
		}

		for (int i = 0; i < radioButtons.size(); i++) {
			if (i != selectedIndex) {
				((RadioButton) radioButtons.get(i)).setChecked(false);
			}
		}
	}

	// Sums the checked items' values while they are numeric, otherwise joins them with the separator
	private static String joinSelected(ArrayList items, boolean formulaMode, int startIndex) {
		String separator = formulaMode ? "+" : "|";
		String total = "0";
		boolean canSum = true;

		if (items == null) {
			return total;
		}

		// Example with checked formulas "2", "3", "d4", "1": total goes 2, then 5, then "5+d4"
		// (summing stops), then "5+d4+1". With nothing checked or a null list the result is "0".
		// Items before startIndex are skipped.
		for (int i = startIndex; i < items.size(); i++) {
			if (!((RollItem) items.get(i)).isBonusFlag) {
				continue;
			}

			String formula = ((RollItem) items.get(i)).rollFormula;
			if (!canSum) {
				total = total + separator + formula;
				continue;
			}

			try {
				total = "" + (Integer.parseInt(total) + Integer.parseInt(formula));
			} catch (Exception ignored) {
				if (!total.equals("0")) {
					total = total + separator + formula;
				} else {
					total = formula;
				}
				canSum = false;
			}
		}

		return total;
	}

	private CompoundButton addCheckBox(final LinearLayout container, final RollItem item, CheckGroupHolder holder) {
		getLayoutInflater().inflate(R.layout.popup_stats_item_checkbox_child, container);

		// Inflating with the container as root adds the new view as the last child, so it is read
		// back from there.
		final CompoundButton checkBox = (CompoundButton) container.getChildAt(container.getChildCount() - 1);
		checkBox.setText("" + item.rollFormula);

		// The '+' is added only to the view; rollFormula keeps the plain number.
		if (item.visible) {
			prefixPositive((TextView) checkBox);
		}

		checkBox.setChecked(item.isBonusFlag);
		holder.addButton(checkBox, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				applyItemChange(item, checkBox.isChecked());
			}
		});

		return checkBox;
	}

	/**
	 * On the first duplicate of a master (replaceMaster with no children yet), the master's value
	 * text is cleared and its own listener removed, and its item is re-added as the first child
	 * checkbox. This way every item in the group gets its own box. Returns the checkbox created
	 * for item.
	 */
	private CompoundButton updateCheckGroupChild(LinearLayout container, int masterIndex, RollItem item, RollItem previous, CheckGroupHolder holder, boolean replaceMaster) {
		View parent = container.getChildAt(masterIndex);
		LinearLayout children = (LinearLayout) parent.findViewById(R.id.checkgroup_list);

		if (replaceMaster && children.getChildCount() == 0) {
			((TextView) parent.findViewById(R.id.text)).setText("");
			holder.setMasterListener(null);
			addCheckBox(children, previous, holder);
		}

		return addCheckBox(children, item, holder);
	}

	private CheckGroupHolder addCheckGroup(final LinearLayout container, final RollItem item, boolean includeZero) {
		getLayoutInflater().inflate(R.layout.popup_stats_item_checkgroup, container);

		View parent = container.getChildAt(container.getChildCount() - 1);
		final CompoundButton master = (CompoundButton) parent.findViewById(R.id.checkgroup_mother);
		TextView valueText = (TextView) parent.findViewById(R.id.text);

		master.setText(item.getLabel());
		master.setChecked(item.isBonusFlag);

		// With includeZero false (the extra groups), a formula that reads as 0 shows a blank value
		// instead of "0" or "+0".
		if (!includeZero && AppUtils.parseIntOr(-1, item.rollFormula) == 0) {
			valueText.setText("");
		} else {
			valueText.setText("" + item.rollFormula);
		}

		if (item.visible) {
			prefixPositive(valueText);
		}

		// The holder keeps the master box and its listener so the listener can be removed later if
		// the group gains children.
		CheckGroupHolder holder = new CheckGroupHolder(master, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				applyItemChange(item, master.isChecked());
			}
		}, item.getLabel());

		AppUtils.marqueeText(master);
		return holder;
	}

	private void addRadioItem(LinearLayout container, final RollItem item) {
		getLayoutInflater().inflate(R.layout.popup_stats_item_radiobutton, container);

		// The row's position in the container doubles as its slot in radioButtons and as the index
		// kept by the click handler.
		final int index = container.getChildCount() - 1;
		View view = container.getChildAt(index);
		final RadioButton radio = (RadioButton) view.findViewById(R.id.radioButton);
		final TextView nameText = (TextView) view.findViewById(R.id.text);
		TextView descriptionText = (TextView) view.findViewById(R.id.text2);

		if (radioButtons == null) {
			radioButtons = new ArrayList();
		}
		radioButtons.add(index, radio);

		// Only items with isCharacterFlag can be clicked; the other radios are disabled and only
		// display values.
		if (item.isCharacterFlag) {
			radio.setEnabled(true);
			radio.setFocusable(true);
			radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectItem(item, nameText);
					uncheckRadiosExcept(index);
				}
			});
		} else {
			radio.setEnabled(false);
			radio.setFocusable(false);
		}

		// If several items share selectedValue, each of them is checked, but the last one becomes
		// the add and sub target.
		if (item.getValue() == selectedValue) {
			radio.setChecked(true);
			selectedText = nameText;
			selectedItem = item;
		}

		AppUtils.marqueeText(radio);
		radio.setText(item.getLabel());
		nameText.setText(item.rollFormula);

		if (item.visible) {
			prefixPositive(nameText);
		}

		descriptionText.setText(!AppUtils.hasNonBlankText(item.rollResult) ? "" : item.rollResult);
	}

	/**
	 * Requires bindViews to have run, because every view field used here is dereferenced.
	 */
	private void setupListeners() {
		if (titleValue != null) {
			titleText.setText(titleValue);
		}

		if (AppUtils.hasNonBlankText(extraLabel)) {
			extraText.setText(extraLabel);
			extraText.setVisibility(View.VISIBLE);
		} else {
			extraText.setVisibility(View.GONE);
		}

		if (inputValue != null) {
			inputField.setText(inputValue);
		}

		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing back the exact starting text does not mark a change. Since inputValue may
				// be null and equals(null) is false, any edit then marks a change.
				if (!s.toString().equals(inputValue)) {
					markChanged();
				}
			}
		});

		if (!formulaVisible) {
			formulaText.setVisibility(View.INVISIBLE);
		}

		subButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A short press steps once, refreshes the formula and clears the step field before
				// reporting code 4.
				adjustSelected(false, true, true);
				listener.onResult(4, dialogArgs, self(), getActivity());
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adjustSelected(true, true, true);
				listener.onResult(3, dialogArgs, self(), getActivity());
			}
		});

		// A long press starts repeating the change until the finger is lifted or the touch is cancelled
		subButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true below consumes the long press, so the short-click handler does
				// not also step once.
				final RollTask task = createRollTask(false);
				subButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only the lift or a cancelled touch ends the repetition. Returning false
						// lets the button keep handling the touch as usual.
						if (event.getActionMasked() != MotionEvent.ACTION_UP
								&& event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
							return false;
						}

						cancelRollAndNotify(task, 4);
						// The touch listener removes itself after ending the press, so later
						// touches reach the button normally.
						subButton.setOnTouchListener(null);
						return false;
					}
				});
				return true;
			}
		});

		addButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final RollTask task = createRollTask(true);
				addButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getActionMasked() != MotionEvent.ACTION_UP
								&& event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
							return false;
						}

						// Same pattern as the sub button, reporting code 3.
						cancelRollAndNotify(task, 3);
						addButton.setOnTouchListener(null);
						return false;
					}
				});
				return true;
			}
		});

		// Outside party mode the roll button gets no click handler, and setRollVisible keeps it
		// invisible.
		if (partyMode) {
			rollButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onResult(2, dialogArgs, self(), getActivity());
				}
			});
		}

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyDone();
			}
		});

		if (AppUtils.hasNonBlankText(urlValue)) {
			urlIcon.setVisibility(View.VISIBLE);
			urlIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the link through the task fragment's activity and not this dialog's
					// context.
					AppUtils.openUrl(taskFragment.getActivity(), urlValue, true);
				}
			});
		}

		if (subtitle != null && !subtitle.equals("")) {
			overlayText.setText(subtitle);
			if (formatSubtitle) {
				new FormatEngine(getAppCompatActivity()).enablePreview(overlayText);
			}
			infoIcon.setVisibility(View.VISIBLE);
			// The info icon toggles the overlay view that holds the subtitle text.
			AppUtils.setupToggleWithType(getContext(), infoIcon, textOverlay, (byte) 1);
		}

		// The checkbox shows only with a non-empty label; every toggle reports code 5, and
		// isOptionChecked reads it later for buildRoll.
		if (optionCheckBox != null && optionLabel != null && !optionLabel.equals("")) {
			optionCheckBox.setVisibility(View.VISIBLE);
			optionCheckBox.setText(optionLabel);
			optionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					listener.onResult(5, dialogArgs, self(), getActivity());
				}
			});
		} else if (optionCheckBox != null) {
			optionCheckBox.setVisibility(View.GONE);
		}
	}

	private int findMatchingIndex(RollItem item, ArrayList items) {
		// Returns the index of the first group master that sameAs reports equal, or -1 for a new
		// group.
		for (int i = 0; i < items.size(); i++) {
			if (item.sameAs((RollItem) items.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private void updateFormulaSingle() {
		// Uses stripped formulas with the extra groups combined, so the text shows parts joined by
		// " +" or " " and not by "|".
		Bundle formulaBundle = buildFormulaBundle(true, false);
		String[] formulas = formulaBundle.getStringArray("formule");
		String display = "";

		for (String formula : formulas) {
			display = AppUtils.joinNonEmpty(display, formula, " • ");
			if (modifierEnabled) {
				try {
					// Only a formula that is a plain integer gets the modifier text; anything
					// else, such as "1d6 +2", is shown without it and the parse failure is only
					// logged.
					display = display + SheetActivity.formatModifierText(Integer.parseInt(formula), 0);
				} catch (Exception error) {
					AppUtils.logDebug("DialogStat fallisce nell'aggiungere modificatore su base dieci tra parentesi, errore: " + error.getMessage());
				}
			}
		}

		formulaText.setText(display);
	}

	private void updateFormulaMulti() {
		// With fewer than two primary items, the first secondary item gives both the numerator
		// base (rollResult) and the denominator (rollFormula), so secondaryItems must then be
		// non-empty.
		boolean singleStat = getPrimaryItems() == null || getPrimaryItems().size() < 2;
		String[] formulas;

		if (singleStat) {
			formulas = new String[]{((RollItem) secondaryItems.get(0)).rollResult};
		} else {
			formulas = buildFormulaBundle(true, true).getStringArray("formule");
		}

		// Each group sum becomes 0 when joinSelected returns a non-numeric join, so a group
		// containing dice text adds nothing to the ratio.
		int value0 = AppUtils.parseIntOr(0, joinSelected(secondaryItems, true, 0));
		int value1 = AppUtils.parseIntOr(0, joinSelected(extraItemsA, true, 0));
		int value2 = AppUtils.parseIntOr(0, joinSelected(extraItemsB, true, 0));
		String display = "";

		for (String formula : formulas) {
			String denominator = singleStat ? ((RollItem) secondaryItems.get(0)).rollFormula : "0";
			// Example in single-stat mode with rollResult "3", rollFormula "5", secondary sum 2
			// and extra sums 1 and 0: formatRatio gives (3+2+1)/(5+3+1) = "6/9". Otherwise the
			// denominator is "0", giving "6/4".
			display = AppUtils.joinNonEmpty(display, formatRatio(formula, denominator, value0, value1 + value2), " • ");
		}

		formulaText.setText(display);
	}

	/**
	 * Returns two parallel arrays: "formule" with one formula per base row and "livelli" with that
	 * row's index. buildRoll pairs them by position.
	 */
	private Bundle buildFormulaBundle(boolean stripBrackets, boolean skipExtra) {
		ArrayList today = new ArrayList();
		ArrayList levels = new ArrayList();
		Bundle bundle = new Bundle();

		boolean vanillaToday = true;
		if (primaryItems != null && primaryItems.size() > 0) {
			vanillaToday = false;
			for (int i = 0; i < primaryItems.size(); i++) {
				// Primary items whose result text is null are skipped, so the arrays can be
				// shorter than primaryItems.
				String value = ((RollItem) primaryItems.get(i)).getResultText(stripBrackets, true);
				if (value != null) {
					today.add(value);
					levels.add(((RollItem) primaryItems.get(i)).index);
				}
			}
		} else {
			// Without primary items, the first secondary item is the only base row, so
			// secondaryItems must not be empty.
			today.add(((RollItem) secondaryItems.get(0)).getResultText(stripBrackets, false));
			levels.add(((RollItem) secondaryItems.get(0)).index);
		}

		String[] combined = new String[today.size()];
		int[] rowIndexes = new int[levels.size()];
		String value0 = "0";
		String value1 = "0";
		String value2 = "0";

		if (!skipExtra) {
			// Without primary items the first secondary item is already the base
			value0 = joinSelected(secondaryItems, stripBrackets, vanillaToday ? 1 : 0);
			value1 = joinSelected(extraItemsA, stripBrackets, 0);
			value2 = joinSelected(extraItemsB, stripBrackets, 0);
		}

		for (int i = 0; i < today.size(); i++) {
			String base = (String) today.get(i);
			if (!skipExtra) {
				base = combineFormula(stripBrackets, base, value0);
				base = combineFormula(stripBrackets, base, value1);
				base = combineFormula(stripBrackets, base, value2);
			}
			combined[i] = base;
			rowIndexes[i] = (Integer) levels.get(i);
		}

		bundle.putStringArray("formule", combined);
		bundle.putIntArray("livelli", rowIndexes);
		return bundle;
	}

	private void refreshFormula() {
		// Only modes 1 and 3 draw a formula; any other mode leaves the formula text as it was.
		switch (formulaMode) {
			case 1: {
				updateFormulaSingle();
				break;
			}
			case 3: {
				updateFormulaMulti();
				break;
			}
		}
	}

	private String formatRatio(String sta, String spe, int op, int withStatOpComp) {
		if (secondaryItems == null || secondaryItems.size() == 0) {
			formulaText.setText("");
		}

		if (!AppUtils.hasNonBlankText(sta)) {
			sta = "0";
		}
		if (!AppUtils.hasNonBlankText(spe)) {
			spe = "0";
		}

		int value = AppUtils.parseIntOr(0, sta);
		int spes = AppUtils.parseIntOr(0, spe);
		// Numerator is sta plus op plus withStatOpComp; denominator is spe plus sta plus
		// withStatOpComp. Blank inputs count as 0.
		return "" + (value + op + withStatOpComp) + "/" + (spes + value + withStatOpComp);
	}

	/**
	 * A null bound means no clamp on that side. Example: adding 2 to 3 with max 4 gives 4;
	 * subtracting 3 from 1 with min 0 gives 0.
	 */
	public static int applyDelta(boolean positive, int current, int step, Integer max, Integer min) {
		int result = current;
		if (positive) {
			result = result + step;
			if (max != null && result > max) {
				result = max;
			}
		} else {
			result = result - step;
			if (min != null && result < min) {
				result = min;
			}
		}
		return result;
	}

	public static int applyDeltaWithLimits(boolean positive, int current, int step, boolean upperUnlimited, boolean lowerUnlimited) {
		// Each bound is 0 unless its flag lifts it. With upperUnlimited only: 2+1 gives 3, and 0-1
		// is clamped to 0. With lowerUnlimited only: -2-1 gives -3, and 0+1 is clamped to 0. With
		// neither flag, every result is clamped to 0.
		return applyDelta(positive, current, step, upperUnlimited ? null : 0, lowerUnlimited ? null : 0);
	}

	private void cancelRollAndNotify(RollTask task, int resultType) {
		if (task != null) {
			// cancel(true) also interrupts the task if it is running; after that the skipped
			// refresh and clearing are done once here.
			task.cancel(true);
		}
		clearInput();
		refreshFormula();
		listener.onResult(resultType, dialogArgs, self(), getActivity());
	}

	private void adjustSelected(boolean positiveMode, boolean clearAfter, boolean refresh) {
		if (selectedItem == null || selectedText == null) {
			return;
		}

		int step = 1;
		// A blank, invalid or "0" step field falls back to a step of 1. A negative step such as
		// "-2" turns add into subtraction and sub into addition.
		if (valueEdit != null && AppUtils.parseIntOr(1, valueEdit.getText().toString()) != 0) {
			step = AppUtils.parseIntOr(1, valueEdit.getText().toString());
		}

		String formula = selectedItem.rollFormula;
		int current = 0;
		if (formula != null && !formula.equals("")) {
			current = AppUtils.parseIntOr(0, formula);
		}

		// locked lifts the upper bound of 0 and hidden lifts the lower bound of 0: the damage taken
		// (hidden only) goes from 0 down, the death saves (locked only) from 0 up.
		int result = applyDeltaWithLimits(positiveMode, current, step, selectedItem.locked, selectedItem.hidden);
		selectedText.setText("" + result);
		AppUtils.animateView(getContext(), selectedText, R.anim.pulse_down_short);
		// rollFormula stores the plain number without the '+', so later parses and joinSelected
		// sums read it directly.
		selectedItem.rollFormula = "" + result;

		if (selectedItem.visible) {
			prefixPositive(selectedText);
		}

		if (refresh) {
			refreshFormula();
		}

		if (clearAfter) {
			clearInput();
		}

		markChanged();
	}

	private RollTask createRollTask(final boolean positiveMode) {
		return new RollTask(taskFragment, new ExportListener() {
			@Override
			public void onTaskComplete(AsyncTask task, Bundle bundle, Activity activity) {
				// A bundle with "result" true makes this completion skip the step entirely.
				boolean fromDatabase = bundle.getBoolean("result", false);
				if (fromDatabase) {
					return;
				}

				// Repeated steps skip the formula refresh and input clearing. cancelRollAndNotify
				// does both once when the press ends.
				adjustSelected(positiveMode, false, false);
			}
		});
	}

	private void notifyDone() {
		listener.onResult(1, dialogArgs, self(), getActivity());
	}

	private void setRollVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the button's space so the row does not shift when it
		// appears.
		rollButton.setVisibility(visible && partyMode ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Must run before setupListeners, setInputHint and the button updates, because they use these
	 * fields without null checks.
	 */
	private void bindViews(View view) {
		containerPrimary = (LinearLayout) view.findViewById(R.id.cbGroupValoriBase);
		containerSecondary = (LinearLayout) view.findViewById(R.id.cbGroupValoriVariabili);
		containerExtraA = (LinearLayout) view.findViewById(R.id.cbGroupValoriEffetti);
		containerExtraB = (LinearLayout) view.findViewById(R.id.cbGroupValoriPotenziali);
		dividerMain = view.findViewById(R.id.view);
		dividerPrimary = view.findViewById(R.id.view1);
		dividerSecondary = view.findViewById(R.id.view2);
		dividerExtra = view.findViewById(R.id.view3);
		titleText = (TextView) view.findViewById(R.id.txt1);
		extraText = (TextView) view.findViewById(R.id.txt3);
		formulaText = (TextView) view.findViewById(R.id.txt2);
		inputField = (EditText) view.findViewById(R.id.edtxt);
		textOverlay = view.findViewById(R.id.scrollTxtOver);
		overlayText = (TextView) view.findViewById(R.id.txtOver);
		doneButton = (Button) view.findViewById(R.id.done);
		rollButton = (Button) view.findViewById(R.id.roll);
		addButton = (Button) view.findViewById(R.id.add);
		subButton = (Button) view.findViewById(R.id.sub);
		valueEdit = (EditText) view.findViewById(R.id.valuePopupEdit);
		infoIcon = (ImageView) view.findViewById(R.id.imgInfo);
		urlIcon = (ImageView) view.findViewById(R.id.imgUrl);
		zenImage = (ImageView) view.findViewById(R.id.zenImg);
		optionCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
	}

	// Adds numeric parts together, otherwise appends the part to the formula text
	private String combineFormula(boolean stripBrackets, String base, String extraOrEffect) {
		if (!AppUtils.hasNonBlankText(extraOrEffect) || extraOrEffect.equals("0")) {
			return base;
		}

		// Examples: base "3" with "2" gives "5". Base "1d6" with "2" gives "1d6 +2" when stripped
		// and "1d6|2" when not. With "-1" and stripping it gives "1d6 -1". A part that is blank or
		// "0" leaves base unchanged.
		try {
			return "" + (Integer.parseInt(extraOrEffect) + Integer.parseInt(base));
		} catch (Exception ignored) {
			String separator = !stripBrackets ? "|" : "";
			if (stripBrackets) {
				separator = AppUtils.parseIntOr(0, extraOrEffect) < 0 ? " " : " +";
			}
			return base + separator + extraOrEffect;
		}
	}

	public boolean anySelected() {
		// Zero or one primary item counts as selected, since there is no real choice; otherwise at
		// least one must be checked.
		if (primaryItems == null || primaryItems.size() <= 1) {
			return true;
		}

		Iterator iterator = primaryItems.iterator();
		while (iterator.hasNext()) {
			if (((RollItem) iterator.next()).isBonusFlag) {
				return true;
			}
		}
		return false;
	}

	public int getMode() {
		return mode;
	}

	public String getInputValue() {
		try {
			// Returns null when the text cannot be read, for example before the views are bound
			// and inputField is still null.
			return inputField.getText().toString();
		} catch (Exception error) {
			return null;
		}
	}

	/**
	 * Returns the first secondary item whose value matches, or null when there is none or the list
	 * is null.
	 */
	public RollItem findByValue(int value) {
		if (secondaryItems == null) {
			return null;
		}

		Iterator iterator = secondaryItems.iterator();
		while (iterator.hasNext()) {
			RollItem item = (RollItem) iterator.next();
			if (item.getValue() == value) {
				return item;
			}
		}
		return null;
	}

	public ArrayList getPrimaryItems() {
		return primaryItems;
	}

	public ArrayList getExtraItems() {
		// Returns a new list each time; both extra lists must be non-null here, because addAll on
		// null throws.
		ArrayList items = new ArrayList();
		items.addAll(extraItemsA);
		items.addAll(extraItemsB);
		return items;
	}

	public boolean isOptionChecked() {
		return AppUtils.isCheckedAndVisible(optionCheckBox);
	}

	public String getTitle() {
		return titleValue;
	}

	@Override
	public void onOverlayShown(BaseDialog2 dialog, Bundle bundle) {
		View view = dialog.getView();
		bindViews(view);
		// The hint "1" matches the default step that adjustSelected uses when the field is blank.
		AppUtils.closeDialog(getDialog());
		setInputHint("1");

		hasChanges = bundle != null ? bundle.getBoolean("changesToCommit", false) : false;

		// Groups are built before setupListeners and refreshFormula, so the initial radio
		// selection and checked flags are in place when the formula is first drawn.
		buildGroup(false, primaryItems, containerPrimary, dividerPrimary, true);
		buildGroup(true, secondaryItems, containerSecondary, dividerSecondary, true);
		buildGroup(false, extraItemsA, containerExtraA, dividerExtra, false);
		buildGroup(false, extraItemsB, containerExtraB, dividerExtra, false);
		setupListeners();
		refreshFormula();
		updateRollButton();
		updateDoneButton();

		if (listener != null) {
			listener.onOverlayShown(dialog, bundle);
		}
	}

	@Override
	public void onResult(int type, Bundle bundle, BaseDialog2 dialog, Activity activity) {
		if (listener != null) {
			listener.onResult(type, bundle, dialog, activity);
		}
	}

	/**
	 * Uses unstripped formulas, joined with "|". Example: formula "14" with modifierEnabled, the
	 * option checked, excludeIndex 2 and useD20 becomes "1d20|" plus the ability modifier of 14,
	 * then "|2". Non-numeric formulas keep their text.
	 */
	public DiceResult buildRoll(int sides, boolean useD20, int excludeIndex, String title) {
		boolean optionChecked = isOptionChecked();
		Bundle formulaBundle = buildFormulaBundle(false, false);
		String[] formulas = formulaBundle.getStringArray("formule");
		int[] indexes = formulaBundle.getIntArray("livelli");
		ParamStore[] sources = new ParamStore[formulas.length];

		for (int i = 0; i < formulas.length; i++) {
			if (modifierEnabled) {
				try {
					formulas[i] = "" + SheetActivity.abilityModifier(Integer.parseInt(formulas[i]), 0);
				} catch (Exception ignored) {
				}
			}

			// buildRollDefault passes -1, which is not 0, so "|-1" is appended whenever the option
			// is checked.
			if (optionChecked && excludeIndex != 0) {
				formulas[i] = formulas[i] + "|" + excludeIndex;
			}

			if (useD20) {
				formulas[i] = "1d20|" + formulas[i];
			}

			// Each formula gets a ParamStore built from the row index at the same position in
			// "livelli".
			sources[i] = new ParamStore(indexes[i], getContext());
		}

		return DiceRollFactory.rollDice(getContext(), sides, formulas, getTitle(), title, sources);
	}

	@Override
	public void onOverlayAttached(Activity activity, BaseDialog2 dialog) {
		if (listener != null) {
			listener.onOverlayAttached(activity, dialog);
		}
	}

	public DiceResult buildRollDefault(int sides, boolean useD20, String title) {
		return buildRoll(sides, useD20, -1, title);
	}

	/**
	 * Must be called to open the dialog; it only stores settings, and the views are built later in
	 * onOverlayShown. overlayText becomes the subtitle, embedGreez becomes formatSubtitle, and
	 * showMaths becomes modifierEnabled. A null bundle is replaced, so dialogArgs is never null in
	 * the onResult calls.
	 */
	public StatDialog show(DialogListener listener, androidx.fragment.app.FragmentManager manager, AsyncTaskFragment taskFragment, int mode, int formulaMode, int extraMode, String title, String extraTitle, String inputValue, String urlValue, String overlayText, String optionLabel, boolean embedGreez, boolean formulaVisible, boolean showMaths, boolean partyMode, ArrayList primaryItems, ArrayList secondaryItems, ArrayList extraItemsA, ArrayList extraItemsB, int originalValue, Bundle bundle) {
		setRetainOnRestore(true);
		this.listener = listener;
		this.mode = mode;
		this.formulaMode = formulaMode;
		this.extraMode = extraMode;
		this.titleValue = title;
		this.extraLabel = extraTitle;
		this.inputValue = inputValue;
		this.urlValue = urlValue;
		this.subtitle = overlayText;
		this.formatSubtitle = embedGreez;
		this.formulaVisible = formulaVisible;
		this.modifierEnabled = showMaths;
		this.partyMode = partyMode;
		this.taskFragment = taskFragment;
		this.secondaryItems = secondaryItems;
		this.primaryItems = primaryItems;
		this.extraItemsA = extraItemsA;
		this.extraItemsB = extraItemsB;
		this.selectedValue = originalValue;
		this.optionLabel = optionLabel;
		this.dialogArgs = bundle == null ? new Bundle() : bundle;

		super.showDialog(this, R.style.MioDialog, R.layout.popup_stats_view_new, manager, this.getClass().getSimpleName(), false);
		return this;
	}

	@Override
	public BaseDialog2 getOverlay() {
		if (listener != null) {
			return listener.getOverlay();
		}
		return null;
	}

	@Override
	public boolean onBackPressed() {
		if (listener != null) {
			return listener.onBackPressed();
		}
		return false;
	}

	@Override
	public void onOverlayRestored(BaseDialog2 dialog, Bundle bundle) {
		if (listener != null) {
			listener.onOverlayRestored(dialog, bundle);
		}
	}

	/**
	 * Adds "changesToCommit" to the listener's state, or to a new bundle, so the done button's
	 * visibility survives the dialog being recreated.
	 */
	@Override
	public Bundle getOverlayState() {
		Bundle bundle = null;
		if (listener != null) {
			bundle = listener.getOverlayState();
		}
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putBoolean("changesToCommit", hasChanges);
		return bundle;
	}

	public void setInputHint(String text) {
		// Unlike clearInput, this dereferences valueEdit without a check, so it needs a layout
		// that contains the edit field.
		valueEdit.setHint(text);
	}

	@Override
	public void onOverlayDismissed() {
		if (listener != null) {
			listener.onOverlayDismissed();
		}
	}
}
