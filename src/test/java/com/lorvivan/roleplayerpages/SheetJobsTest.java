package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SheetJobsTest {

    /**
     * Starts the app on fresh data and creates a character the way WriteCharacterTask does: a
     * sheet with the edition's default stats and the given "key", "value" stats, one class at the
     * given level, the skill links, and the character remembered as the last used one.
     */
    static int createCharacter(String className, int level, int edition, String... stats) {
        try {
            StartApp.forgetInstances(CharacterDatabase.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Activity start = StartApp.launch();
        CharacterDatabase db = CharacterDatabase.getInstance(start);
        int classId = classId(db, className);
        CharacterSheet sheet = new CharacterSheet(start.getApplicationContext(), true).init(edition, AppUtils.concatArrays(
                CharacterSheet.getSheetKeys(true, edition, 1, true), CharacterSheet.getSheetKeys(true, edition, 2, true),
                CharacterSheet.getSheetKeys(true, edition, 3, true)));
        for (int i = 0; i < stats.length; i += 2) sheet.setValue(stats[i], "Personaggi", stats[i + 1]);
        int id = db.createCharacter(db.getEdizione(classId), "Aria", sheet, "", "M");
        db.addCharacterLevel(id, classId, level, -1);
        CharacterDatabase.rebuildCharacterAbilities(db.getDatabase());
        start.getSharedPreferences("MieImpostazioni", 0).edit().putInt("UltimoPgUtilizzato", id).commit();
        return id;
    }

    static int classId(CharacterDatabase db, String className) {
        Cursor c = db.getReadableDb().rawQuery("SELECT _id FROM TipiPg WHERE Nome = ?", new String[]{className});
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** The texts of a sheet page, laid out in full, as "id: text" lines. */
    static ArrayList<String> pageTexts(Activity sheet, int page) {
        ViewPager pager = sheet.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(2);
        pager.setCurrentItem(page);
        StartApp.settle();
        View recycler = pager.getChildAt(page);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 20000);
        ArrayList<String> texts = new ArrayList<>();
        collect(recycler, sheet, texts);
        return texts;
    }

    private static void collect(View view, Activity activity, ArrayList<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add((view.getId() == View.NO_ID ? "-" : activity.getResources().getResourceEntryName(view.getId()))
                    + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), activity, texts);
    }

    /** The text shown right after the row named name. */
    static String valueOf(ArrayList<String> texts, String name) {
        return texts.get(texts.indexOf("txt1: " + name) + 1);
    }

    @Test
    public void theLastCharacterOpensOnItsSheetWithComputedTotalsAndClasses() {
        createCharacter("Wizard", 3, 0, "strength", "14", "dexterity", "9", "life", "20");

        Activity sheet = StartApp.launch();

        assertTrue(sheet instanceof SheetActivity);
        ArrayList<String> main = pageTexts(sheet, 0);
        // abilities with their modifiers, and the stats whose formulas read them
        assertEquals("txt2: 14 (+2)", valueOf(main, "Strength"));
        assertEquals("txt2: 9 (-1)", valueOf(main, "Dexterity"));
        assertEquals("txt2: -1", valueOf(main, "Initiative"));
        assertEquals("txt2: -1", valueOf(main, "Reflex"));
        assertEquals("txt2: 9", valueOf(main, "Armor class"));
        assertEquals("txt2: 20/20", valueOf(main, "Hit points"));
        assertTrue(pageTexts(sheet, 1).contains("txt1: Wizard (3)"));
    }

    @Test
    public void theSkillsPageShowsEachSkillWithItsTotal() {
        createCharacter("Wizard", 3, 0, "strength", "14");

        ArrayList<String> skills = pageTexts(StartApp.launch(), 2);

        // Climb rests on strength: no ranks, +2 from 14
        assertEquals("skillClass: Climb", skills.get(0));
        assertEquals("skillValoreTot: 2", skills.get(1));
    }

    /** The first skill row of a skills cursor, as "name total ranks" text. */
    private static String firstSkill(Cursor skills) {
        skills.moveToFirst();
        return skills.getString(skills.getColumnIndex("nome")) + " " + skills.getString(skills.getColumnIndex("totalePrecalcolato"))
                + " " + skills.getString(skills.getColumnIndex("gradi"));
    }

    @Test
    public void skillTotalsAddRanksModifierAbilityAndTheClassSkillBonus() {
        int id = createCharacter("Wizard", 3, 0, "strength", "14", "pgprefs_skillBonusSeDiClasse", "3",
                "pgprefs_skillCostMultiplier", "1");
        Activity host = Robolectric.buildActivity(Activity.class).get();
        CharacterDatabase db = CharacterDatabase.getInstance(host);
        CharacterSheet sheet = new CharacterSheet(host, false).load(id, 0, false, true, true);
        Cursor climb = new SkillCollection(host, sheet).load(id, null).toCursor();
        climb.moveToPosition(1);
        int climbPgId = climb.getInt(climb.getColumnIndex("_id"));

        db.updateCharacterSkill(id, climbPgId, 1, null, 4, true, null, null);
        SkillCollection skills = new SkillCollection(host, sheet).load(id, null);
        // 4 ranks + 1 modifier + 2 from strength 14 + 3 for a class skill
        assertEquals("Climb 10 4", firstSkill(skills.toVisibleCursor()));
        // the header row tells the ranks spent and the cost of a skill outside the class
        Cursor all = skills.toCursor();
        all.moveToFirst();
        assertEquals("4", all.getString(all.getColumnIndex("totGradi")));
        assertEquals("1", all.getString(all.getColumnIndex("moltiplicatoreGradiSeNDC")));

        db.updateCharacterSkill(id, climbPgId, null, null, null, false, null, null);
        assertEquals("Climb 7 4", firstSkill(new SkillCollection(host, sheet).load(id, null).toVisibleCursor()));
        db.updateCharacterSkill(id, climbPgId, null, null, null, null, false, null);
        assertEquals(0, new SkillCollection(host, sheet).load(id, null).toVisibleCursor().getCount());
    }

    @Test
    public void aFullRestFromTheBottomBarClearsTheDamageTaken() {
        int id = createCharacter("Wizard", 3, 0, "life", "20");
        Activity sheet = StartApp.launch();
        CharacterDatabase db = CharacterDatabase.getInstance(sheet);
        db.updateTipoMagiaBooleans(id, "current_life", "-5", null, null, null, null, true);

        sheet.findViewById(R.id.btmBar_5).performClick();
        StartApp.settle();
        android.app.Dialog rest = ((RolePlayerActivity) sheet).dialogFragment.getDialog();
        ((android.widget.CompoundButton) rest.findViewById(R.id.switchSheet)).setChecked(true);
        ((android.widget.CompoundButton) rest.findViewById(R.id.cbLife)).setChecked(true);
        rest.findViewById(R.id.big_fab_lay1).performClick();
        StartApp.settle();

        assertEquals("0", db.queryStringArray(id, "current_life")[0]);
    }
}
