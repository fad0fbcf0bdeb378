/*
 * Loads, holds, resolves and saves a character's bonus list, kept as an ordered list of Bonus2
 * objects whose collection index always tracks list position. The static loaders pick a subtype
 * from which id pair is filled, set the page keys and then call resolveBonuses, which activates,
 * spends or deactivates each matching bonus and writes the character flags once at the end.
 * loadBonusesFromCursor builds bonuses from database rows plus optional per-character rows.
 * toBundle and fromBundle carry the list across a Bundle under matching keys, and deleteBonuses
 * removes stored records except a preserved set of ids.
 */
package com.lorvivan.roleplayerpages;

import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

public class CacheBonuses {

    /**
     * Only the first id pair with both values non-null picks the subtype, tested in the order
     * item, charge, activation, level; with no full pair it returns an empty array. The item
     * branch also reads whether the item is equipped. Resolution always runs with isActivated
     * true, diff as the character id and forCharacter as requireFormula.
     */
    private static TrackedItem[] buildBonuses(
            RolePlayerActivity parent,
            int pgKey,
            int pgEdizione,
            ParamStore paramStore,
            int diff,
            boolean forCharacter,
            String rendered,
            String bonusIds,
            Integer inventoryId,
            Integer itemId,
            Integer person3,
            Integer collectionAlias,
            Integer inventoryId2,
            Integer itemId2,
            Integer person3Alias,
            Integer collectionAlias2
    ) {
        CacheBonuses cacheBonuses;
        if (inventoryId != null && itemId != null) {
            boolean equipped = CharacterDatabase.getInstance(parent).isInventoryItemEquipped(itemId);
            cacheBonuses = new ItemBonusState(parent, inventoryId, itemId, equipped);
        } else if (person3 != null && collectionAlias != null) {
            cacheBonuses = new ChargeBonusCache(parent, person3, collectionAlias);
        } else if (inventoryId2 != null && itemId2 != null) {
            cacheBonuses = new ActivationBonusCache(parent, inventoryId2, itemId2);
        } else if (person3Alias != null && collectionAlias2 != null) {
            cacheBonuses = new LevelBonusCache(parent, person3Alias, collectionAlias2);
        } else {
            cacheBonuses = null;
        }
        if (cacheBonuses == null) {
            return new TrackedItem[0];
        }
        // In this class setKeys also empties the bonus list, so resolveBonuses sees only what the
        // subtype supplies after this call.
        cacheBonuses.setKeys(pgKey, pgEdizione);
        return cacheBonuses.resolveBonuses(true, pgKey, diff, paramStore, rendered, forCharacter, bonusIds);
    }

    public static TrackedItem[] loadActivationBonuses(
            RolePlayerActivity parent,
            int pgKey,
            int pgEdizione,
            int inventoryId,
            int itemId,
            ParamStore paramStore,
            int diff,
            String rendered,
            String bonusIds
    ) {
        // The ids go into the third pair, so this always builds a ActivationBonusCache.
        return buildBonuses(parent, pgKey, pgEdizione, paramStore, diff, false, rendered, bonusIds, null, null, null, null, inventoryId, itemId, null, null);
    }

    public static TrackedItem[] loadClassBonuses(
            RolePlayerActivity parent,
            int pgKey,
            int pgEdizione,
            int inventoryId,
            int itemId,
            ParamStore paramStore,
            int diff,
            String rendered,
            String bonusIds
    ) {
        // The ids go into the second pair, so this always builds a ChargeBonusCache.
        return buildBonuses(parent, pgKey, pgEdizione, paramStore, diff, false, rendered, bonusIds, null, null, inventoryId, itemId, null, null, null, null);
    }

    /**
     * Reassigns collection indexes 0..n-1 so they match list positions after a removal shifts
     * later entries down.
     */
    private void reindex() {
        if (bonuses == null) {
            return;
        }
        for (int i = 0; i < bonuses.size(); i++) {
            getBonus(i).setCollectionIndex(i);
        }
    }

    /**
     * The new bonus gets index size-1 after the add, so the first bonus in an empty list gets 0.
     */
    public void addBonus(Bonus2 bonus) {
        if (bonuses == null) {
            bonuses = new ArrayList();
        }
        bonuses.add(bonus);
        bonus.setCollectionIndex(bonuses.size() - 1);
    }

    private RolePlayerActivity owner;
    /**
     * Public and may be set to null from outside, which is why most readers check it for null
     * first.
     */
    public ArrayList<Bonus2> bonuses;
    private int pageKey;
    private int pageEdition;

    /**
     * Every row returned by the filtered query is marked for deletion unless its _id is in
     * preserveIds; a null preserveIds marks all of them. The delete call runs only when at least
     * one id was collected, and the cursor is closed on both paths.
     */
    public void deleteBonuses(ArrayList<Integer> preserveIds, int pgKey, int pgCharacterId, int levelA, int levelB) {
        Cursor spellCursor = CharacterDatabase.getInstance(getOwner())
                .queryFiltered(pgKey, pgCharacterId, levelA, levelB, true, true, true, true, true, true, true, false, false);
        if (spellCursor.moveToFirst()) {
            ArrayList<Integer> deleteIds = new ArrayList<>();
            for (int i = 0; i < spellCursor.getCount(); i++) {
                int id = spellCursor.getInt(spellCursor.getColumnIndex("_id"));
                if (preserveIds == null || !preserveIds.contains(id)) {
                    deleteIds.add(id);
                }
                spellCursor.moveToNext();
            }
            if (deleteIds.size() > 0) {
                CharacterDatabase.getInstance(getOwner())
                        .deleteBonusMalus(deleteIds, false, true);
            }
        }
        spellCursor.close();
    }

    /**
     * Returns null when the list is null or position is at or past its end.
     */
    public Bonus2 getBonus(int position) {
        if (bonuses != null && bonuses.size() > position) {
            return bonuses.get(position);
        }
        return null;
    }

    public int getPageKey() {
        return pageKey;
    }

    public ArrayList<Bonus2> getBonuses() {
        return bonuses;
    }

    public RolePlayerActivity getOwner() {
        return owner;
    }

    public int getBonusCount() {
        if (bonuses == null) {
            return 0;
        }
        return bonuses.size();
    }

    /**
     * With usePgId true it collects getBonusPgId values, otherwise getBoId values; it returns an
     * empty list, never null, when there are no bonuses.
     */
    public ArrayList getBonusIds(boolean usePgId) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (getBonuses() != null && getBonuses().size() > 0) {
            for (Bonus2 bonus : getBonuses()) {
                ids.add(usePgId ? bonus.getBonusPgId() : bonus.getBoId());
            }
        }
        return ids;
    }

    /**
     * Writes the page key, edition, count and one nested Bundle per bonus under statoBonus_0,
     * statoBonus_1 and so on; fromBundle reads back the same keys in the same order.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("chiavePg", pageKey);
        bundle.putInt("edizionePg", pageEdition);
        bundle.putInt("quantiBonus", bonuses.size());
        for (int i = 0; i < bonuses.size(); i++) {
            bundle.putBundle("statoBonus_" + i, getBonus(i).toBundle());
        }
        return bundle;
    }

    /**
     * In this class there is no default id, so it returns null.
     */
    public Integer getDefaultId() {
        return null;
    }

    public CacheBonuses setKeys(int pgKey, int pgEdizione) {
        this.pageKey = pgKey;
        this.pageEdition = pgEdizione;
        clearBonuses();
        return this;
    }

    /**
     * Returns null for a null bundle without changing this object; otherwise it replaces the
     * owner, keys and whole list, rebuilding each bonus through BonusFactory from its numbered
     * sub-bundle.
     */
    public CacheBonuses fromBundle(RolePlayerActivity parent, Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        this.owner = parent;
        pageKey = bundle.getInt("chiavePg");
        pageEdition = bundle.getInt("edizionePg");
        bonuses = new ArrayList();
        int max = bundle.getInt("quantiBonus");
        if (max > 0) {
            BonusFactory factory = new BonusFactory();
            for (int i = 0; i < max; i++) {
                Bundle itemBundle = bundle.getBundle("statoBonus_" + i);
                bonuses.add(factory.createBonusFromBundle(itemBundle));
            }
        }
        return this;
    }

    /**
     * Returns an array the same length as the bonus list, in which a slot stays null for each
     * bonus that was filtered out or not changed. Activation mode 3 spends the bonus when
     * isActivated is true and deactivates it otherwise. Mode 2 calls activate only when
     * isActivated differs from hasActivations, so a bonus already in the requested state is left
     * alone.
     */
    public TrackedItem[] resolveBonuses(boolean isActivated, int pgKey, int pgCharacterId, ParamStore paramStore, String rendered, boolean requireFormula, String bonusIds) {
        int primaryResultCount = getBonusCount();
        if (primaryResultCount <= 0) {
            return new TrackedItem[0];
        }
        TrackedItem[] result = new TrackedItem[primaryResultCount];
        // A null bonusIds turns the id filter off entirely; a non-null string limits the pass to
        // the ids it parses to.
        boolean filterByIds = bonusIds != null;
        ArrayList idFilter = Utils.parseIntList(bonusIds);
        boolean shouldUpdateActiveMalus = false;
        boolean malus = false;
        boolean hasOre = false;
        boolean bonusOre = false;
        boolean hasPokerChips = false;
        for (int i = 0; i < primaryResultCount; i++) {
            result[i] = null;
            Bonus2 bonus = getBonus(i);
            // Only bonuses matching the requested activation state and, if given, the id filter
            if (bonus.getActivationMode() != null
                    && (bonus.usesFormula() || !requireFormula)
                    && (!isActivated || !bonus.hasActivations() || !bonus.isPassiveMode())
                    && (isActivated || bonus.hasActivations() && bonus.usesFormula())
                    && (!filterByIds || idFilter.contains(bonus.getBoId()))) {
                if (bonus.getActivationMode().intValue() == 3) {
                    if (isActivated) {
                        result[i] = bonus.spendOn(getOwner(), pgKey, pgCharacterId, paramStore, rendered);
                    } else {
                        result[i] = bonus.deactivate(getOwner());
                    }
                } else if (bonus.getActivationMode().intValue() == 2) {
                    boolean toggled = false;
                    if (isActivated != bonus.hasActivations()) {
                        result[i] = bonus.activate(getOwner(), paramStore, false);
                        toggled = true;
                    }
                    // Bonus type 4 drives hasOre and hasPokerChips, and type 3 drives malus and
                    // bonusOre. If several bonuses of one type toggle, the last one sets the
                    // flags; for example, activating a type 4 bonus gives hasOre false and
                    // hasPokerChips true.
                    if (toggled && bonus.getBonusType() == 4) {
                        hasOre = !isActivated;
                        hasPokerChips = isActivated;
                        shouldUpdateActiveMalus = true;
                    }
                    if (toggled && bonus.getBonusType() == 3) {
                        malus = !isActivated;
                        bonusOre = isActivated;
                        shouldUpdateActiveMalus = true;
                    }
                }
            }
        }
        // The flags are written once after the loop, and only if at least one type 3 or type 4
        // bonus was toggled.
        if (shouldUpdateActiveMalus) {
            CharacterDatabase.getInstance(getOwner()).updateCharacterFlags(
                    false, false,
                    bonusOre, malus,
                    hasOre, bonusOre,
                    true,
                    hasPokerChips,
                    false);
        }
        return result;
    }

    public void clearBonuses() {
        bonuses = new ArrayList();
    }

    /**
     * Each definition row becomes a Bonus2 built by type through BonusFactory and is always added,
     * even when it has no character row. isPermanent is looked up once for levelB and shared by
     * every bonus. The text columns default_visibility, giornaliera and visibile count as true
     * only when they equal TRUE, ignoring case.
     */
    public void loadBonusesFromCursor(int pgKey, int pgCharacterId, boolean hasForcedAttivi, int levelA, int levelB, int levelC, int levelD, int isLoot, int isTemporaryActive) {
        Cursor cursor = CharacterDatabase.getInstance(getOwner())
                .queryFiltered(pgKey, levelA, levelC, isLoot, true, true, true, true, true, true, true, false, false);
        boolean isPermanent = levelB != -1 ? CharacterDatabase.getInstance(getOwner()).isTalentoPgOrigine(levelB) : false;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        BonusFactory factory = new BonusFactory();
        for (int i = 0; i < cursor.getCount(); i++) {
            int persistId = cursor.getInt(cursor.getColumnIndex("_id"));
            int pidType = cursor.getInt(cursor.getColumnIndex("tipo_bonus"));
            String chiave_bonus = cursor.getString(cursor.getColumnIndex("chiave_bonus"));
            int rawValue = cursor.getInt(cursor.getColumnIndex("valore_bonus"));
            int circle = cursor.getInt(cursor.getColumnIndex("circolo"));
            boolean default_visibility = cursor.getString(cursor.getColumnIndex("default_visibility")).equalsIgnoreCase("TRUE");
            int resolFormulaMode = cursor.getInt(cursor.getColumnIndex("resolFormulaMode"));
            int req_mode_min_circle = cursor.getInt(cursor.getColumnIndex("activ_mode_min"));
            int req_mode_max_circle = cursor.getInt(cursor.getColumnIndex("activ_mode_max"));
            int level_req = cursor.getInt(cursor.getColumnIndex("livello_classe"));
            String note = cursor.getString(cursor.getColumnIndex("note_bonus"));
            int diffSet = cursor.getInt(cursor.getColumnIndex("differenza_set"));
            boolean is_consumable = cursor.getString(cursor.getColumnIndex("giornaliera")).equalsIgnoreCase("TRUE");
            int activationMode = cursor.getInt(cursor.getColumnIndex("activationMode"));
            Bonus2 bonus = factory.createBonus(pidType);
            bonus.initFromRecord(getOwner(), persistId, pgKey, levelA,
                    levelC, isLoot, -1,
                    pidType, chiave_bonus, rawValue, circle, level_req,
                    is_consumable, activationMode, diffSet, note, default_visibility,
                    resolFormulaMode,
                    req_mode_min_circle, req_mode_max_circle);

            // Character data is attached only when at least one of the character keys is not -1;
            // otherwise the bonus keeps only its definition values.
            if (pgCharacterId != -1 || levelB != -1 || levelD != -1 || isTemporaryActive != -1)
            {
                Cursor bonusCursor = CharacterDatabase.getInstance(getOwner()).queryBonusPersonaggi(
                        persistId + "", null, getPageKey() + "",
                        pgCharacterId + "", levelB + "",
                        levelD + "", isTemporaryActive + "");
                // Only the first per-character row is used, and computeLevelBonus runs only after
                // setCharacterData has filled that row in.
                if (bonusCursor.moveToFirst()) {
                    int boId = bonusCursor.getInt(bonusCursor.getColumnIndex("_id"));
                    int nredeemable = bonusCursor.getInt(bonusCursor.getColumnIndex("numero_attivazioni"));
                    int deplete = bonusCursor.getInt(bonusCursor.getColumnIndex("cariche_res"));
                    String nome = bonusCursor.getString(bonusCursor.getColumnIndex("nome"));
                    String descrizione = bonusCursor.getString(bonusCursor.getColumnIndex("descrizione"));
                    boolean visible_bonus = bonusCursor.getString(bonusCursor.getColumnIndex("visibile")).equalsIgnoreCase("TRUE");
                    String prerenderedFormula = bonusCursor.getString(bonusCursor.getColumnIndex("formula_prerisolta"));
                    bonus.setCharacterData(boId, getPageKey(), pgCharacterId, levelB, levelD, isTemporaryActive,
                            deplete, visible_bonus, nredeemable,
                            nome, descrizione, null, prerenderedFormula, hasForcedAttivi, isPermanent);
                    bonus.computeLevelBonus(getOwner(), new ParamStore(level_req, getOwner()), null, boId + "", null);
                }
                bonusCursor.close();
            }
            addBonus(bonus);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Out-of-range positions and a null list are ignored; after a removal every later bonus is
     * reindexed.
     */
    public void removeBonus(int position) {
        if (bonuses != null && position >= 0 && bonuses.size() > position) {
            bonuses.remove(position);
            reindex();
        }
    }

    /**
     * Within range the bonus takes over the old slot and its index; otherwise it is appended to
     * the end through addBonus.
     */
    public void replaceBonus(int position, Bonus2 bonus) {
        if (bonuses != null && position >= 0 && bonuses.size() > position) {
            bonuses.remove(position);
            bonuses.add(position, bonus);
            bonus.setCollectionIndex(position);
        } else {
            addBonus(bonus);
        }
    }

    public void refreshBonuses() {
        if (getBonuses() == null || getBonuses().size() == 0) {
            return;
        }
        for (Bonus2 bonus : getBonuses()) {
            // Each bonus is marked changed with code 7 and an empty string, and the list is left
            // in place.
            bonus.markChanged(7, "", true);
        }
    }

    /**
     * In this class reloading only deletes the stored records that are not preserved; it does not
     * read the bonuses back.
     */
    public void reloadBonuses(ArrayList<Integer> preserveBonusIds, int pgKey, int pgCharacterId, int levelA, int levelB) {
        deleteBonuses(preserveBonusIds, pgKey, pgCharacterId, levelA, levelB);
    }

    /**
     * The base version only logs a debug message and writes nothing to the database.
     */
    public void saveToDb(androidx.appcompat.app.AppCompatActivity context, int init, String nomePg) {
        Utils.logDebug("Chiamato metodo CacheBonuses.saveToDB() ma su oggetto generico CacheBonuses, senza override?? Eseguito nulla.");
    }

    /**
     * The list starts empty rather than null, so counts and toBundle work before anything is
     * loaded.
     */
    public CacheBonuses(RolePlayerActivity ctx) {
        this.owner = ctx;
        bonuses = new ArrayList();
    }
}
