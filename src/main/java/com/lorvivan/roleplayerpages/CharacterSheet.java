/*
 * Loads one character's stats, classes and bonuses from CharacterDatabase into in-memory maps and
 * lists, then serves them through typed getters and as MatrixCursor rows for a sheet list and a
 * class list. A caller builds the sheet, then either calls init with a key list to get default
 * stats or calls load to read a stored character. load reads classes, then stat rows, then bonus
 * rows, then applies per-stat bonuses on top of the stats already in statValues. The whole state
 * can be written to a Bundle with saveState and read back with restoreState.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Classe per la gestione centralizzata dei calcoli delle statistiche e dei dati di un
 * personaggio
 */
public class CharacterSheet {

    private Context context;
    private int characterId;
    private String characterName = "";
    private String moreInfo = "";
    private int edition;
    /**
     * When true, loadCharacter ends by calling fixSingleBase on every loaded stat.
     */
    private boolean refreshOnLoad;
    private boolean advancedMode;
    /**
     * Read from the "hide_modificatori_base_10" preference in the constructor and carried through
     * saveState and restoreState.
     */
    private boolean hideBaseModifiers;
    /**
     * Maps each stat key to its CharacterStat. Most readers and writers treat null as empty, but
     * buildSection and getValueKeys assume the map exists.
     */
    private HashMap statValues;
    /**
     * Maps TreeItem item ids to class items; putClass replaces an item that has the same id.
     */
    private HashMap classes;
    //Bonus massivi su caratteristiche
    private ArrayList statBonuses;
    /**
     * Holds the PowerCostMatcher bonuses; the AbilityStatPicker bonuses go in statBonuses just
     * above. Both lists are shared by every qualifying key rather than kept per key.
     */
    private ArrayList saveBonuses;
    /**
     * Sums of the visible bonuses in the two lists, rebuilt by recalculateTotals after each bonus
     * load.
     */
    private int totalStatBonus;
    private int totalSaveBonus;

    /**
     * Gets the edition-specific default formula for a key and turns a missing one into an empty
     * string. init must set edition before initValues uses this.
     */
    private String localize(String key) {
        String result = CharacterStat.getFormula(key, this.edition);
        return (result == null) ? "" : result;
    }

    /**
     * Rolls a dice expression for a grouped bonus entry and returns its total. If the formula
     * cannot be set up by pickBySize, it returns the fallback int taken from the raw expression
     * instead.
     */
    private int rollDice(String expr, String entryId) {
        DiceFormula formula = new DiceFormula(expr);
        int fallback = AppUtils.parseIntOr(0, expr);
        // When pickBySize fails, no roll is made and the fallback is returned at once.
        if(!formula.pickBySize(false, true))
            return fallback;
        formula.setSink(this);
        return formula.rollWithLabel(
                this.getContext(), false, this.getCharacterId(),
                null, "attacks", entryId);
    }

    /**
     * Turns a single bonus into a child entry of the stat for statKey, holding the resolved
     * formula text, the note content and note joined by "] [", and the bonus visibility. The entry
     * is placed at the bonus class level.
     */
    private void addBonus(String statKey, Bonus2 bonus) {
        CategoryItem entry = new CategoryItem(this.getCharacterId(), statKey,
                bonus.getBonusPgId(), bonus.getName(),
                bonus.resolveFormula(true, false, context, null)
                        .toFormulaString(),
                AppUtils.joinNonEmpty(
                        bonus.getNoteContent(), bonus.getNote(), "] ["),
                bonus.isVisible(), "BonusPersonaggi")
                .setPosition(bonus.getClassLevel())
                .resetTags();
        // getValue returns null for an unknown key, so the caller must check hasValue first.
        this.getValue(statKey).addEntry(entry);
    }

    /**
     * Adds child entries for a run of consecutive bonuses that begins at startIndex and share the
     * five ids of the first bonus: bo, inventory, TaPg, material and level. It returns how many
     * entries it used, which is at least 1 because the first entry always matches itself.
     */
    private int addGroupedBonuses(String statKey, ArrayList entries, int startIndex) {

        ArrayList currChildren = this.getValueChildren(statKey);
        Bonus2 firstEntry = (Bonus2) entries.get(startIndex + 0);
        int currentBoId = firstEntry.getBoId();
        int currentInvId = firstEntry.getInventoryId();
        int currentTaPgId = firstEntry.getTaPgId();
        int currentMaterialId = firstEntry.getMaterialId();
        int currentLevelId = firstEntry.getLevelId();
        // The child count is taken once, before any entries are added to this stat in the loop
        // below.
        int childrenCount = (currChildren != null) ? currChildren.size() : 0;
        int offset = 0;

        // The loop ends either at the first entry whose ids differ from the first entry, or at the
        // end of the list.
        while (true) {

            Bonus2 otherEntry = (Bonus2) entries.get(startIndex + offset);
            int otherBoId = otherEntry.getBoId();
            int otherEntryId = otherEntry.getBonusPgId();
            int otherInvId = otherEntry.getInventoryId();
            int otherTaPgId = otherEntry.getTaPgId();
            int otherLevelId = otherEntry.getLevelId();
            int otherMaterialId = otherEntry.getMaterialId();

            // All five ids must match. One difference, even only in level, ends the group at that
            // entry.
            if (!((currentBoId == otherBoId) &&
                    (currentInvId == otherInvId) &&
                    (currentTaPgId == otherTaPgId) &&
                    (currentMaterialId == otherMaterialId) &&
                    (currentLevelId == otherLevelId)))
                break;

            // The value starts from the bonus's precomputed value. A dice roll is added to it only
            // when a matching child is found below.
            int finalTotal = otherEntry.getPrecomputedValue();
            boolean found = false;

            // Scans the existing children from the current offset onward and uses only the first
            // character-category child. For example, at offset 1 with children [A, B] where only B
            // qualifies, B's formula is rolled once.
            for (int i = offset; (!found) && (i < childrenCount); i++) {

                CategoryItem childEntry = (CategoryItem) currChildren.get(i);

                // Children that are not character categories give no dice.
                if (!childEntry.isCharacterCategory())
                    continue;

                String diceFormula = childEntry.getFormulaOr("");
                // The bonus row id is passed as the roll's entry id, as text.
                finalTotal += this.rollDice(diceFormula, otherEntryId + "");
                found = true;

            }

            // The value is stored as plain number text, not as a formula, so any dice have already
            // been rolled in here.
            CategoryItem entry = new CategoryItem(this.getCharacterId(), statKey,
                    otherEntryId, otherEntry.getName(),
                    finalTotal + "",
                    AppUtils.joinNonEmpty(
                            otherEntry.getNoteContent(), otherEntry.getNote(), "] ["),
                    otherEntry.isVisible(), "BonusPersonaggi")
                    .resetTags();
            this.getValue(statKey).addEntry(entry);
            // Counts the entries used so far; this becomes the return value.
            offset++;

            // Stops before reading past the end of the list. For example, a list of 5 with
            // startIndex 3 allows at most two entries.
            if ((startIndex + offset) >= entries.size())
                break;

        }

        // applyDerivedBonuses adds this count, minus one, to its loop index so the grouped entries
        // are not handled again.
        return offset;
    }

    public Cursor getSheetCursor(boolean isCompactMode) {
        return buildSheetCursor(isCompactMode);
    }

    /**
     * Passes true as compactMode, so with advanced mode on, getSheetKeys picks the
     * getPassiveWisdomKeys lists.
     */
    public Cursor getFullSheetCursor() {
        return buildSheetCursor(true);
    }

    /**
     * Stacks three sections (main, stats, defenses) into one MergeCursor. Each section gets its
     * own negative id base, -1, -3 and -5, so header and spacer ids do not repeat across sections.
     * Only the first two sections end with a spacer row.
     */
    private Cursor buildSheetCursor(boolean isCompactMode) {

        // Sezione 1: dati principali
        MatrixCursor sheetMatrix1 = this.buildSection(1,
                CharacterSheet.getSheetKeys(this.isAdvancedMode(), this.edition, 1, isCompactMode),
                context.getString(R.string.main),
                R.attr.mio_attr_drawable_icon_sheet_main,
                true, -1);

        // Sezione 2: abilità
        MatrixCursor sheetMatrix2 = this.buildSection(2,
                CharacterSheet.getSheetKeys(this.isAdvancedMode(), this.edition, 2, isCompactMode),
                context.getString(R.string.stats),
                R.attr.mio_attr_drawable_icon_sheet_stats,
                true, -3);

        // Sezione 3: difese
        MatrixCursor sheetMatrix3 = this.buildSection(3,
                CharacterSheet.getSheetKeys(this.isAdvancedMode(), this.edition, 3, isCompactMode),
                context.getString(R.string.defense_and_saves),
                R.attr.mio_attr_drawable_icon_shield,
                false, -5);

        // Unisce le tre sezioni
        return new MergeCursor(new Cursor[]{
                sheetMatrix1,
                sheetMatrix2,
                sheetMatrix3
        });

    }

    /**
     * Rebuilds both totals from scratch by adding only visible bonuses. For example, visible +2,
     * hidden +3 and visible -1 give a total of 1. A null list adds nothing.
     */
    private void recalculateTotals() {

        this.totalStatBonus = 0;
        this.totalSaveBonus = 0;

        if (this.statBonuses != null) {
            Iterator iterator = this.statBonuses.iterator();
            while (iterator.hasNext()) {
                Bonus2 bonus = (AbilityStatPicker) iterator.next();
                // Hidden bonuses stay in the list for display but are left out of the total.
                if (bonus.isVisible())
                    this.totalStatBonus += bonus.getPrecomputedValue();
            }
        }

        if (this.saveBonuses != null) {
            Iterator iterator = this.saveBonuses.iterator();
            while (iterator.hasNext()) {
                Bonus2 bonus = (PowerCostMatcher) iterator.next();
                if (bonus.isVisible())
                    this.totalSaveBonus += bonus.getPrecomputedValue();
            }
        }

    }

    /**
     * Set by init, load or restoreState; it selects the key lists and default formulas.
     */
    public int getEdition() {
        return this.edition;
    }

    /**
     * Checks whether the key is in CharacterStat.ABILITY_AND_ATTACK_KEYS.
     */
    public static boolean isStatKey(String key) {
        return CharacterStat.ABILITY_AND_ATTACK_KEYS.contains(key);
    }

    /**
     * Checks whether the key is in CharacterStat.SHEET_KEYS.
     */
    public static boolean isSaveKey(String key) {
        return CharacterStat.SHEET_KEYS.contains(key);
    }

    /**
     * Adds bonus child entries to stats that already exist. Content type 6 rows are added one at a
     * time. Content type 8 rows are added in runs of matching ids, with dice rolled per entry.
     * Rows whose bonus key has no stat are skipped.
     */
    private void applyDerivedBonuses() {

        // The sheet itself is passed to the query along with the character id.
        ArrayList singleEntries = CharacterDatabase.getInstance(this.context).getContentList(this.characterId,
                new int[]{6},
                null, true, false,
                null, this);

        for(int i = 0; i < singleEntries.size(); i++) {

            Bonus2 singleEntry = (Bonus2) singleEntries.get(i);
            String itemKey = singleEntry.getBonusKey();

            // Skipped rows are not added anywhere else.
            if(!this.hasValue(itemKey))
                continue;

            this.addBonus(itemKey, singleEntry);

        }

        // Grouping relies on the rows that belong together coming next to each other in this list,
        // because addGroupedBonuses only looks forward from i.
        ArrayList multiEntries = CharacterDatabase.getInstance(this.context).getContentList(this.characterId,
                new int[]{8},
                null, true, false,
                null, this);

        for(int i = 0; i < multiEntries.size(); i++) {

            Bonus2 multiEntry = (Bonus2) multiEntries.get(i);
            String itemKey = multiEntry.getBonusKey();

            if(!this.hasValue(itemKey))
                continue;

            // Lavora il gruppo e salta le entry già processate
            int offset = this.addGroupedBonuses(itemKey, multiEntries, i);
            // Moves i to the last entry used, so the loop's i++ lands on the first unused one. For
            // example, i=2 with offset 3 gives i=4, then 5.
            i += offset - 1;

        }

    }

    /**
     * Sorts the character's feature rows into the ability list, the saving-throw list, or effects
     * on a matching stat, then rebuilds the two totals. Rows that fit none of these are dropped.
     */
    private void loadBonusLists() {

        ArrayList bonusList = CharacterDatabase.getInstance(this.context).loadFeatureRows(
                this.characterId, true, false,
                null, this);

        for(int i = 0; i < bonusList.size(); i++) {

            Bonus2 bonus = (Bonus2) bonusList.get(i);
            String statKey = bonus.getBonusKey();

            //Se si tratta di un'abilità, viene aggiunto all'apposito container
            if (bonus instanceof AbilityStatPicker) {
                // Ability bonuses are not attached to any single stat; getStatBonuses and
                // getTotalStatBonus expose them for any ability key.
                this.statBonuses.add((AbilityStatPicker) bonus);
                continue;
            }

            //Se si tratta di un tiro salvezza, viene aggiunto all'apposito container
            if (bonus instanceof PowerCostMatcher) {
                // Saving-throw bonuses are also kept in one shared list, exposed by getSaveBonuses
                // and getTotalSaveBonus.
                this.saveBonuses.add((PowerCostMatcher) bonus);
                continue;
            }

            // Su qualsiasi altra chiave, viene usato il contenitore normale
            if(this.hasValue(statKey))
                this.getValue(statKey).addEffect((ActiveEffect) bonus);

        }

        // Ricalcola i totali dei bonus massivi
        this.recalculateTotals();

    }

    /**
     * Stores or replaces a stat, creating the map if needed. The "more_info" key is also copied
     * into the moreInfo field so getMoreInfo stays in step.
     */
    private void putValue(String key, CharacterStat result) {

        if (this.statValues == null)
            this.statValues = new HashMap();

        this.statValues.put(key, result);

        // Only "more_info" needs the extra copy below.
        if (!key.equals("more_info"))
            return;

        this.setMoreInfo(result.getFormulaOr(""));

    }

    /**
     * Merges a new reading into an existing stat and does nothing when the key is absent.
     * loadCharacter uses this when a stat key appears again.
     */
    private void updateValue(String key, CharacterStat result) {
        if (!this.hasValue(key))
            return;
        this.getValue(key).mergeFrom(result);
    }

    /**
     * Creates the class map on first use, then files the class under its item id.
     */
    private void putClass(TreeItem newClass) {
        if (this.classes == null)
            this.initClasses();
        this.classes.put(newClass.getItemId(), newClass);
    }

    /**
     * Builds a CharacterStat from the cursor's current row. The labels come from the row's type
     * key and the current advanced-mode flag.
     */
    private CharacterStat readValue(Cursor c) {

        String statKey = c.getString(c.getColumnIndex("valore_stat"));
        String typeKey = c.getString(c.getColumnIndex("tipo_stat"));
        String label = CharacterStat.getStatLabel(
                this.context, typeKey, this.isAdvancedMode());
        String baseValueLabel = CharacterStat.getBaseValueLabel(
                this.context, typeKey);
        String consumedLabel = CharacterStat.getConsumedLabel(
                this.context, typeKey);
        String modifierLabel = CharacterStat.getModifierLabel(
                this.context, typeKey);
        String infoText = c.getString(c.getColumnIndex("note"));
        int charFeatureId = c.getInt(c.getColumnIndex("_id"));
        int baseValue = c.getInt(c.getColumnIndex("modificatore_temp"));
        // Only the text "TRUE", in any letter case, counts as true for the two flag columns; any
        // other text is false.
        boolean proficiencyUsed = c.getString(c.getColumnIndex("proficienza")).equalsIgnoreCase("TRUE");
        boolean selectedStat = c.getString(c.getColumnIndex("stat_selezionata")).equalsIgnoreCase("TRUE");
        byte[] data = c.getBlob(c.getColumnIndex("immagine"));

        return new EntryFactory().create(
                this.getCharacterId(),
                typeKey,
                charFeatureId,
                label,
                baseValueLabel,
                consumedLabel,
                modifierLabel,
                statKey,
                null,
                baseValue,
                infoText,
                null,
                proficiencyUsed,
                selectedStat,
                data,
                this
        );

    }

    /**
     * Reads every stat row for characterId, filtered by where, then loads the bonus lists, applies
     * derived bonuses, and optionally refreshes base values. An empty result returns early, so no
     * bonuses are loaded in that case.
     */
    private void loadCharacter(String where) {

        Cursor charCursor = CharacterDatabase.getInstance(this.context)
                .getCursorByIdAndName(this.characterId, where);

        // moveToFirst fails on an empty cursor. It is closed here because the normal close further
        // down is never reached.
        if(!charCursor.moveToFirst()) {
            charCursor.close();
            return;
        }

        // The name is read from the first row only.
        this.characterName = charCursor.getString(charCursor.getColumnIndex("nome"));

        // The cursor is moved by hand at the end of each pass. The loop count equals the row
        // count, so every row is read exactly once.
        for(int i = 0; i < charCursor.getCount(); i++) {

            CharacterStat statResult = this.readValue(charCursor);
            String statKey = statResult.getStatKey();

            // Se è già stato settato, allora lo aggiorna
            if (this.hasValue(statKey))
                this.updateValue(statKey, statResult);

            // Altrimenti scrive normalmente
            else this.putValue(statKey, statResult);

            // This must stay last in the loop, or readValue would read the same row twice.
            charCursor.moveToNext();

        }

        // Legge i bonus e li unisce ai dati del personaggio
        this.loadBonusLists();
        // Applica i bonus ai valori
        this.applyDerivedBonuses();

        // Se richiesto, aggiorna il valore base di ogni statistica
        if(this.refreshOnLoad && (this.statValues != null)) {
            // This runs after the bonuses, so each base value is refreshed once they have been
            // attached.
            for(Object valueItem : this.statValues.values()) {
                CharacterStat result = (CharacterStat) valueItem;
                result.fixSingleBase(this.getContext());
            }
        }

        // Closed only after all rows have been read.
        charCursor.close();

    }

    /**
     * Order comes from TreeItem's natural ordering, so TreeItem must be Comparable.
     */
    private SortedSet getSortedClasses() {
        return new TreeSet(this.classes.values());
    }

    /**
     * Replaces any loaded classes with the character's class rows. Each class that is not a group
     * adds its level to its resolved class, which is the class itself when it is a root, or
     * otherwise its parent.
     */
    private void loadClasses() {

        // Starts from an empty map so classes from an earlier load do not stay behind.
        this.initClasses();

        Cursor charCursor = CharacterDatabase.getInstance(this.context)
                .queryWithContext(this.context, this.characterId, true);

        // With no class rows, the map stays empty and getClassesCursor returns null.
        if(!charCursor.moveToFirst()) {
            charCursor.close();
            return;
        }

        for(int classCount = 0; classCount < charCursor.getCount(); classCount++) {

            int itemId = charCursor.getInt(charCursor.getColumnIndex("_id"));
            int count = charCursor.getInt(charCursor.getColumnIndex("Livello"));
            int secondGroupId = charCursor.getInt(charCursor.getColumnIndex("TppkCheVieneSpecializzato"));
            int classEdition = charCursor.getInt(charCursor.getColumnIndex("edizione"));
            String name = charCursor.getString(charCursor.getColumnIndex("Nome"));
            String description = charCursor.getString(charCursor.getColumnIndex("Descrizione"));
            String url = charCursor.getString(charCursor.getColumnIndex("Url"));
            boolean usesChargedMagic = charCursor.getString(charCursor.getColumnIndex("MagiaCariche")).equalsIgnoreCase("TRUE");
            boolean usesCircleMagic = charCursor.getString(charCursor.getColumnIndex("MagiaCircoli")).equalsIgnoreCase("TRUE");
            boolean usesDivineMagic = charCursor.getString(charCursor.getColumnIndex("MagiaDivina")).equalsIgnoreCase("TRUE");
            boolean usesPsionics = charCursor.getString(charCursor.getColumnIndex("PoteriPsichici")).equalsIgnoreCase("TRUE");
            int secondParentId = charCursor.getInt(charCursor.getColumnIndex("tppk_specializzato"));

            TreeItem newClass = new TreeItem(itemId, secondGroupId, classEdition,
                    name, description, url,
                    usesChargedMagic, usesCircleMagic, usesDivineMagic, usesPsionics).update(
                    this.getCharacterId(), count, secondParentId);
            this.putClass(newClass);

            // A non-root class's parent must already be in the map when its row is read; otherwise
            // getResolvedClass returns null here.
            if(!newClass.isGroup())
                this.getResolvedClass(itemId).addToCount(count);

            charCursor.moveToNext();

        }

        charCursor.close();

    }

    private void initClasses() {
        this.classes = new HashMap();
    }

    /**
     * Picks the key list for one section. Basic mode uses getDeathSaveKeys, advanced non-compact
     * uses getCompactKeys, and advanced compact uses getPassiveWisdomKeys. An unknown edition or
     * section gives an empty array.
     */
    public static String[] getSheetKeys(boolean advancedMode, int edition, int section, boolean compactMode) {
        if (!advancedMode)
            return getDeathSaveKeys(edition, section);
        if (!compactMode)
            return getCompactKeys(edition, section);
        return getPassiveWisdomKeys(edition, section);
    }

    /**
     * Builds one section: an optional header row, then one row per key, then an optional spacer
     * row. Each row follows the ten columns of getStatColumns. The header takes sectionId and the
     * spacer takes sectionId minus one; for section 1 these are -1 and -2.
     */
    private MatrixCursor buildSection(int index, String[] keys, String header, int headerIcon, boolean spacesIncluded, int sectionId) {

        MatrixCursor sheetMatrix = new MatrixCursor(this.getStatColumns());

        // Riga di intestazione, se indicata
        if (header != null) {
            // Rows are String arrays, so numbers such as ids and icons are stored as text.
            sheetMatrix.addRow(new String[]{
                    sectionId + "",  //Colonna 1: id della riga
                    header,          //Colonna 2: nome dell'intestazione
                    headerIcon + "", //Colonna 3: icona dell'intestazione
                    "",          //Colonna 4: sottotesto (nullo)
                    "",          //Colonna 5: colore dei valori (nullo)
                    "",          //Colonna 6: sottolineatura del nome (nulla)
                    "",          //Colonna 7: colore dello stato (nullo)
                    "",          //Colonna 8: percentuale dello stato (nulla)
                    "0",         //Colonna 9: indice della sezione
                    "1"          //Colonna 10: tipo di riga, intestazione (=1)
            });
            // Lowers the id so the spacer row does not reuse the header's id.
            sectionId--;
        }

        String[] nextRow;

        // Stored stats supply their own row. In advanced mode a missing stat becomes an empty
        // placeholder; in basic mode it is left out.
        for (String statKey : keys) {

            //Ottiene la prossima riga dalla stat in esame, già nel formato giusto
            if (this.statValues.containsKey(statKey))
                nextRow = ((CharacterStat) this.statValues.get(statKey))
                        .buildResultRow(this, index);
                //Altrimenti genera una riga vuota col valore risultante non disponibile (per default)
            else if (this.isAdvancedMode())
                nextRow = buildSingleRow(statKey);
                //Se sono in modalità base e non ci sono salvati i dati della stat richiesta,
                //allora lascia la voce nulla
            else nextRow = null;

            //Se ha una riga valida da inserire
            if (nextRow != null)
                sheetMatrix.addRow(nextRow);

        }

        //Riga finale aggiunta solo se richiesta
        if (spacesIncluded)
            sheetMatrix.addRow(new String[]{
                    sectionId + "", //Colonna 1: id della riga
                    "",     //Colonna 2: nome (nullo)
                    "",     //Colonna 3: valore (nullo)
                    "",     //Colonna 4: sottotesto (nullo)
                    "",     //Colonna 5: colore dei valori (nullo)
                    "",     //Colonna 6: sottolineatura del nome (nulla)
                    "",     //Colonna 7: colore dello stato (nullo)
                    "",     //Colonna 8: percentuale dello stato (nulla)
                    "0",    //Colonna 9: indice della sezione
                    "7"     //Colonna 10: tipo di riga (=7)
            });

        // The section with no header and no rows is still a valid, empty cursor.
        return sheetMatrix;

    }

    /**
     * Returns null instead of an empty cursor when there are no classes, so callers must check for
     * null. Otherwise it gives a header row, the classes in sorted order, and an optional
     * placeholder row.
     */
    public Cursor getClassesCursor(boolean addSpaceAtBottom) {

        // Either a null map or an empty map counts as no classes.
        if ((this.classes == null) || (this.classes.size() == 0))
            return null;

        MatrixCursor classMatrix = new MatrixCursor(TreeItem.getColumns());

        classMatrix.addRow(TreeItem.getHeaderRow(this.context));

        Iterator iterator = this.getSortedClasses().iterator();

        while (iterator.hasNext()) {
            TreeItem classItem = (TreeItem) iterator.next();
            classMatrix.addRow(classItem.toRow());
        }

        if (addSpaceAtBottom)
            classMatrix.addRow(TreeItem.getPlaceholderRow());

        return classMatrix;

    }

    /**
     * Returns the level of the resolved class, which is the parent for a non-root class. It
     * returns defaultValue when the id or its parent is not loaded.
     */
    public int getClassValue(int what, int defaultValue) {
        TreeItem result = this.getResolvedClass(what);
        if (result == null)
            return defaultValue;
        return result.getCount();
    }

    public String getCharacterName() {
        return this.characterName;
    }

    /**
     * Gives null for a missing key or a missing map, so callers usually check hasValue first.
     */
    public CharacterStat getValue(String key) {
        if ((this.statValues == null) || (!this.statValues.containsKey(key)))
            return null;
        return (CharacterStat) this.statValues.get(key);
    }

    /**
     * Each value getter below returns its defaultValue when the map or the key is absent, and
     * otherwise reads one field of the stored stat.
     */
    public byte[] getBlobValue(String key, byte[] defaultValue) {
        if ((this.statValues == null) || (!this.statValues.containsKey(key)))
            return defaultValue;
        return this.getValue(key).getData();
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        if ((this.statValues == null) || (!this.statValues.containsKey(key)))
            return defaultValue;
        return this.getValue(key).isUsed(null);
    }

    /**
     * Returns a new array of the current keys. The map must exist here, since there is no null
     * check.
     */
    public String[] getValueKeys() {
        Set keySet = this.statValues.keySet();
        return (String[]) keySet.toArray(new String[0]);
    }

    /**
     * Holds the same CharacterStat objects as the map, not copies, in key-set order.
     */
    public ArrayList getAllValues() {
        ArrayList values = new ArrayList();
        for (String key : this.getValueKeys())
            values.add((CharacterStat) this.statValues.get(key));
        return values;
    }

    public int getIntValue(String key, int defaultValue) {
        if ((this.statValues == null) || (!this.statValues.containsKey(key)))
            return defaultValue;
        return this.getValue(key).getBonus();
    }

    /**
     * Returns the stat's label, or defaultValue when the stat has none.
     */
    public String getStringValue(String key, String defaultValue) {
        if ((this.statValues == null) || (!this.statValues.containsKey(key)))
            return defaultValue;
        CharacterStat statValue = this.getValue(key);
        return statValue.getLabelOr(defaultValue);
    }

    public int getValueRank(String key, int defaultValue) {
        if ((this.statValues == null) || (!this.statValues.containsKey(key)))
            return defaultValue;
        return this.getValue(key).getActiveBonus();
    }

    /**
     * Parses the stat's formula as an int. The default, written as text, is used as the formula
     * when the stat has none.
     */
    public int getParsedIntValue(String key, int defaultValue) {
        if ((this.statValues == null) || (!this.statValues.containsKey(key)))
            return defaultValue;
        // parseIntOr is given 0 as its first argument when the formula text does not parse.
        return AppUtils.parseIntOr(0, this.getValue(key).getFormulaOr(defaultValue + ""));
    }

    public String getTextValue(String key, String defaultValue) {
        if ((this.statValues == null) || (!this.statValues.containsKey(key)))
            return defaultValue;
        CharacterStat statValue = this.getValue(key);
        return statValue.getFormulaOr(defaultValue);
    }

    /**
     * Returns the stat's child entries, or null when the stat is absent.
     */
    public ArrayList getValueChildren(String key) {
        if ((this.statValues == null) || (!this.statValues.containsKey(key)))
            return null;
        return this.getValue(key).getAllEntries();
    }

    /**
     * Every saving-throw key gets the same shared list; any other key gets null.
     */
    public ArrayList getSaveBonuses(String save) {
        if (PowerCostMatcher.isSavingThrow(save))
            return this.saveBonuses;
        return null;
    }

    public ArrayList getStatBonuses(String statKey) {
        if (AbilityStatPicker.isAbility(statKey))
            return this.statBonuses;
        return null;
    }

    public String getMoreInfo() {
        return this.moreInfo;
    }

    /**
     * The total is shared by all saving-throw keys. Keys that are not saving throws give 0.
     */
    public int getTotalSaveBonus(String saveKey) {
        if (PowerCostMatcher.isSavingThrow(saveKey))
            return this.totalSaveBonus;
        return 0;
    }

    public int getTotalStatBonus(String statKey) {
        if (AbilityStatPicker.isAbility(statKey))
            return this.totalStatBonus;
        return 0;
    }

    public boolean isAdvancedMode() {
        return this.advancedMode;
    }

    public boolean isHidingBaseModifiers() {
        return this.hideBaseModifiers;
    }

    /**
     * Replaces all stats with default ones for the given keys. Each gets the localized formula for
     * the current edition, or an empty formula if there is none. Duplicate keys keep only the last
     * one.
     */
    private void initValues(String[] valueKeys) {

        this.statValues = new HashMap();

        for(String key : valueKeys) {

            String formula = this.localize(key);
            CharacterStat statResult = new EntryFactory().createDefault(this, key, formula);

            this.statValues.put(key, statResult);

        }

    }

    /**
     * The ten columns used by every sheet row. The row arrays in buildSection and buildSingleRow
     * must keep this same order and count.
     */
    private String[] getStatColumns() {
        return new String[]{
                "_ID",
                "NOME",
                "VALORE",
                "SOTTOTESTO",
                "BOOL_COLORE_VALORI",
                "BOOL_SOTTOLINEA_NOME",
                "STATUS_COLOR",
                "STATUS_PERCENT",
                "INDEX_SEZIONE",
                "recycler_tipo_gruppo_o_figlio"
        };
    }

    /**
     * Empties the stats and both bonus lists, zeroes the totals, then reloads the character with
     * no extra filter. loadBonusLists then rebuilds the totals.
     */
    private void resetState() {

        this.statValues = new HashMap();
        this.statBonuses = new ArrayList();
        this.saveBonuses = new ArrayList();
        this.totalStatBonus = 0;
        this.totalSaveBonus = 0;
        this.loadCharacter(null);

    }

    /**
     * Creates empty collections so the getters work before any load. Only advancedMode comes from
     * the caller; hideBaseModifiers comes from the app's preferences.
     */
    public CharacterSheet(Context context, boolean advancedMode) {

        this.context = context;
        this.advancedMode = advancedMode;
        this.statValues = new HashMap();
        this.classes = new HashMap();
        this.statBonuses = new ArrayList();
        this.saveBonuses = new ArrayList();
        this.totalStatBonus = 0;
        this.totalSaveBonus = 0;
        //Legge hide_modificatori_base_10 direttamente dalle impostazioni
        SharedPreferences preferences = context.getSharedPreferences("MieImpostazioni", 0);
        // Preferences are read once here. restoreState can overwrite the value later.
        this.hideBaseModifiers = preferences.getBoolean("hide_modificatori_base_10", false);

    }

    /**
     * Key lists for advanced compact mode. Edition 1 adds proficiency, hit_dice and passive_wisdom
     * and reduces the defenses to armor_class.
     */
    private static String[] getPassiveWisdomKeys(int edition, int section) {
        switch (edition) {
            case 0:
                switch (section) {
                    case 1:
                        return new String[]{"life", "power", "initiative", "attacks", "damage", "exp_max"};
                    case 2:
                        return new String[]{"strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma"};
                    case 3:
                        return new String[]{"fortitude", "reflex", "will", "armor_class", "spell_resist"};
                    default:
                        return new String[]{};
                }
            case 1:
                switch (section) {
                    case 1:
                        return new String[]{"life", "power", "initiative", "proficiency", "hit_dice", "damage", "exp_max"};
                    case 2:
                        return new String[]{"strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma", "passive_wisdom"};
                    case 3:
                        return new String[]{"armor_class"};
                    default:
                        return new String[]{};
                }
            default:
                return new String[]{};
        }
    }

    private static String[] getCompactKeys(int edition, int section) {
        switch (edition) {
            case 0:
                switch (section) {
                    case 1:
                        return new String[]{"life", "initiative", "attacks", "damage", "exp_max"};
                    case 2:
                        return new String[]{"strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma"};
                    case 3:
                        return new String[]{"fortitude", "reflex", "will", "armor_class", "spell_resist"};
                    default:
                        return new String[]{};
                }
            case 1:
                switch (section) {
                    case 1:
                        return new String[]{"life", "initiative", "proficiency", "hit_dice", "damage", "exp_max"};
                    case 2:
                        return new String[]{"strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma", "passive_wisdom"};
                    case 3:
                        return new String[]{"armor_class"};
                    default:
                        return new String[]{};
                }
            default:
                return new String[]{};
        }
    }

    private static String[] getDeathSaveKeys(int edition, int section) {
        switch (edition) {
            case 0:
                switch (section) {
                    case 1:
                        return new String[]{"life", "power", "initiative", "attacks", "damage", "exp_max"};
                    case 2:
                        return new String[]{"strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma"};
                    case 3:
                        return new String[]{"fortitude", "reflex", "will", "armor_class", "spell_resist"};
                    default:
                        return new String[]{};
                }
            case 1:
                switch (section) {
                    case 1:
                        return new String[]{"life", "power", "initiative", "proficiency", "attacks", "damage", "exp_max"};
                    case 2:
                        return new String[]{"strength", "dexterity", "constitution", "intelligence", "wisdom", "charisma", "passive_wisdom"};
                    case 3:
                        return new String[]{"death_saves", "armor_class", "strength_save", "dexterity_save", "constitution_save", "intelligence_save", "wisdom_save", "charisma_save"};
                    default:
                        return new String[]{};
                }
            default:
                return new String[]{};
        }
    }

    /**
     * Builds the empty placeholder row for a stat that has no stored data. The row id is the
     * stat's order index, the value is empty, and the row type is 0.
     */
    private String[] buildSingleRow(String statKey) {

        String[] singleRow = new String[10];

        // Ricava l'indice e il titolo della statistica
        int statOrderIndex = CharacterStat.indexOfStat(statKey);
        String statLabel = CharacterStat.getStatLabel(this.context,
                statKey, this.isAdvancedMode());

        // The id comes from CharacterStat.indexOfStat, so it is fixed for each stat key.
        singleRow[0] = statOrderIndex + "";  //Colonna 1: id della riga
        singleRow[1] = statLabel;     //Colonna 2: nome della statistica
        singleRow[2] = "";          //Colonna 3: valore (nullo)
        singleRow[3] = "";          //Colonna 4: sottotesto (nullo)
        singleRow[4] = "2131100550";  //Colonna 5: colore dei valori (risorsa)
        singleRow[5] = "false";       //Colonna 6: niente sottolineatura
        singleRow[6] = "";          //Colonna 7: colore dello stato (nullo)
        singleRow[7] = "";          //Colonna 8: percentuale dello stato (nulla)
        singleRow[8] = "0";         //Colonna 9: indice della sezione
        singleRow[9] = "0";         //Colonna 10: tipo di riga (=0)

        return singleRow;

    }

    //<editor-fold desc="Dati salvati dell'oggetto">

    public void setBlobValue(String key, byte[] result) {

        // Replaces the data of an existing stat, or creates a stat that holds only this data.
        if (this.statValues == null)
            this.statValues = new HashMap();

        if (this.statValues.containsKey(key))
            ((CharacterStat) this.statValues.get(key)).setData(result);
        else this.statValues.put(key, new EntryFactory().createWithBytes(this, key, result));


    }

    /**
     * Sets the used flag of an existing stat, or creates a stat that holds only this flag.
     */
    public void setBooleanValue(String key, boolean result) {

        if (this.statValues == null)
            this.statValues = new HashMap();

        if (this.statValues.containsKey(key))
            ((CharacterStat) this.statValues.get(key)).setUsed(result);
        else this.statValues.put(key, new EntryFactory().createWithFlag(this, key, result));


    }

    /**
     * The first string becomes the stat's formula and each later string becomes a child entry in
     * the given group, with id -1. For example, ("damage", "g", "1d8", "2") gives formula "1d8"
     * and one child "2".
     */
    public CharacterStat setValue(String key, String group, String... entries) {

        if (this.statValues == null)
            this.statValues = new HashMap();

        CharacterStat statValue;

        // An existing stat is kept as the same object, so its other fields stay unchanged.
        if (this.statValues.containsKey(key)) {
            statValue = (CharacterStat) this.statValues.get(key);
            // The bonus list is reset before the new children are added below.
            statValue.initBonusList();
            int offset = 0;
            // offset separates the first string, the formula, from the children that follow.
            for (String newEntry : entries) {
                if (offset == 0)
                    statValue.setFormulaKey(newEntry);
                else {
                    statValue.addEntry(new CategoryItem(
                            this.getCharacterId(), key, -1,
                            statValue.getSubtitle(), newEntry, "",
                            true, group));
                }
                offset++;
            }
        } else {
            // For a new stat, the first string is passed to createDefault as its formula.
            statValue = null;
            for (String newEntry : entries) {
                if (statValue == null)
                    statValue = new EntryFactory().createDefault(this, key, newEntry);
                else {
                    statValue.addEntry(new CategoryItem(
                            this.getCharacterId(), key, -1,
                            statValue.getSubtitle(), newEntry, "",
                            true, group));
                }
            }
            this.statValues.put(key, statValue);
        }
        // Keeps the moreInfo field in step, as putValue does.
        if (key.equals("more_info"))
            this.setMoreInfo(statValue.getFormulaOr(""));

        return statValue;

    }

    /**
     * False when the map has not been created yet.
     */
    public boolean hasValue(String key) {
        return (this.statValues != null) && (this.statValues.containsKey(key));
    }

    /**
     * Removing from a missing map, or removing a missing key, does nothing.
     */
    public void removeValue(String key) {

        if (this.statValues == null)
            return;

        this.statValues.remove(key);

    }

    public void setCharacterId(int result) {
        this.characterId = result;
    }

    public void setContext(Context result) {
        this.context = result;
    }

    public void setMoreInfo(String result) {
        this.moreInfo = result;
    }

    public void setCharacterName(String result) {
        this.characterName = result;
    }

    //</editor-fold>

    public Bundle saveState() {

        // Saves name, id, edition, the preference flag, moreInfo, both maps, both lists and both
        // totals. advancedMode, refreshOnLoad and context are not saved and must be set again by
        // the caller.
        Bundle newBundle = new Bundle();

        newBundle.putString("nomePg", this.characterName);
        newBundle.putString("currentMoreInfo", this.getMoreInfo());
        newBundle.putInt("chiavePg", this.characterId);
        newBundle.putInt("edizionePg", this.edition);
        newBundle.putBoolean("userVuoleModificatoriNascosti", this.hideBaseModifiers);
        // The maps and lists are stored through putSerializable, so their contents must be
        // serializable.
        newBundle.putSerializable("collezioneStatistiche", this.statValues);
        newBundle.putSerializable("collezioneClassi", this.classes);
        newBundle.putSerializable("bonusMassiviStats", this.statBonuses);
        newBundle.putSerializable("bonusMassiviSaves", this.saveBonuses);
        newBundle.putInt("totBonusMassiviStats", this.totalStatBonus);
        newBundle.putInt("totBonusMassiviSaves", this.totalSaveBonus);

        return newBundle;

    }

    /**
     * Computes the "proficiency" stat's default value with this sheet as context, and returns 0
     * when there is no such stat.
     */
    public int getProficiencyBonus() {

        if(!this.hasValue("proficiency"))
            return 0;

        CharacterStat proficiencyStat = this.getValue("proficiency");
        return proficiencyStat.computeDefault(this.getContext(), null, null, this);

    }

    public Context getContext() {
        return this.context;
    }

    public int getCharacterId() {
        return this.characterId;
    }

    public TreeItem getClassById(int key) {
        return (TreeItem) this.classes.get(key);
    }

    /**
     * Goes up one level only: a non-root class resolves to its parent, and it is null if that
     * parent is not loaded.
     */
    public TreeItem getResolvedClass(int classKey) {

        TreeItem result = this.getClassById(classKey);

        // A null lookup is passed through as null.
        if ((result != null) && (!result.isRoot()))
            result = this.getClassById(result.getParentId());

        return result;

    }

    /**
     * Sets the edition before initValues, because localize reads it to pick the default formulas.
     * Returns this so calls can be chained.
     */
    public CharacterSheet init(int edition, String[] keys) {

        this.edition = edition;
        this.initValues(keys);
        return this;

    }

    /**
     * Stores the id, edition and refresh flag, optionally reloads classes, and optionally reloads
     * all stats and bonuses. With both flags false, nothing is read from the database.
     */
    public CharacterSheet load(int characterId, int edition,
                               boolean refreshOnLoad,
                               boolean reset,
                               boolean loadClasses) {

        this.characterId = characterId;
        this.edition = edition;
        this.refreshOnLoad = refreshOnLoad;

        // Classes are read before the reset, so the sheet that loadCharacter passes to the
        // database queries already holds them.
        if (loadClasses)
            this.loadClasses();

        // Without reset, any stats already present stay as they are.
        if (reset)
            this.resetState();

        return this;

    }

    /**
     * Reads back what saveState wrote. It returns null, not this, when given no bundle, so a
     * chained call must check for null.
     */
    public CharacterSheet restoreState(Bundle oldState) {

        // With a null bundle, no fields are changed.
        if(oldState == null)
            return null;

        this.characterName = oldState.getString("nomePg");
        this.characterId = oldState.getInt("chiavePg");
        this.edition = oldState.getInt("edizionePg");
        this.hideBaseModifiers = oldState.getBoolean("userVuoleModificatoriNascosti");
        this.setMoreInfo(oldState.getString("currentMoreInfo"));
        this.statValues = (HashMap) oldState.getSerializable("collezioneStatistiche");
        this.classes = (HashMap) oldState.getSerializable("collezioneClassi");
        this.statBonuses = (ArrayList) oldState.getSerializable("bonusMassiviStats");
        this.saveBonuses = (ArrayList) oldState.getSerializable("bonusMassiviSaves");
        // Bundles without the totals restore them as 0.
        this.totalStatBonus = oldState.getInt("totBonusMassiviStats", 0);
        this.totalSaveBonus = oldState.getInt("totBonusMassiviSaves", 0);

        return this;

    }

}
