/*
 * Caches bonuses for one talent id and one class-type id. Clearing reloads bonuses from the cursor
 * for those ids. Saving writes each bonus under the talent, recounts available spells, then
 * reloads from the ids the writes returned.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;

class ChargeBonusCache extends CacheBonuses {
    private int talentId = -1;
    private int classTypeId = -1;

    @Override
    public void clearBonuses() {
        super.clearBonuses();
        super.loadBonusesFromCursor(-1, -1, false, talentId, classTypeId, -1, -1, -1, -1);
    }
    @Override
    public void saveToDb(androidx.appcompat.app.AppCompatActivity db, int keyId, String pageKey) {
        // The stored talent id is overwritten by keyId before the check, so a keyId of -1 aborts
        // the save.
        setTalentId(keyId);
        if (talentId == -1) {
            AppUtils.logDebug("CacheBonusFeats tenta di salvare con idTalento -1");
            return;
        }
        // A non-null default id marks the cache as invalid, so nothing is written.
        if (getDefaultId() != null) {
            AppUtils.logDebug("CacheBonusFeats tenta di salvare con cache invalida");
            return;
        }
        ArrayList<Integer> oldIds = new ArrayList<>();
        for (Bonus2 bonus : (ArrayList<Bonus2>) bonuses) {
            oldIds.add(bonus.saveTaId(db, talentId, getPageKey(), pageKey));
        }
       CharacterDatabase instance = CharacterDatabase.getInstance(getOwner());
        // The spell recount runs after every bonus is written and before the reload.
        instance.countAvailableSpells(true, false);
       reloadBonuses(oldIds, -1, talentId, -1, -1);
    }

    ChargeBonusCache(RolePlayerActivity owner,  Integer talentId, int classTypeId) {
        super(owner);
        setTalentId(talentId);
        this.classTypeId = classTypeId;
    }
    public void setTalentId(int talentId) {
        this.talentId = talentId;
    }
}
