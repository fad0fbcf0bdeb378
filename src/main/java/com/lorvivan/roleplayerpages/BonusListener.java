package com.lorvivan.roleplayerpages;

/**
 * Callbacks of a bonus list (BonusEngineList) to its host: a bonus used or changed, the editor
 * opened or dismissed, a message to show, and the title of the list.
 */
interface BonusListener {
    void onBonusChanged(Bonus2 b, int flags, TrackedItem result);
    void onBonusDismissed();
    void onBonusOpened();
    String getListTitle();
    void onBonusMessage(String s);
}
