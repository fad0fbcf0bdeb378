package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BonusRulesTest {

    private Activity host;
    private CharacterDatabase db;
    private int wizard;

    /** A level 3 wizard with strength 14 and dexterity 9. */
    private int createWizard() {
        int id = SheetJobsTest.createCharacter("Wizard", 3, 0, "strength", "14", "dexterity", "9");
        host = Robolectric.buildActivity(Activity.class).get();
        db = CharacterDatabase.getInstance(host);
        wizard = SheetJobsTest.classId(db, "Wizard");
        return id;
    }

    /**
     * A class bonus as the bonus engine stores one: its value is a saved dice formula, its
     * activation mode with the [min, max] range modes 6 and 7 compare levels against.
     */
    private void classBonus(int type, String key, String formula, int mode, int min) {
        int dice = CharacterDatabase.insertDice(db.getDatabase(), "bonus", formula, false);
        db.insertBonusMalus(-1, -1, -1, wizard, type, key, dice, 0, false, mode, 1, 0, "", true, 0, min, -1, true);
    }

    private CharacterSheet sheet(int id) {
        return new CharacterSheet(host, false).load(id, 0, false, true, true);
    }

    private static String shown(CharacterSheet sheet, String key) {
        return sheet.getValue(key).buildDetail(sheet).title;
    }

    @Test
    public void bonusesAddToTheirStatToEveryAbilityOrToEverySave() {
        int id = createWizard();
        classBonus(1, "strength", "2", 5, -1);
        classBonus(9, "abilities", "1", 5, -1);
        classBonus(10, "saves", "3", 5, -1);

        CharacterSheet sheet = sheet(id);

        assertEquals("17 (+3)", shown(sheet, "strength"));
        assertEquals("10 (0)", shown(sheet, "dexterity"));
        // saves read the boosted modifiers and add the save bonus; initiative only the modifier
        assertEquals("3", shown(sheet, "reflex"));
        assertEquals("0", shown(sheet, "initiative"));
        assertEquals(3, sheet.getTotalSaveBonus("will"));
        assertEquals(0, sheet.getTotalSaveBonus("strength"));
    }

    @Test
    public void activationModesDecideWhichBonusesCount() {
        int id = createWizard();
        classBonus(1, "strength", "4", 7, 5);   // from class level 5: not yet
        classBonus(1, "strength", "2", 7, 3);   // from class level 3: on
        classBonus(1, "strength", "8", 6, 4);   // from character level 4: not yet
        classBonus(1, "dexterity", "5", 2, -1); // switched on by hand only

        assertEquals("16 (+3)", shown(sheet(id), "strength"));
        assertEquals("9 (-1)", shown(sheet(id), "dexterity"));
    }
}
