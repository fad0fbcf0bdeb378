/*
 * Dialog that holds a package-visible int value and returns it from getValue.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.content.Context;

public class NumberPickerDialog extends Dialog
{

	public int getValue(){
		return value;
	}

	//Inizializzazione
	public NumberPickerDialog(Context c, int style){
		super(c, style);
	}
	
	
	int value;

}
