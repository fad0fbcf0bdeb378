/*
 * Treats a saving throw as a CharacterStat whose "used" state is read from the character sheet
 * under a derived key. Six "_save" stat keys map to their plain ability names, and any other key
 * is used unchanged.
 */
package com.lorvivan.roleplayerpages;

import java.util.ArrayList;
import java.util.HashMap;

class SavingThrowItem extends CharacterStat {

  /**
   * For example, "wisdom_save" maps to "wisdom".
   */
  private static final HashMap SAVE_ALIASES = new HashMap() {{
      put("strength_save", "strength");
      put("dexterity_save", "dexterity");
      put("constitution_save", "constitution");
      put("intelligence_save", "intelligence");
      put("wisdom_save", "wisdom");
      put("charisma_save", "charisma");
    }};

  private String getSaveKey() {
    String alias = (String) SAVE_ALIASES.get(getStatKey());
    if (alias != null) {
      return alias;
    }
    return getStatKey();
  }

  @Override
  public boolean isUsed(CharacterSheet sheet) {
    // Called with null to get the base class value, which serves as the fallback when the sheet
    // lacks the key or no sheet is given.
    boolean defaultValue = super.isUsed(null);
    if (sheet != null) {
      // For stat key "dexterity_save" this reads the sheet boolean "dexterity", defaulting to the
      // base value.
      return sheet.getBooleanValue(getSaveKey(), defaultValue);
    }
    return defaultValue;
  }

  public SavingThrowItem(int numericId, String idKey, int itemNumber, String itemName,
                         String itemFormula, String itemNotes, String itemData, String
                         itemNotes2, ArrayList bonusList, int itemOrder, String
                         itemGroup, ArrayList statEffects, boolean itemEnabled,
                         boolean isInherited,
                         byte[] itemImage) {
    super(numericId, idKey, itemNumber, itemName, itemFormula, itemNotes, itemData, itemNotes2,
      bonusList, itemOrder, itemGroup, statEffects, itemEnabled, isInherited, itemImage);
  }
}
