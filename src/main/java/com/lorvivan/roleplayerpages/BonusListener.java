package com.lorvivan.roleplayerpages;

/**
 * Picker callbacks for a chosen bonus, cancel, reset and the search query.
 */
interface BonusListener {
    void onBonusChosen(ActionItem b, int flags, BonusResult result);
    void onCancelled();
    void onReset();
    String getQuery();
    void onQueryChanged(String s);
}
