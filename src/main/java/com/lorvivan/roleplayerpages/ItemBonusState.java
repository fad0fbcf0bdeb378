/*
 * Caches the bonuses of one item and writes them to the database. clearBonuses refills the cache
 * using the stored item id, edition and hidden setting; saveToDb takes the owner id, saves each
 * bonus, then reloads the cache from the ids that come back.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;

class ItemBonusState extends CacheBonuses {
    private int itemId=-1;
    private int editionId=-1;
    private boolean includeHidden=false;

    @Override
    public void clearBonuses() {
        super.clearBonuses();
        super.loadBonusesFromCursor(itemId, editionId, includeHidden, -1, -1, -1, -1, -1, -1);

    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    @Override

    public void saveToDb(androidx.appcompat.app.AppCompatActivity db, int ownerId, String ownerType) {
        setItemId(ownerId);
        if (itemId == -1) {
            AppUtils.logDebug("CacheBonusItems tenta di salvare con idOggetto -1");
            return;
        }
        // A non-null default id stops the save after logging, before any bonus is written.
        if (getDefaultId() != null) {
            AppUtils.logDebug("CacheBonusItems tenta di salvare con cache invalida");
            return;
        }

        ArrayList<Integer> ids = new ArrayList<>();
        for (Bonus2 b : bonuses) {
            ids.add(b.saveOgId(db, itemId, getPageKey(), ownerType));
        }
        CharacterDatabase.getInstance(getOwner()).insertInventoryBonuses(true, true, false);
        // Reloads by the ids returned by saveOgId, one per cached bonus in list order.
        reloadBonuses(ids, itemId, -1, -1, -1);

        CharacterDatabase.getInstance(getOwner()).cleanupOrphanRecords();

    }

    ItemBonusState(final RolePlayerActivity owner, Integer itemId, int mEditionId, boolean includeHidden) {
        super(owner);
        setItemId(itemId);
        this.editionId = mEditionId;
        this.includeHidden = includeHidden;


    }

}
