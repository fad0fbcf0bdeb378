/*
 * Bonus cache tied to one class id and one owner id. Clearing reloads from the cursor filtered by
 * both ids. Saving writes every cached bonus and then reloads by the new keys.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;

class LevelBonusCache extends CacheBonuses {

	private int classId = -1, ownerId = -1;
	
	LevelBonusCache(RolePlayerActivity h, Integer id, int ownerId) {
		super(h);
		setClassId(id);
		this.ownerId = ownerId;
	}

	@Override
	public void clearBonuses() {
		super.clearBonuses();
		super.loadBonusesFromCursor(-1, -1, false, -1, -1, -1, -1, classId, ownerId);
	}
	
	@Override
	public void saveToDb(androidx.appcompat.app.AppCompatActivity h, int idClasse, String typePrefix) {

        // The id is stored before the guards, so a rejected call still replaces the cached class
        // id.
        setClassId(idClasse);

		if (classId == -1) {
		    AppUtils.logDebug("CacheBonusClasses tenta di salvare con idClasse -1");
		    
			return;
		}
		
		if (getDefaultId() != null) {
            AppUtils.logDebug("CacheBonusClasses tenta di salvare con cache invalida");
			
			return;
		}
		
		ArrayList<Integer> updatedBonuses = new ArrayList<Integer>();
		
		for (Bonus2 b : (ArrayList<Bonus2>) bonuses) {
			int newPkBo = b.saveSourcePk(h, classId, getPageKey(), typePrefix);

            updatedBonuses.add(newPkBo);
		}

		// Class bonuses are inserted only after every bonus is saved. The reload then uses the
		// keys returned by saveSourcePk.
		CharacterDatabase c = CharacterDatabase.getInstance(getOwner());
		c.insertClassBonuses(true, true, true, false);
		
		reloadBonuses(updatedBonuses, -1, -1, -1, classId);
	}
	
	public void setClassId(int id) {
		classId = id;
	}
	

}
