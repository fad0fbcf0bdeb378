package com.lorvivan.roleplayerpages;

interface ListActionListener {
    void onAdd(ActionItem actionItem);
    void onRemove(ActionItem actionItem);
    void onFilter(String value);
    /**
     * added is true when the item joined the selection and false when it left.
     */
    void onSelectionChanged(ActionItem actionItem, boolean added);
    void onCancel();
}
