/*
 * Builds an in-memory set of a character's skills from CharacterDatabase and turns it into
 * MatrixCursor rows for lists. load sets the character key and clause and calls reload. reload
 * clears the maps, optionally reloads the class bonus, total ranks and cost multiplier, reads the
 * skill rows, and then attaches each modifier row either to its skill or to the list of massive
 * bonuses. Skills are indexed twice, by their idSkill value and by their _id. toBundle and restore
 * save and rebuild this state under matching keys, while the seven ability values come from the
 * CharacterSheet given to setSource.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class SkillCollection {

    /**
     * Names read from the CharacterSheet by loadSkillValues; any name missing on the sheet maps to
     * 0.
     */
    public static final ArrayList SKILL_NAMES = new ArrayList() {
        {
            add("strength");
            add("dexterity");
            add("constitution");
            add("intelligence");
            add("wisdom");
            add("charisma");
            add("proficiency");
        }
    };
    private int characterId;
    private String manualClause = "";
    /**
     * Keyed by the idSkill column; skillsByPgId is keyed by _id, and both hold the same
     * AbilityScore objects.
     */
    private HashMap skillsByKey;
    private HashMap skillsByPgId;
    private ArrayList massiveBonuses;
    private int classBonus = 0;
    private int totalRanks = 0;
    /**
     * 2 is the default multiplier, the same value loadCostMultiplier falls back to.
     */
    private int costMultiplier = 2;
    private int bonusTotal = 0;
    private Context context;
    private CharacterSheet characterSource = null;
    private HashMap skillValues;

    /**
     * The array order must match columnNames: sortOrder goes to _id and entryType to
     * recycler_tipo_gruppo_o_figlio. For example, (2, -1, "", false, false, 0, false, 0, 0, 0, 5,
     * 2) gives "-1", "", "false", "false", "0", "false", "0.0", "0", "0", "2", "5", "2"; the
     * double prints as "0.0".
     */
    public static String[] buildSkillRow(int entryType, int sortOrder, String name, boolean classSkill, boolean untrained, int rank, boolean visible, double value, int result, int pgSkillId, int totalRanks, int multiplier) {

        String id = sortOrder + "";
        String diclasse = classSkill + "";
        String senzaaddest = untrained + "";
        String add = rank + "";
        String visibile = visible + "";
        String qlt = value + "";
        String nome = name;
        String tot = result + "";
        String idSkill = pgSkillId + "";
        String tipo = entryType + "";
        String totaleAssegnati = totalRanks + "";
        String moltiplicatore = multiplier + "";

        return new String[]{id, nome, diclasse, senzaaddest, add, visibile, qlt, tot, idSkill, tipo, totaleAssegnati, moltiplicatore};
    }

    private SortedSet sortedSkills() {
        // TreeSet uses AbilityScore's natural order, so AbilityScore must be Comparable; skills
        // that compare as equal collapse into one entry.
        return new TreeSet(skillsByKey.values());
    }

    /**
     * Only visible massive bonuses count; for example, visible values 2 and 3 plus a hidden 4 give
     * 5. A null list leaves the total at 0.
     */
    private void computeBonusTotal() {
        bonusTotal = 0;
        PaletteYellowItem massiveBonus;
        if (massiveBonuses != null) {
            for (Iterator iterator = massiveBonuses.iterator(); iterator.hasNext(); ) {
                massiveBonus = (PaletteYellowItem) iterator.next();
                if (massiveBonus.isVisible()) {
                    bonusTotal += massiveBonus.getPrecomputedValue();
                }
            }
        }
    }

    private void indexSkill(int key, int pgId, AbilityScore skill) {
        if (skillsByKey == null) skillsByKey = new HashMap();
        if (skillsByPgId == null) skillsByPgId = new HashMap();
        skillsByKey.put(key, skill);
        skillsByPgId.put(pgId, skill);
    }

    private String[] columnNames() {
        return new String[]{"_id", "nome", "di_classe", "senza_addestram", "gradi", "visibile", "proficienza", "totalePrecalcolato", "idSkill", "recycler_tipo_gruppo_o_figlio", "totGradi", "moltiplicatoreGradiSeNDC"};
    }

    private AbilityScore readSkill(Cursor cursor) {
        int baseValue = cursor.getInt(cursor.getColumnIndex("idSkill"));
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int attributeBase = cursor.getInt(cursor.getColumnIndex("stat"));
        int gradi = cursor.getInt(cursor.getColumnIndex("gradi"));
        int add = cursor.getInt(cursor.getColumnIndex("mod_temp"));
        double proficiency = cursor.getDouble(cursor.getColumnIndex("proficienza"));
        String nome = cursor.getString(cursor.getColumnIndex("nome"));
        String desc = cursor.getString(cursor.getColumnIndex("descAbilita"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String nota = cursor.getString(cursor.getColumnIndex("noteAbilitaPg"));
        String asciiName = cursor.getString(cursor.getColumnIndex("name_ascii"));
        String diclasse = cursor.getString(cursor.getColumnIndex("di_classe"));
        String visibile = cursor.getString(cursor.getColumnIndex("visibile"));
        String senzaadd = cursor.getString(cursor.getColumnIndex("senza_addestram"));

        // The flags are text columns and count as true only for "TRUE", in any letter case.
        boolean diClasse = diclasse.equalsIgnoreCase("TRUE");
        boolean bVisibile = visibile.equalsIgnoreCase("TRUE");
        boolean daAddestrata = senzaadd.equalsIgnoreCase("TRUE");
        return new AbilityScore(baseValue, id, characterId, attributeBase, nome, asciiName, desc, url, daAddestrata, gradi, add, proficiency, diClasse, bVisibile, nota);
    }

    private String[] headerRow() {
        // The header row uses entry type 2 and sort order -1 and carries the list-wide totals, the
        // total ranks and the cost multiplier.
        return buildSkillRow(2, -1, "", false, false, 0, false, 0, 0, 0, totalRanks, costMultiplier);
    }

    private void loadSkillValues(CharacterSheet cp) {
        skillValues = new HashMap();
        for (Iterator skillNamesIterator = SKILL_NAMES.iterator(); skillNamesIterator.hasNext(); ) {
            String skillName = (String) skillNamesIterator.next();
            // Each ability value is computed from the sheet entry only when the sheet has that
            // name; otherwise it is 0.
            int skillValue = cp.hasValue(skillName) ? cp.getValue(skillName).computeDefault(context, null, null, cp) : 0;
            skillValues.put(skillName, skillValue);
        }
    }

    private void loadClassBonus() {
        // Only the first element of the returned array is used, with 0 passed as the fallback for
        // text that does not parse; loadCostMultiplier passes 2.
        String numero = CharacterDatabase.getInstance(context).queryStringArray(characterId, "pgprefs_skillBonusSeDiClasse")[0];
        classBonus = AppUtils.parseIntOr(0, numero);
    }

    private void loadCostMultiplier() {
        String numero = CharacterDatabase.getInstance(context).queryStringArray(characterId, "pgprefs_skillCostMultiplier")[0];
        costMultiplier = AppUtils.parseIntOr(2, numero);
    }

    private void loadTotalRanks() {
        totalRanks = CharacterDatabase.getInstance(context).queryIntByQuery(characterId, manualClause);
    }

    private void loadCharacterSkills() {
        CharacterDatabase db = CharacterDatabase.getInstance(context);
        int pgKey = characterId;
        // This must run after loadSkills has indexed the skills, because modifiers are matched to
        // skills by skill key.
        Iterator skillEnumeration = db.loadTalentRows(pgKey, true, false, characterSource, characterSource).iterator();
        AbilityScore skill;
        while (skillEnumeration.hasNext()) {
            Bonus2 modifier = (Bonus2) skillEnumeration.next();
            // The bonus key is text; -1 is the fallback when it does not parse.
            int skillKey = AppUtils.parseIntOr(-1, modifier.getBonusKey());
            // Massive bonuses are kept whatever their key; other modifiers are attached only to an
            // indexed skill and are otherwise dropped.
            if (modifier instanceof PaletteYellowItem) {
                massiveBonuses.add((PaletteYellowItem) modifier);
            } else if (containsSkill(skillKey)) {
                skill = getSkill(skillKey);
                skill.addEffect((YellowColorPicker) modifier);
            }
        }
        computeBonusTotal();
    }

    private void loadSkills() {
        CharacterDatabase database = CharacterDatabase.getInstance(context);
        Cursor cursor = database.getSpellCursor(characterId, false, manualClause);
        // With no rows, the cursor is closed and no modifiers are loaded, which leaves
        // massiveBonuses empty and bonusTotal at 0.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        // Iterates by count from the first row, advancing after each read.
        for (int i = 0; i < cursor.getCount(); i++) {
            AbilityScore skill = readSkill(cursor);
            indexSkill(skill.getBaseValue(), skill.getId(), skill);
            cursor.moveToNext();
        }
        loadCharacterSkills();
        // The cursor stays open until the modifiers have been attached.
        cursor.close();
    }

    private void reload(boolean reloadClassBonus, boolean reloadTotalRanks, boolean reloadCostMultiplier) {
        // Fresh containers on each reload keep skills and bonuses from an earlier load out;
        // massiveBonuses must be non-null before loadCharacterSkills adds to it.
        skillsByKey = new HashMap();
        skillsByPgId = new HashMap();
        massiveBonuses = new ArrayList();
        bonusTotal = 0;
        if (reloadClassBonus) loadClassBonus();
        if (reloadTotalRanks) loadTotalRanks();
        if (reloadCostMultiplier) loadCostMultiplier();
        loadSkills();
    }

    public boolean containsSkill(int skillValue) {
        return skillsByKey != null && skillsByKey.containsKey(skillValue);
    }

    public boolean containsPgSkill(int pgId) {
        return skillsByPgId != null && skillsByPgId.containsKey(pgId);
    }

    public Cursor toCursor() {
        MatrixCursor result = new MatrixCursor(columnNames());
        // A null map yields an empty cursor with only the column names; otherwise the header row
        // comes first, then every skill in sorted order.
        if (skillsByKey == null) return result;
        result.addRow(headerRow());
        for (Iterator iterator = sortedSkills().iterator(); iterator.hasNext(); ) {
            AbilityScore skill = (AbilityScore) iterator.next();
            result.addRow(skill.getBaseStringArray());
        }
        return result;
    }

    public Cursor toVisibleCursor() {
        MatrixCursor result = new MatrixCursor(columnNames());
        if (skillsByKey == null) return result;
        for (Iterator iterator = sortedSkills().iterator(); iterator.hasNext(); ) {
            AbilityScore skill = (AbilityScore) iterator.next();
            // Only skills flagged special are listed, with no header row, and each row is built
            // with this collection passed in.
            if (skill.isSpecial()) {
                result.addRow(skill.getStringArray(this));
            }
        }
        return result;
    }

    public int getClassBonus() {
        return classBonus;
    }

    /**
     * Returns the live list held by this collection.
     */
    public ArrayList getMassiveBonuses() {
        return massiveBonuses;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("chiavePg", characterId);
        bundle.putString("clausolaINmanuali", manualClause);
        // The maps and the list are stored as Serializable objects; restore reads them back under
        // the same keys.
        bundle.putSerializable("collezioneSkills", skillsByKey);
        bundle.putSerializable("collezioneSkillsPg", skillsByPgId);
        bundle.putInt("bonusFissoDC", classBonus);
        bundle.putInt("totGradiAssegnati", totalRanks);
        bundle.putInt("moltiplicatoreNonDC", costMultiplier);
        bundle.putSerializable("bonusMassiviSkills", massiveBonuses);
        bundle.putInt("totBonusMassiviSkills", bonusTotal);
        return bundle;
    }

    public HashMap getSkillValues() {
        return skillValues;
    }

    /**
     * Returns null when no skill has this idSkill key.
     */
    public AbilityScore getSkill(int skillValue) {
        if (containsSkill(skillValue)) {
            return (AbilityScore) skillsByKey.get(skillValue);
        }
        return null;
    }

    public AbilityScore getPgSkill(int skillPgId) {
        if (containsPgSkill(skillPgId)) {
            return (AbilityScore) skillsByPgId.get(skillPgId);
        }
        return null;
    }

    public int getBonusTotal() {
        return bonusTotal;
    }

    /**
     * Returns this so calls can be chained, for example new SkillCollection(ctx, sheet).load(id,
     * clause).
     */
    public SkillCollection load(int keyPg, String clausola_in) {

        characterId = keyPg;
        manualClause = clausola_in;

        reload(true, true, true);
        return this;
    }

    public SkillCollection restore(Bundle valori) {
        // Returns null rather than this for a null Bundle. skillValues and characterSource are not
        // part of the Bundle and keep the values set by the constructor.
        if (valori == null) return null;
        characterId = valori.getInt("chiavePg");
        manualClause = valori.getString("clausolaINmanuali", "");
        skillsByKey = (HashMap) valori.getSerializable("collezioneSkills");
        skillsByPgId = (HashMap) valori.getSerializable("collezioneSkillsPg");
        massiveBonuses = (ArrayList) valori.getSerializable("bonusMassiviSkills");
        bonusTotal = valori.getInt("totBonusMassiviSkills");
        classBonus = valori.getInt("bonusFissoDC");
        totalRanks = valori.getInt("totGradiAssegnati");
        costMultiplier = valori.getInt("moltiplicatoreNonDC");
        return this;
    }

    public void setSource(CharacterSheet pg) {
        // Also recomputes the seven ability values at once, so the sheet must be non-null, both
        // here and in the constructor.
        characterSource = pg;
        loadSkillValues(characterSource);
    }

    public SkillCollection(Context context, CharacterSheet characterSource) {
        this.context = context;
        skillsByKey = new HashMap();
        skillsByPgId = new HashMap();
        massiveBonuses = new ArrayList();
        bonusTotal = 0;
        setSource(characterSource);
    }

}
