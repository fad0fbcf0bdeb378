/*
 * Adds to the spinner a shortcut that selects an id and, when the current rows lack it, can show a
 * fixed warning title and text taken from string resources.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;

public class AutoCompleteSpinnerManuali extends AutoCompleteSpinner
	{

	public void selectItemWithRestrictedWarning(int id, boolean showDialog) {
		selectItemWithWarning(id,showDialog,getContext().getString(R.string.sources_select_warning_restricted_title), getContext().getString(R.string.sources_select_warning_restricted));
	}

	public AutoCompleteSpinnerManuali(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	}
