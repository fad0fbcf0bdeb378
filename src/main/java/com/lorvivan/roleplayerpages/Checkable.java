/*
 * Declares one query, isChecked, for types that expose a checked state.
 */
package com.lorvivan.roleplayerpages;

interface Checkable
{
	public boolean isChecked();
}
