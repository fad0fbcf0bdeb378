/*
 * Lets the user pick one edition, either from a filterable auto-complete spinner when the
 * selection is large or from radio buttons built from the same data. The constructor stores the
 * initial id first; init then binds the views and builds whichever widget useSpinner chooses, and
 * both paths end by re-applying selectedId. Edition rows come from CharacterDatabase through
 * loadEditions, which rewrites each displayed name. A pick in either widget updates selectedId and
 * calls the listener with 1 and a null bundle, so receivers read the choice back through
 * getSelectedId.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class EditionSelector {
	private RadioGroup radioGroup;
	private AutoCompleteSpinner editionSpinner;
	private int selectedId;
	private EditionListener listener;
	private Activity activity;
	private Dialog dialog;
	private boolean useSpinner;
	private ImageView dropdownIcon;
	private View rootView;


	/**
	 * Stores the id and shows it in the active widget. In radio mode the button whose string tag
	 * equals the id is checked (id 7 matches tag "7"), and the RadioGroup unchecks the previous
	 * button. If no tag matches, the visible check stays as it was even though selectedId changes.
	 */
	public void setSelectedId(int selectedId)
	{
		this.selectedId = selectedId;
		if (useSpinner) editionSpinner.selectItemId(selectedId);
		else for (int radioIdx = 0; radioIdx < radioGroup.getChildCount(); radioIdx++) {
			RadioButton button = (RadioButton) radioGroup.getChildAt(radioIdx);
			if (((String) button.getTag()).equals("" + this.selectedId)) {
				button.setChecked(true);
			}
		}
	}

	public void setEnabled(boolean b)
	{
		dropdownIcon.setVisibility(b ? View.VISIBLE : View.GONE);
		editionSpinner.setEnabled(b);
		editionSpinner.setFocusable(b);
		editionSpinner.setFocusableInTouchMode(b);
	}

	public int getSelectedId()
	{
		return selectedId;
	}

	private void init(Activity activity, Dialog dialog, boolean isLargeSelection, View rootView, EditionListener listener)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.listener = listener;
		useSpinner = isLargeSelection;
		bindViews(rootView);
		if (useSpinner) setupSpinner();
		else populateRadioButtons();
	}

	private Activity getActivity()
	{
		return activity;
	}

	private void bindViews(View v)
	{
		rootView = v;
		// All three views are looked up in either mode; only the widget for the current mode gets
		// populated.
		dropdownIcon=(ImageView) rootView.findViewById(R.id.imgEditionDropdown);
		editionSpinner=(AutoCompleteSpinner) rootView.findViewById(R.id.sp_edition);
		radioGroup=(RadioGroup) rootView.findViewById(R.id.rg_editions);
	}

	// copies the editions into a MatrixCursor, replacing the "Nome" column with the name resolved from the row's id
	private MatrixCursor loadEditions(String filter)
	{
		Cursor source = CharacterDatabase.getInstance(getActivity()).getEditions(filter);
		MatrixCursor result = new MatrixCursor(source.getColumnNames());
		int columnCount = source.getColumnCount();
		if (source.moveToFirst()) {
			// Walks exactly getCount rows, advancing with moveToNext after each copied row.
			for (int row = 0; row < source.getCount(); row++) {
				String[] values = new String[columnCount];
				int editionId = -1;
				for (int col = 0; col < columnCount; col++) {
					String columnName = source.getColumnName(col);
					String value = source.getString(col);
					// The name lookup uses the id read earlier in the same row, so _id must come
					// before Nome in the column order; otherwise getEditionName receives -1.
					if (columnName.equals("_id")) {
						editionId = source.getInt(col);
					} else if (columnName.equals("Nome")) {
						value = CharacterDatabase.getEditionName(getActivity(), editionId);
					}
					values[col] = value;
				}
				result.addRow(values);
				source.moveToNext();
			}
		}
		// Only the source cursor is closed here. The returned copy belongs to the caller:
		// populateRadioButtons closes it, and the filter provider hands it to the spinner.
		source.close();
		return result;
	}

	private void populateRadioButtons()
	{
		MatrixCursor editions = loadEditions(null);
		// Removes buttons from an earlier population so that rebuilding does not duplicate
		// entries.
		if (radioGroup.getChildCount() != 0) radioGroup.removeAllViews();
		if (editions.moveToFirst()) {
			for (int row = 0; row < editions.getCount(); row++) {
				int id = editions.getInt(editions.getColumnIndex("_id"));
				String name = editions.getString(editions.getColumnIndex("Nome"));
				final RadioButton button = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.generic_item_radiobutton, null);
				button.setText(name);
				// The id travels as a string tag. setSelectedId compares against this tag, and the
				// click handler parses it back to an int.
				button.setTag("" + id);
				radioGroup.addView(button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onEditionPicked(Integer.parseInt((String) button.getTag()));
					}
				});
				editions.moveToNext();
			}
		}
		editions.close();
		// Newly built buttons start unchecked, so the stored selection is applied again.
		setSelectedId(selectedId);
	}

	private void setupSpinner()
	{
		// setAdapterDefault also drops the previous cursor and selection.
		editionSpinner.setAdapterDefault(getActivity(), dialog, true, new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// A null constraint becomes a null filter, which loadEditions passes on to
				// getEditions.
				String filter = constraint != null ? constraint.toString() : null;
				return loadEditions(filter);
			}
		}, "Nome");
		editionSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id reported by the spinner is narrowed to int and becomes the new
				// selection.
				onEditionPicked((int) id);
			}
		});
		setSelectedId(selectedId);
	}

	private void onEditionPicked(int editionId)
	{
		selectedId = editionId;
		// Only the value 1 and a null bundle are sent, and the listener's boolean result is
		// ignored.
		if (listener != null) listener.onSelectionChanged(1, null);
	}

	public EditionSelector(Activity activity, Dialog dialog, boolean useSpinner, View rootView, int selectedEdition, EditionListener listener)
	{
		// Set before init so that building either widget can re-apply the initial edition.
		selectedId = selectedEdition;
		init(activity, dialog, useSpinner, rootView, listener);
	}

	public interface EditionListener
	{
		boolean onSelectionChanged(int can_be_select, Bundle id);
	}
}
