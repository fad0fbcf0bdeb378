/*
 * Callbacks a bonus list raises when items are added, removed, filtered or selected, or when the
 * action is cancelled.
 */
package com.lorvivan.roleplayerpages;

interface ListActionListener {
    void onAdd(Bonus2 actionItem);
    void onRemove(Bonus2 actionItem);
    void onFilter(String value);
    void onSelectionChanged(Bonus2 actionItem, boolean added);
    void onCancel();
}
