/*
 * A BaseLoader settings entry of kind 7 built from a given item id.
 */
package com.lorvivan.roleplayerpages;

class GenericSettingsItem extends BaseLoader {
    @Override
    public int getKind() {
        return 7;
    }

    public GenericSettingsItem(int itemId) {
        super(itemId);
    }
}
