/*
 * Keeps named integer parameters with display labels for dice formulas, in insertion order, and
 * can be serialized. Keys come from statKey, from the two private level keys, or from a DiceSlice
 * via keyFor. putEntry is the single write path: it stores each value as a string and its label
 * under the key plus "txt_". getInt parses the string back and yields null for absent or
 * unparsable entries. Limits come from the static defaultLimits table, not from stored entries.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

class ParamStore implements Serializable {

    /**
     * Upper limits per key; keys absent here fall back to 50 in defaultLimit. The level keys come
     * from the same helpers the store uses.
     */
    public static final HashMap defaultLimits = new HashMap<String, Integer>() {{
        put("param_stat_life", 150);
        put("param_stat_current_life", 150);
        put("param_stat_modifiedcurrentlife", 150);
        put("param_stat_power", 150);
        put("param_stat_current_power", 150);
        put("param_stat_modifiedcurrentpower", 150);
        put("param_stat_exp_cur", 400000);
        put("param_stat_exp_max", 400000);
        put("param_stat_pgdice_last_spell_level", 9);
        put("param_stat_pgdice_last_spell_slot", 9);
        put("param_stat_pgdice_last_power_cost", 100);
        put("param_stat_pgdice_last_power_consumed", 100);
        put(levelKeyA(), 100);
        put(levelKeyB(), 100);
    }};

    /**
     * Holds each key once, in insertion order; getKeys returns this list itself.
     */
    private ArrayList<String> keys = new ArrayList<String>();
    /**
     * Holds both each value and, under key + "txt_", its label.
     */
    private HashMap<String, String> values = new HashMap<String, String>();

    ParamStore() {
    }

    ParamStore(int level, Context context) {
        putLevel(false, level, context);
    }

    /**
     * Checks stat, then level content, then level total; any other term gets null, which putEntry
     * ignores, so putFor stores nothing for it.
     */
    public static String keyFor(DiceSlice term) {
        if (term.isStat())
            return statKey(term.getStatKey());
        else if (term.isLevelContent())
            return levelKeyB();
        else if (term.isLevelTotal())
            return levelKeyA();

        return null;
    }

    public static String statKey(String ColonnaPersonaggio) {
        return "param_stat_" + ColonnaPersonaggio;
    }

    /**
     * Example: statKey("life") gives "param_stat_life", limit 150; null or any unlisted key gives
     * 50.
     */
    public static int defaultLimit(String key) {
        // Recupero valore da gestione limiti
        return key!=null && defaultLimits.containsKey(key) ? ((int) defaultLimits.get(key)) : 50;
    }

    private static String levelKeyB() {
        return "param_lvl_" + DiceSlice.levelContentTag;
    }

    private static String levelKeyA() {
        return "param_lvl_" + DiceSlice.levelTotalTag;
    }

    /**
     * A null key is skipped entirely. A repeated key keeps its position while value and label are
     * overwritten. A null value is stored as null, so getInt later returns null.
     */
    private void putEntry(String key, Integer intValue, String label) {
        if (key != null) {
            if (!hasKey(key))
                keys.add(key);

            if (intValue == null)
                values.put(key, null);
            else
                values.put(key, "" + intValue);
            values.put(key + "txt_", label);
        }
    }

    /**
     * Only the value changes; label and key order stay, and absent keys are not added.
     */
    public void updateIfPresent(String key, int value) {
        // Aggiorno il valore se esiste nello store
        if (hasKey(key)) {
            values.put(key, "" + value);
        }
    }

    public boolean hasKey(String key) {
        return key !=null && keys.contains(key);
    }

    public boolean hasEntries() {
        return (size()>0);
    }

    public int size() {
        return keys.size();
    }

    public ArrayList<String> getKeys() {
        return keys;
    }

    public int getLimit(String key) {
        return defaultLimit(key);
    }

    public String getText(String key) {
        String text = values.get(key + "txt_");
        return text != null ? text : "";
    }

    public int getIntOr(String key, int or) {
        Integer value = getInt(key);
        if (value != null)
            return value;
        else
            return or;
    }

    /**
     * A missing key, a null value and non-numeric text all yield null.
     */
    public Integer getInt(String key) {
        if (hasKey(key)) {
            try {
                String string = values.get(key);
                int result = Integer.parseInt(string);
                return result;
            } catch (Exception ex) {}
        }

        return null;
    }

    public int getLevelB(int or) {
        return getIntOr(levelKeyB(), or);
    }

    public int getLevelA(int or) {
        return getIntOr(levelKeyA(), or);
    }

    public Integer getStat(String ColonnaPersonaggio) {
        return getInt(statKey(ColonnaPersonaggio));
    }

    /**
     * Copies other's keys in their order, overwriting matching entries here; returns this for
     * chaining.
     */
    public ParamStore mergeFrom(ParamStore other) {
        if (other != null) {
            Integer value;
            String label;

            for (String key : (ArrayList<String>)other.getKeys()) {
                value = other.getInt(key);
                label = other.getText(key);
                putEntry(key, value, label);
            }
        }

        return this;
    }

    public ParamStore putFor(DiceSlice term, Integer value, Context context) {
        String key = keyFor(term);
        String label = term.getTypeLabel(context);
        putEntry(key, value, label);
        return this;
    }

    /**
     * With keepExisting, an entry already under the level-content key is left untouched.
     */
    public ParamStore putLevel(boolean keepExisting, int level, Context context) {
        // Se richiesto, non sovrascrivo un livello esteso già presente
        if (keepExisting && hasKey(levelKeyB()))
            return this;

        DiceSlice term = new DiceSlice(4, 1, 0);
        putFor(term, level, context);
        return this;
    }

    public ParamStore putAttribute(int value, Context context) {
        DiceSlice term = new DiceSlice(3, 1, 0);
        putFor(term, value, context);
        return this;
    }
}
