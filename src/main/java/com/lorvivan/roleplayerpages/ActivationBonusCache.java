/*
 * Holds the bonuses tied to one spell and class. Clearing reloads them from the database, filtered
 * by the stored spell and class ids. Saving writes each cached bonus under the spell id and then
 * reloads the cache from the ids those writes returned.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;

 class ActivationBonusCache extends CacheBonuses {

    /**
     * Stays -1 until the constructor sets it, and is passed to the reload in clearBonuses.
     */
    private int classId = -1;
        private int spellId = -1;
    @Override
    public void clearBonuses(){
        super.clearBonuses();
        super.loadBonusesFromCursor(-1,-1,false, -1, -1,
                spellId, classId, -1, -1);
    }

    public void setSpellId(int spellId) {
        this.spellId = spellId;
    }

    @Override
    public void saveToDb(androidx.appcompat.app.AppCompatActivity owner, int spellId, String linkedMemory) {
        // The passed id replaces the stored one before the checks, so a later clearBonuses filters
        // by it as well.
        setSpellId(spellId);

        // Nothing is written when there is no spell id or when getDefaultId() returns a value;
        // both cases only log and return.
        if (this.spellId == -1) {
            AppUtils.logDebug("CacheBonusSpells tenta di salvare con idSpell -1");
            return;
        } else if (getDefaultId() != null) {
            AppUtils.logDebug("CacheBonusSpells tenta di salvare con cache invalida");
            return;
        }

        ArrayList<Integer> savedBonusIds = new ArrayList<>();

        for (Bonus2 bonus : (ArrayList<Bonus2>) this.bonuses)
            savedBonusIds.add(bonus.saveFormulaPk(owner, this.spellId, getPageKey(), linkedMemory));

        CharacterDatabase db = CharacterDatabase.getInstance(getOwner());
        db.insertSpellBonuses(true, false);
        // The reload uses the ids returned by saveFormulaPk, in the same order as the cached
        // bonuses.
        this.reloadBonuses(savedBonusIds, -1, -1, spellId, -1);
    }

    ActivationBonusCache(RolePlayerActivity context, Integer idSpell, int idClass) {
        super(context);
        setSpellId(idSpell);
        this.classId = idClass;
    }
}
