/*
 * Callback told of a change, with the PartyEngine and whether it succeeded.
 */
package com.lorvivan.roleplayerpages;

interface ChangeListener {
    void onChanged(final PartyEngine engine, final boolean success);
}
