/*
 * Abstract BaseLoader subclass that passes its loader id up and reports kind 1.
 */
package com.lorvivan.roleplayerpages;

abstract class SettingsGroupItem extends BaseLoader {
    public SettingsGroupItem(int loaderId) {
        super(loaderId);
    }

    @Override
    public int getKind(){
        return 1;
    }
}
