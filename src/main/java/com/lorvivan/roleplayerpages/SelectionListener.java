/*
 * Callback that receives an int index and a string for a selection.
 */
package com.lorvivan.roleplayerpages;

interface SelectionListener {
	void onItemSelected(int which, String data);
}
