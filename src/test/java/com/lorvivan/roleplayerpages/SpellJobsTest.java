package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;


/** Jobs 27 and 31: the spellbook pages, slots per circle, preparing and casting. */
@RunWith(RobolectricTestRunner.class)
public class SpellJobsTest {

    /** Each test starts on its own files, so the shared database helper is opened again. */
    @Before
    public void freshDatabase() throws Exception {
        StartApp.forgetInstances(CharacterDatabase.class);
    }

    static int intOf(Activity activity, String sql, String... args) {
        Cursor cursor = CharacterDatabase.getInstance(activity).getReadableDb().rawQuery(sql, args);
        int value = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return value;
    }

    /** A level-n wizard of the bundled contents, made the current character. */
    static int createWizard(Activity activity, int level) {
        CharacterDatabase db = CharacterDatabase.getInstance(activity);
        int classId = intOf(activity, "SELECT _id FROM TipiPg WHERE Nome = 'Wizard'");
        int edition = intOf(activity, "SELECT edizione FROM TipiPg WHERE Nome = 'Wizard'");
        int id = db.createCharacter(edition, "Merlin", new CharacterSheet(activity, false), "Merlin", "M");
        db.addCharacterLevel(id, classId, level, -1);
        activity.getSharedPreferences("MieImpostazioni", 0).edit().putInt("UltimoPgUtilizzato", id).commit();
        return id;
    }

    private static int wizardClass(Activity activity) {
        return intOf(activity, "SELECT _id FROM TipiPg WHERE Nome = 'Wizard'");
    }

    private static int lightBolt(Activity activity) {
        return intOf(activity, "SELECT _id FROM Magie WHERE nome = 'Light Bolt'");
    }

    /** Slots per circle as the settings dialog saves them, and Light Bolt learned at circle 1. */
    private static int learnLightBolt(Activity activity, int pg, int[] slots) {
        CharacterDatabase db = CharacterDatabase.getInstance(activity);
        db.saveSpellSlots(pg, wizardClass(activity), slots);
        db.setSpellbookVisibile(pg, wizardClass(activity), true, false);
        return db.getOrInsertLibroMagia(pg, lightBolt(activity), wizardClass(activity), 1, null, null, false, true);
    }

    private static int[] memory(Activity activity, int book) {
        return new int[]{intOf(activity, "SELECT memoria_totale FROM LibroMagie WHERE _id = ?", "" + book),
                intOf(activity, "SELECT memoria_residua FROM LibroMagie WHERE _id = ?", "" + book)};
    }

    @Test
    public void spellbookShowsTenCirclePagesAndOpensTheFullList() {
        Activity start = StartApp.launch();
        int pg = createWizard(start, 1);
        learnLightBolt(start, pg, new int[]{3, 2, 0, 0, 0, 0, 0, 0, 0, 0});
        SpellsActivity spells = Robolectric.buildActivity(SpellsActivity.class).setup().get();
        StartApp.settle();

        ViewPager pager = spells.findViewById(R.id.pager);
        assertEquals(10, pager.getAdapter().getCount());

        spells.onOptionsItemSelected(new RoboMenuItem(R.id.menu_complete_spell_list));
        Intent next = Shadows.shadowOf(spells).getNextStartedActivity();
        assertEquals(SpellsListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void spellSlotsAreKeptPerCircleAndRefilled() {
        Activity start = StartApp.launch();
        int pg = createWizard(start, 3);
        int other = createWizard(start, 1);
        CharacterDatabase db = CharacterDatabase.getInstance(start);
        int wizard = wizardClass(start);
        db.saveSpellSlots(pg, wizard, new int[]{4, 3, 2, 0, 0, 0, 0, 0, 0, 1});
        assertEquals(4, db.getTotalMemory(pg, 0, wizard));
        assertEquals(2, db.getTotalMemory(pg, 2, wizard));
        assertEquals(1, db.getResidualMemory(pg, 9, wizard));
        assertEquals(0, db.getTotalMemory(other, 0, wizard));
        // no level in the class: no slots at all
        assertEquals(-1, db.getTotalMemory(pg, 0, wizard + 1000));
    }

    @Test
    public void preparingTakesTheCircleSlotsAndCastingConsumesThem() {
        Activity start = StartApp.launch();
        int pg = createWizard(start, 1);
        CharacterDatabase db = CharacterDatabase.getInstance(start);
        int book = learnLightBolt(start, pg, new int[]{3, 2, 0, 0, 0, 0, 0, 0, 0, 0});

        assertEquals(2, db.resetSpellMemory(pg, book, wizardClass(start)));
        assertEquals(2, memory(start, book)[0]);
        db.consumeMemory(pg, "" + book);
        assertEquals(1, memory(start, book)[1]);
        db.consumeMemory(pg, "" + book);
        db.consumeMemory(pg, "" + book);
        // never below zero
        assertEquals(0, memory(start, book)[0]);
        assertEquals(0, memory(start, book)[1]);
        assertEquals(1, db.incrementSpellMemory(pg, book));
        db.clearSpellMemory(pg, "" + book);
        assertEquals(0, memory(start, book)[1]);
        // a class without a level row prepares one use
        assertEquals(1, db.resetSpellMemory(pg, book, wizardClass(start) + 1000));
    }
}
