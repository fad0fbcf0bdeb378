package com.lorvivan.roleplayerpages;

/**
 * Listener notified with an index
 */
interface IndexCallback
{

	/**
	 * Receives the position chosen in the list that this callback serves.
	 */
	void onIndexSelected(int index);
}
