/*
 * Maps integer keys to ImportRule objects; put creates the map lazily and returns this so calls
 * can chain.
 */
package com.lorvivan.roleplayerpages;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

class ImportRules implements Serializable {
    private HashMap items;

    public ImportRules put(int key, ImportRule rule) {
        if (items == null) {
            items = new HashMap();
        }

        items.put(key, rule);
        return this;
    }

    public ImportRule get(int key) {
        return (ImportRule) items.get(key);
    }

    /**
     * Returns null before any put; otherwise the keys come back ascending, e.g. puts under 5 then
     * 2 give [2, 5].
     */
    public Integer[] sortedKeys() {
        if (items == null) {
            return null;
        }

        Integer[] array = (Integer[]) items.keySet().toArray(new Integer[]{});
        Arrays.sort(array);
        return array;
    }

    public ImportRules() {}
}
