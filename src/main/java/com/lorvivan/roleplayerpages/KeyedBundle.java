/*
 * Wraps a Bundle so that values are stored per attribute id and key, joined as attrId + "_@!" +
 * key; attrId 5 with key "max" gives "5_@!max". For missing entries the getters return the Bundle
 * defaults: false, 0 or null.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;

class KeyedBundle {

    private Bundle bundle = new Bundle();

    public void clear() {
        bundle.clear();
    }

    public boolean hasKey(int attrId, String key) {
        return bundle.containsKey(attrId + "_@!" + key);
    }

    public boolean getBoolean(int attrId, String key) {
        return bundle.getBoolean(attrId + "_@!" + key);
    }

    /**
     * With getInteger true, an int entry is read and widened to double; otherwise a double entry
     * is read.
     */
    public double getNumber(int attrId, String key, boolean getInteger) {
        if (getInteger)
            return bundle.getInt(attrId + "_@!" + key);
        else
            return bundle.getDouble(attrId + "_@!" + key);
    }

    public int getInt(int attrId, String key) {
        return bundle.getInt(attrId + "_@!" + key);
    }

    public long getLong(int attrId, String key) {
        return bundle.getLong(attrId + "_@!" + key);
    }

    public String getString(int attrId, String key) {
        return bundle.getString(attrId + "_@!" + key);
    }

    /**
     * Returns the live Bundle, so changes made to it show in this object.
     */
    public Bundle getBundle() {
        return bundle;
    }

    public void putInt(int attrId, String key, int value) {
        bundle.putInt(attrId + "_@!" + key, value);
    }

    public void putString(int attrId, String key, String value) {
        bundle.putString(attrId + "_@!" + key, value);
    }

    public void putBoolean(int attrId, String key, boolean value) {
        bundle.putBoolean(attrId + "_@!" + key, value);
    }

    /**
     * A null value resets to an empty Bundle, so later calls never meet a null bundle.
     */
    public void setBundle(Bundle value) {
        bundle = (value != null) ? value : new Bundle();
    }

    public KeyedBundle() {}

}
