/*
 * Defines an effect whose bonus type is set to 1 when it is built. It picks one of two
 * attribute-name lists by format version, and can return those names as localized labels. After a
 * formula is saved, it stores the returned index as the bonus value.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.util.ArrayList;

class ActiveEffect extends Bonus2 {
	/**
	 * Used for any version other than 1. Saves are fortitude, reflex and will here, so armor_class
	 * sits at index 15 instead of 18.
	 */
	private static final ArrayList ATTRIBUTE_NAMES_LEGACY = new ArrayList(){{
		add(0, "strength");
		add(1, "dexterity");
		add(2, "constitution");
		add(3, "intelligence");
		add(4, "wisdom");
		add(5, "charisma");
		add(6, "life");
		add(7, "power");
		add(8, "initiative");
		add(9, "attacks");
		add(10, "damage");
		add(11, "fortitude");
		add(12, "reflex");
		add(13, "will");
		add(14, "spell_resist");
		add(15, "armor_class");
	}};
	private static final ArrayList ATTRIBUTE_NAMES = new ArrayList(){{
		add(0, "strength");
		add(1, "dexterity");
		add(2, "constitution");
		add(3, "intelligence");
		add(4, "wisdom");
		add(5, "charisma");
		add(6, "life");
		add(7, "power");
		add(8, "initiative");
		add(9, "attacks");
		add(10, "damage");
		add(11, "strength_save");
		add(12, "dexterity_save");
		add(13, "constitution_save");
		add(14, "intelligence_save");
		add(15, "wisdom_save");
		add(16, "charisma_save");
		add(17, "passive_wisdom");
		add(18, "armor_class");
	}};

	/**
	 * Only version 1 gets the newer list; 0, 2 or any other value falls back to the legacy one.
	 */
	public static ArrayList getAttributeNames(int version) {
		if (version == 1) {
			return ATTRIBUTE_NAMES;
		} else {
			return ATTRIBUTE_NAMES_LEGACY;
		}
	}

	public static ArrayList getLocalizedAttributeNames(final int version, final Context context) {
		return CharacterStat.getStatLabels(context, getAttributeNames(version));
	}

	@Override
	public void onSave(androidx.appcompat.app.AppCompatActivity dialog, int which, final String extra) {
		final int index = saveFormula(dialog, which, extra);

		// A result of -1 from saveFormula leaves the current bonus value unchanged.
		if (index != -1){
			setBonusValue(index);
		}

	}

	@Override
	public Integer getDefaultColor()
	{
		return com.lorvivan.roleplayerpages.R.color.md_green_200;
	}

	ActiveEffect() {
		super();
		setBonusType(1);
	}
}
