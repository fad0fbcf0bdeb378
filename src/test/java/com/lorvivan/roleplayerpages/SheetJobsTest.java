/*
 * Drives the character sheet screens by clicks on their views and checks what they show and what
 * they store: totals, skills, feats, hit points and rests. Each test first builds a character with
 * createCharacter, which resets the database instance, launches the app and stores the new
 * character as the last one used. A later StartApp.launch then opens that character's sheet.
 * Static helpers lay out a page or list at a fixed tall size so that every row is bound, flatten
 * its views into "id: text" lines, and find rows, dialogs and values by that text. SpellJobsTest
 * reuses createCharacter, classId and rest.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * Robolectric runs each test in the JVM on a simulated Android framework, so activities, dialogs,
 * menus and the SQLite database behave as framework objects without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetJobsTest {

    /**
     * Starts the app on fresh data and creates a character the way WriteCharacterTask does: a
     * sheet with the edition's default stats and the given "key", "value" stats, one class at the
     * given level, the skill links, and the character remembered as the last used one.
     */
    static int createCharacter(String className, int level, int edition, String... stats) {
        try {
            // This is called before launch so that the getInstance call below works on the
            // instance made for this run and not on one kept from an earlier test.
            StartApp.forgetInstances(CharacterDatabase.class);
        } catch (ReflectiveOperationException e) {
            // The checked reflection exception is rethrown unchecked, so createCharacter needs no
            // throws clause and test methods can call it directly.
            throw new IllegalStateException(e);
        }
        // The launched activity serves as the Context for the database, the new sheet and the
        // shared preferences below.
        Activity start = StartApp.launch();
        CharacterDatabase db = CharacterDatabase.getInstance(start);
        // The class is found by its exact Nome in TipiPg, so className must match a class in the
        // bundled data, and the character's edition is later read from the same row.
        int classId = classId(db, className);
        // The sheet is initialised with the keys of groups 1, 2 and 3 for the given edition,
        // joined into one array, so it holds every default stat before the given stats overwrite
        // some of them.
        CharacterSheet sheet = new CharacterSheet(start.getApplicationContext(), true).init(edition, AppUtils.concatArrays(
                CharacterSheet.getSheetKeys(true, edition, 1, true), CharacterSheet.getSheetKeys(true, edition, 2, true),
                CharacterSheet.getSheetKeys(true, edition, 3, true)));
        // stats is read in pairs, key then value, so its length must be even; for example
        // "strength", "14", "life", "20" sets strength to 14 and life to 20 under "Personaggi",
        // while an odd count runs past the end of the array.
        for (int i = 0; i < stats.length; i += 2) sheet.setValue(stats[i], "Personaggi", stats[i + 1]);
        // The edition stored with the character comes from the class row through getEdizione,
        // while the sheet keys above came from the edition argument.
        int id = db.createCharacter(db.getEdizione(classId), "Aria", sheet, "", "M");
        // The class gets a single level row at the given level, which is the "Wizard (3)" the
        // classes page shows later.
        db.addCharacterLevel(id, classId, level, -1);
        // The per-character skill rows are rebuilt after the character and its level exist;
        // SkillCollection and the AbilitaPg queries in the tests read those rows.
        CharacterDatabase.rebuildCharacterAbilities(db.getDatabase());
        // commit writes the preference synchronously, so the next StartApp.launch already finds
        // this id under "UltimoPgUtilizzato" and opens this character's sheet.
        start.getSharedPreferences("MieImpostazioni", 0).edit().putInt("UltimoPgUtilizzato", id).commit();
        return id;
    }

    static int classId(CharacterDatabase db, String className) {
        // The query returns the _id of the first TipiPg row with that name, and the cursor is
        // closed before the value is returned.
        Cursor c = db.getReadableDb().rawQuery("SELECT _id FROM TipiPg WHERE Nome = ?", new String[]{className});
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** The texts of a sheet page, laid out in full, as "id: text" lines. */
    static ArrayList<String> pageTexts(Activity sheet, int page) {
        ViewPager pager = sheet.findViewById(R.id.pager);
        // An offscreen limit of 3 keeps the neighbouring pages built, so the adapter still holds
        // views for the pages a test visits next, not only the current page and the ones beside
        // it.
        pager.setOffscreenPageLimit(3);
        // Switching pages and then settling lets the adapter create and bind the page before
        // getViewAt reads it.
        pager.setCurrentItem(page);
        StartApp.settle();
        // The page's root view comes from the adapter and listTexts measures and lays it out
        // itself, so the result does not depend on the window's size.
        return listTexts(((TabPagerAdapter) pager.getAdapter()).getViewAt(page), sheet);
    }

    /** The texts of a list laid out in full, as "id: text" lines. */
    static ArrayList<String> listTexts(View recycler, Activity activity) {
        // Measuring at exactly 1000 by 20000 pixels makes a RecyclerView bind a row for every item
        // instead of only the rows a phone screen would show; rows below that fold would otherwise
        // be missing from the texts.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        // A RecyclerView adds and binds its child rows during layout, so measuring alone would
        // leave them absent.
        recycler.layout(0, 0, 1000, 20000);
        ArrayList<String> texts = new ArrayList<>();
        // The lines come out in view-tree order, row after row, which valueOf and the tests'
        // index-based checks rely on.
        collect(recycler, activity, texts);
        return texts;
    }

    /** The row of a list laid out by listTexts that shows text. */
    static RecyclerEngine.RecyclerHolder row(RecyclerView list, Activity activity, String text) {
        // Only the attached children are searched, so the list must already be laid out by
        // listTexts or pageTexts. Each row is flattened the same way and matched on the suffix ":
        // " plus text, so "Climb" matches "skillClass: Climb" but not "skillClass: Climbing".
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), activity, texts);
            for (String line : texts)
                if (line.endsWith(": " + text)) return (RecyclerEngine.RecyclerHolder) list.getChildViewHolder(list.getChildAt(i));
        }
        // A missing row fails the test with the text it looked for, instead of a
        // NullPointerException later in the caller.
        throw new AssertionError("No row shows " + text);
    }

    /** The row of a sheet page laid out by pageTexts that shows text. */
    static RecyclerEngine.RecyclerHolder row(Activity sheet, int page, String text) {
        // The page's RecyclerView is taken from the pager's adapter, and pageTexts must have laid
        // that page out first because the row search only sees attached children.
        return row((RecyclerView) ((TabPagerAdapter) ((ViewPager) sheet.findViewById(R.id.pager)).getAdapter()).getViewAt(page), sheet, text);
    }

    /** The dialog the screen shows under the tag of its class. */
    static Dialog dialog(Activity activity, String tag) {
        // Dialogs are found through their fragment tag; when no fragment has the tag,
        // findFragmentByTag returns null and the call on it throws.
        return ((BaseDialog2) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Opens the rest dialog from the bottom bar. */
    static Dialog rest(Activity sheet) {
        // btmBar_5 opens the rest dialog, which is then read from the activity's dialogFragment
        // field, so sheet must be a RolePlayerActivity.
        sheet.findViewById(R.id.btmBar_5).performClick();
        StartApp.settle();
        return ((RolePlayerActivity) sheet).dialogFragment.getDialog();
    }

    private static void collect(View view, Activity activity, ArrayList<String> texts) {
        // One line is added for each TextView with non-empty text, named by the view's resource
        // entry name or "-" for a view with no id; a TextView with id txt2 showing "14 (+2)" gives
        // "txt2: 14 (+2)". Buttons and edit fields are TextViews too, so their texts are
        // collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add((view.getId() == View.NO_ID ? "-" : activity.getResources().getResourceEntryName(view.getId()))
                    + ": " + ((TextView) view).getText());
        // Child views are visited in their index order after their parent, which keeps a label
        // ahead of the value that follows it.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), activity, texts);
    }

    /** The text shown right after the row named name. */
    static String valueOf(ArrayList<String> texts, String name) {
        // The value is taken as the line right after "txt1: name". If the name is absent, indexOf
        // returns -1 and the first line of the page is returned.
        return texts.get(texts.indexOf("txt1: " + name) + 1);
    }

    @Test
    public void theLastCharacterOpensOnItsSheetWithComputedTotalsAndClasses() {
        // A level 3 Wizard of edition 0 with strength 14, dexterity 9 and 20 life.
        createCharacter("Wizard", 3, 0, "strength", "14", "dexterity", "9", "life", "20");

        // This second launch opens the sheet of the character createCharacter stored as the last
        // one used.
        Activity sheet = StartApp.launch();

        assertTrue(sheet instanceof SheetActivity);
        ArrayList<String> main = pageTexts(sheet, 0);
        // abilities with their modifiers, and the stats whose formulas read them
        assertEquals("txt2: 14 (+2)", valueOf(main, "Strength"));
        // The modifier is half the distance from 10, rounded down: 14 gives (14 - 10) / 2 = +2,
        // and 9 gives -1, as the shown texts have it.
        assertEquals("txt2: 9 (-1)", valueOf(main, "Dexterity"));
        // Initiative and Reflex both come out as dexterity's -1 here, and armor class is 10 plus
        // that -1, so 9.
        assertEquals("txt2: -1", valueOf(main, "Initiative"));
        assertEquals("txt2: -1", valueOf(main, "Reflex"));
        assertEquals("txt2: 9", valueOf(main, "Armor class"));
        // Hit points show current over maximum; with no damage stored, both equal the life value
        // of 20.
        assertEquals("txt2: 20/20", valueOf(main, "Hit points"));
        // The classes page lists each class with its level in parentheses.
        assertTrue(pageTexts(sheet, 1).contains("txt1: Wizard (3)"));
    }

    @Test
    public void theSkillsPageShowsEachSkillWithItsTotal() {
        createCharacter("Wizard", 3, 0, "strength", "14");

        ArrayList<String> skills = pageTexts(StartApp.launch(), 2);

        // Climb rests on strength: no ranks, +2 from 14
        assertEquals("skillClass: Climb", skills.get(0));
        // Climb is the first row of the skills page, so its name and total are the first two
        // collected lines.
        assertEquals("skillValoreTot: 2", skills.get(1));
    }

    /** The first skill row of a skills cursor, as "name total ranks" text. */
    private static String firstSkill(Cursor skills) {
        // The cursor is moved to its first row without a check, and the three columns are joined
        // by spaces, for example "Climb 10 4".
        skills.moveToFirst();
        return skills.getString(skills.getColumnIndex("nome")) + " " + skills.getString(skills.getColumnIndex("totalePrecalcolato"))
                + " " + skills.getString(skills.getColumnIndex("gradi"));
    }

    @Test
    public void skillTotalsAddRanksModifierAbilityAndTheClassSkillBonus() {
        // pgprefs_skillBonusSeDiClasse and pgprefs_skillCostMultiplier are stored on the sheet
        // like any stat; the bonus of 3 appears in the class skill total below and the multiplier
        // of 1 in the header row.
        int id = createCharacter("Wizard", 3, 0, "strength", "14", "pgprefs_skillBonusSeDiClasse", "3",
                "pgprefs_skillCostMultiplier", "1");
        // A bare Activity is enough as a Context here: no screen is shown, and CharacterSheet and
        // SkillCollection are driven directly.
        Activity host = Robolectric.buildActivity(Activity.class).get();
        CharacterDatabase db = CharacterDatabase.getInstance(host);
        // The sheet is loaded from the stored character so that SkillCollection can read strength
        // 14 from it.
        CharacterSheet sheet = new CharacterSheet(host, false).load(id, 0, false, true, true);
        Cursor climb = new SkillCollection(host, sheet).load(id, null).toCursor();
        // Position 0 of toCursor is the header row that totGradi is read from below, so position 1
        // is the first skill, Climb, whose AbilitaPg _id is kept for the updates.
        climb.moveToPosition(1);
        int climbPgId = climb.getInt(climb.getColumnIndex("_id"));

        // Here the third argument sets the modifier to 1, the fifth sets the ranks to 4 and the
        // sixth makes Climb a class skill. The later calls show that null leaves a field as it
        // was, since the ranks stay at 4.
        db.updateCharacterSkill(id, climbPgId, 1, null, 4, true, null, null);
        // A new SkillCollection is loaded after each update so that the totals come from the
        // stored rows, not from an earlier cursor.
        SkillCollection skills = new SkillCollection(host, sheet).load(id, null);
        // 4 ranks + 1 modifier + 2 from strength 14 + 3 for a class skill
        assertEquals("Climb 10 4", firstSkill(skills.toVisibleCursor()));
        // the header row tells the ranks spent and the cost of a skill outside the class
        Cursor all = skills.toCursor();
        all.moveToFirst();
        // The header counts the ranks spent, here only Climb's 4.
        assertEquals("4", all.getString(all.getColumnIndex("totGradi")));
        assertEquals("1", all.getString(all.getColumnIndex("moltiplicatoreGradiSeNDC")));

        // false in the sixth argument drops the class skill: 4 + 1 + 2 = 7, and the ranks stay at
        // 4.
        db.updateCharacterSkill(id, climbPgId, null, null, null, false, null, null);
        assertEquals("Climb 7 4", firstSkill(new SkillCollection(host, sheet).load(id, null).toVisibleCursor()));
        // false in the seventh argument hides the skill, and the visible cursor then has no rows,
        // so Climb was the only visible skill.
        db.updateCharacterSkill(id, climbPgId, null, null, null, null, false, null);
        assertEquals(0, new SkillCollection(host, sheet).load(id, null).toVisibleCursor().getCount());
    }

    @Test
    public void damageEnteredOnHitPointsShowsOnTheSheetAndAFullRestHealsIt() {
        int id = createCharacter("Wizard", 3, 0, "life", "20");
        Activity sheet = StartApp.launch();
        CharacterDatabase db = CharacterDatabase.getInstance(sheet);
        // Page 0 is laid out so that row() can find the Hit points row among the attached
        // children.
        pageTexts(sheet, 0);

        // Tapping the row opens the stat's value dialog under the tag "StatDialog".
        row(sheet, 0, "Hit points").itemView.performClick();
        Dialog stat = dialog(sheet, "StatDialog");
        // the damage taken is the chosen value: 9 taken off it
        ((TextView) stat.findViewById(R.id.valuePopupEdit)).setText("9");
        // sub subtracts the typed 9 from the dialog's value and done stores the result.
        stat.findViewById(R.id.sub).performClick();
        stat.findViewById(R.id.done).performClick();
        StartApp.settle();

        // current_life holds the damage as an offset from the maximum: -9 is stored and 20 - 9 =
        // 11 is shown.
        assertEquals("-9", db.queryStringArray(id, "current_life")[0]);
        assertEquals("txt2: 11/20", valueOf(pageTexts(sheet, 0), "Hit points"));

        // switchSheet and cbLife turn on the sheet part of the rest and its hit points.
        Dialog rest = rest(sheet);
        ((CompoundButton) rest.findViewById(R.id.switchSheet)).setChecked(true);
        ((CompoundButton) rest.findViewById(R.id.cbLife)).setChecked(true);
        // big_fab_lay1 performs the rest, which sets current_life back to 0, so the sheet shows
        // 20/20 again.
        rest.findViewById(R.id.big_fab_lay1).performClick();
        StartApp.settle();

        assertEquals("0", db.queryStringArray(id, "current_life")[0]);
        assertEquals("txt2: 20/20", valueOf(pageTexts(sheet, 0), "Hit points"));
    }

    @Test
    public void fifthEditionRestsHealWithTheHitDiceOrInFull() {
        // A level 3 Warlock of edition 1 with 20 life, hit dice "3d8" and constitution 14, whose
        // modifier is +2.
        int id = createCharacter("Warlock", 3, 1, "life", "20", "hit_dice", "3d8", "constitution", "14");
        Activity sheet = StartApp.launch();
        CharacterDatabase db = CharacterDatabase.getInstance(sheet);
        // current_life is set to -30 directly, which puts the Warlock 30 points below the maximum.
        db.updateTipoMagiaBooleans(id, "current_life", "-30", null, null, null, null, true);

        // Tab 1 of the rest dialog holds the hit dice options, and its fixed value field is filled
        // from constitution 14.
        Dialog rest = rest(sheet);
        ((TabLayout) rest.findViewById(R.id.tabs)).getTabAt(1).select();
        // the constitution modifier is added to the roll
        assertEquals("2", ((TextView) rest.findViewById(R.id.edtxtValFissoRiposo)).getText().toString());
        // the hit dice are rolled and added to the current hit points
        ((CompoundButton) rest.findViewById(R.id.switchHitDice)).setChecked(true);
        rest.findViewById(R.id.big_fab_lay1).performClick();
        StartApp.settle();

        // The roll is random, so only a range is checked: healing must raise the stored -30, and
        // the value never passes 0, the full maximum.
        int afterShortRest = Integer.parseInt(db.queryStringArray(id, "current_life")[0]);
        assertTrue(afterShortRest > -30 && afterShortRest <= 0);
        // The third element for hit_dice still reads "3d8" after the rest.
        assertEquals("3d8", db.queryStringArray(id, "hit_dice")[2]);

        // The dialog is opened again on tab 0, with both the sheet and the spellbook switched on.
        rest = rest(sheet);
        ((TabLayout) rest.findViewById(R.id.tabs)).getTabAt(0).select();
        ((CompoundButton) rest.findViewById(R.id.switchSheet)).setChecked(true);
        // the spells too: the rest completes and the dialog closes
        ((CompoundButton) rest.findViewById(R.id.switchSpellbook)).setChecked(true);
        rest.findViewById(R.id.big_fab_lay1).performClick();
        StartApp.settle();

        // The dialog is no longer showing, which means the rest went through, and current_life is
        // back to 0.
        assertFalse(rest.isShowing());
        assertEquals("0", db.queryStringArray(id, "current_life")[0]);
    }

    /** The skills page's edit views, switched on or off by the menu's edit, laid out in full. */
    static ArrayList<String> editSkills(Activity sheet) {
        // Page 2 is laid out first so that the menu acts while the skills page is current.
        pageTexts(sheet, 2);
        // clickMenuItem delivers the item to the activity as a tap would, and settle lets the page
        // rebuild before it is laid out again.
        Shadows.shadowOf(sheet).clickMenuItem(R.id.menu_edit);
        StartApp.settle();
        return pageTexts(sheet, 2);
    }

    @Test
    public void aSkillIsEditedAndANewOneAddedFromTheSkillsTab() {
        createCharacter("Wizard", 3, 0, "strength", "14", "dexterity", "16");
        Activity sheet = StartApp.launch();
        editSkills(sheet);

        // The row's btn_edit opens the skill editor under the tag "SkillEditorDialog".
        row(sheet, 2, "Climb").itemView.findViewById(R.id.btn_edit).performClick();
        Dialog skill = dialog(sheet, "SkillEditorDialog");
        // Climb rests on dexterity now
        ((AutoCompleteSpinner) skill.findViewById(R.id.spinnerStat)).selectItemId(2);
        // The effect of choosing stat id 2 shows below: Climb's total becomes 3, the modifier of
        // dexterity 16 with no ranks.
        skill.findViewById(R.id.btn_save_skill).performClick();
        StartApp.settle();

        // On the skills page menu_new opens an empty SkillEditorDialog for a new skill.
        Shadows.shadowOf(sheet).clickMenuItem(R.id.menu_new);
        skill = dialog(sheet, "SkillEditorDialog");
        ((TextView) skill.findViewById(R.id.txt1)).setText("Balance");
        ((AutoCompleteSpinner) skill.findViewById(R.id.spinnerStat)).selectItemId(1);
        // Stat id 1 gives Balance strength 14's +2, which is the total of 2 checked below.
        skill.findViewById(R.id.btn_save_skill).performClick();
        StartApp.settle();

        ArrayList<String> skills = editSkills(sheet);
        // Each skill's total line comes right after its name line, so it is read at the name's
        // index plus one.
        assertEquals("skillValoreTot: 3", skills.get(skills.indexOf("skillClass: Climb") + 1));
        assertEquals("skillValoreTot: 2", skills.get(skills.indexOf("skillClass: Balance") + 1));
    }

    @Test
    public void ranksClassSkillsAndVisibilitySetOnTheSkillsPageAreStoredAndItsTotalsFollow() {
        int id = createCharacter("Fighter", 4, 0, "strength", "16", "pgprefs_skillBonusSeDiClasse", "3");
        CharacterDatabase db = CharacterDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Two more skills are inserted and the character's skill rows are rebuilt, so the
        // character also has rows for Jump and Swim.
        db.insertAbility("Jump", "", 1, false, "", 0, 0);
        db.insertAbility("Swim", "", 1, false, "", 0, 0);
        CharacterDatabase.rebuildCharacterAbilities(db.getDatabase());
        Activity sheet = StartApp.launch();
        // the legend above the skills reads as sentences
        assertEquals("txt3: Ranks cost 2 points each outside class skills. Class skills get the class skill bonus.", editSkills(sheet).get(2));

        ((TextView) row(sheet, 2, "Climb").itemView.findViewById(R.id.skillValoreGradi)).setText("4");
        ((TextView) row(sheet, 2, "Jump").itemView.findViewById(R.id.skillValoreGradi)).setText("2");
        // Typed ranks are stored as the fields change, with no save step, and the class toggle and
        // the show button store their flags at once; the query right after the clicks reads all of
        // them back.
        row(sheet, 2, "Climb").itemView.findViewById(R.id.skillClass).performClick();
        // btn_show switches visibility, so Swim, which was shown, becomes hidden.
        row(sheet, 2, "Swim").itemView.findViewById(R.id.btn_show).performClick();
        // Each AbilitaPg row is joined to its Abilita name, ordered by name, and its ranks,
        // di_classe and visibile are concatenated: Climb gives "4TRUETRUE", Jump "2FALSETRUE" and
        // Swim "0FALSEFALSE", so the flags are stored as the text TRUE and FALSE.
        Cursor stored = db.getReadableDb().rawQuery("SELECT group_concat(gradi || di_classe || visibile) FROM (SELECT p.* FROM AbilitaPg p"
                + " JOIN Abilita a ON a._id = p.ab_pk WHERE p.p_pk = ? ORDER BY a.nome)", new String[]{"" + id});
        stored.moveToFirst();
        assertEquals("4TRUETRUE,2FALSETRUE,0FALSEFALSE", stored.getString(0));
        stored.close();

        ArrayList<String> skills = editSkills(sheet);
        // Climb: 4 ranks, +3 from strength 16 and 3 as a class skill; Jump: 2 ranks and +3; Swim hidden
        assertEquals("skillValoreTot: 10", skills.get(skills.indexOf("skillClass: Climb") + 1));
        assertEquals("skillValoreTot: 5", skills.get(skills.indexOf("skillClass: Jump") + 1));
        // A hidden skill leaves no text on the page at all, not even an empty row.
        assertFalse(skills.toString(), skills.toString().contains("Swim"));
    }

    @Test
    public void aSkillsValuesShowItsAbilityModifierClassBonusAndRanksAndAChangedModifierCounts() {
        int id = createCharacter("Fighter", 4, 0, "strength", "16", "pgprefs_skillBonusSeDiClasse", "3");
        CharacterDatabase db = CharacterDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The character's first AbilitaPg row is Climb, as the dialog below confirms by name.
        Cursor climb = db.getReadableDb().rawQuery("SELECT _id FROM AbilitaPg WHERE p_pk = ?", new String[]{"" + id});
        climb.moveToFirst();
        // 4 ranks in a class skill, as the skills page's edit views store them
        db.updateCharacterSkill(id, climb.getInt(0), null, null, 4, true, null, null);
        climb.close();
        Activity sheet = StartApp.launch();
        pageTexts(sheet, 2);

        // Tapping the row itself, not its edit button, opens the skill's values in a StatDialog.
        row(sheet, 2, "Climb").itemView.performClick();
        Dialog values = dialog(sheet, "StatDialog");
        // the total, then strength 16, the class skill bonus, the ranks and the modifier, chosen
        assertEquals("[txt1: Climb, txt2: 10, radioButton: Strength, text: 3, radioButton: Class skill, text: 3, radioButton: Points,"
                + " text: 4, radioButton: Modifier, text: 0]", listTexts(values.getWindow().getDecorView(), sheet).subList(0, 10).toString());
        ((TextView) values.findViewById(R.id.valuePopupEdit)).setText("2");
        // add puts the typed 2 on the modifier, and txt2 shows the new total at once: 10 + 2 = 12.
        values.findViewById(R.id.add).performClick();
        assertEquals("12", ((TextView) values.findViewById(R.id.txt2)).getText().toString());
        values.findViewById(R.id.done).performClick();
        StartApp.settle();

        // The modifier reaches mod_temp once done is pressed; intOf is SpellJobsTest's query
        // helper.
        assertEquals(2, SpellJobsTest.intOf(sheet, "SELECT mod_temp FROM AbilitaPg WHERE p_pk = ?", "" + id));
        ArrayList<String> skills = pageTexts(sheet, 2);
        assertEquals("skillValoreTot: 12", skills.get(skills.indexOf("skillClass: Climb") + 1));
    }

    @Test
    public void aLongPressOnPlusThatTheScreenTakesOverStopsChangingTheValue() {
        // No class skill bonus is set here, since only the change to the total is checked.
        createCharacter("Fighter", 4, 0, "strength", "16");
        Activity sheet = StartApp.launch();
        pageTexts(sheet, 2);

        row(sheet, 2, "Climb").itemView.performClick();
        Dialog values = dialog(sheet, "StatDialog");
        ((TextView) values.findViewById(R.id.valuePopupEdit)).setText("1");
        TextView total = values.findViewById(R.id.txt2);
        String before = total.getText().toString();
        // held down until the change repeats, then the gesture is taken from the button
        View add = values.findViewById(R.id.add);
        // The down event is stamped with the current uptime so that the view sees a fresh press.
        long down = SystemClock.uptimeMillis();
        // The touch lands in the middle of the button.
        add.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, add.getWidth() / 2f, add.getHeight() / 2f, 0));
        // performLongClick starts the repeating change without waiting for the long-press timeout,
        // and returns true only when a long-click listener handled it.
        assertTrue(add.performLongClick());
        try {
            // One real second passes, and the main looper then runs so the changes posted during
            // the hold take effect.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper();
        // ACTION_CANCEL is what a view receives when a parent takes over the gesture, and the
        // repeat has to stop on it as it would on a release.
        add.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, add.getWidth() / 2f, add.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        // The dialog's texts are captured right after the cancel; if the repeat were still
        // running, settling would change them.
        ArrayList<String> shown = listTexts(values.getWindow().getDecorView(), sheet);

        // the change stops with the gesture, and the total counts it
        StartApp.settle();
        assertEquals(shown, listTexts(values.getWindow().getDecorView(), sheet));
        // At least one change was applied during the hold.
        assertNotEquals(before, total.getText().toString());
    }

    @Test
    public void featsAreChosenCreatedAndEditedFromTheFeatsPage() {
        createCharacter("Wizard", 3, 0);
        Activity sheet = StartApp.launch();
        // Page 3 is the feats page.
        pageTexts(sheet, 3);

        // On the feats page menu_new opens the chooser, FeatsChooseDialog.
        Shadows.shadowOf(sheet).clickMenuItem(R.id.menu_new);
        Dialog chooser = dialog(sheet, "FeatsChooseDialog");
        RecyclerView feats = chooser.findViewById(R.id.popup_lista);
        // The chooser's list is laid out in full before row() searches it.
        listTexts(feats, sheet);
        row(feats, sheet, "Toughness").itemView.performClick();
        // btn_get in the feat's view dialog gives Toughness to the character.
        dialog(sheet, "FeatViewDialog").findViewById(R.id.btn_get).performClick();
        StartApp.settle();

        // img_create in the chooser opens the editor for a new feat.
        chooser.findViewById(R.id.img_create).performClick();
        Dialog editor = dialog(sheet, "FeatEditorDialog");
        ((TextView) editor.findViewById(R.id.popup_header).findViewById(R.id.txt1)).setText("Quick Study");
        ((CompoundButton) editor.findViewById(R.id.cb_add_to_sheet)).setChecked(true);
        // With cb_add_to_sheet checked, saving also gives the feat to the character and opens its
        // view dialog, which is read next.
        editor.findViewById(R.id.btn_save_feat).performClick();
        StartApp.settle();

        // saved and added, the new feat opens: its feat is edited from there
        Dialog feat = dialog(sheet, "FeatViewDialog");
        // imgEdit and then btn_edit_feat lead from the feat's view to the editor of the feat
        // itself.
        feat.findViewById(R.id.imgEdit).performClick();
        feat.findViewById(R.id.btn_edit_feat).performClick();
        editor = dialog(sheet, "FeatEditorDialog");
        ((TextView) editor.findViewById(R.id.popup_header).findViewById(R.id.txt1)).setText("Quicker Study");
        editor.findViewById(R.id.btn_save_feat).performClick();
        StartApp.settle();

        // Both feats are on the page, the second one under the name from the last save.
        ArrayList<String> page = pageTexts(sheet, 3);
        assertTrue(page.toString(), page.contains("txt1: Toughness"));
        assertTrue(page.toString(), page.contains("txt1: Quicker Study"));
    }

    @Test
    public void aFeatNameWithAnApostropheAlreadyTakenIsRefused() {
        createCharacter("Wizard", 3, 0);
        Activity sheet = StartApp.launch();
        pageTexts(sheet, 3);
        Shadows.shadowOf(sheet).clickMenuItem(R.id.menu_new);
        Dialog chooser = dialog(sheet, "FeatsChooseDialog");

        // the same name saved twice: the second editor warns and keeps it open
        for (int i = 0; i < 2; i++) {
            // Each round opens a new editor from the same chooser and types the same name,
            // apostrophe included.
            chooser.findViewById(R.id.img_create).performClick();
            Dialog editor = dialog(sheet, "FeatEditorDialog");
            ((TextView) editor.findViewById(R.id.popup_header).findViewById(R.id.txt1)).setText("Mage's Focus");
            editor.findViewById(R.id.btn_save_feat).performClick();
            StartApp.settle();
        }

        // Talenti has one row with the name, and the editor from the second round is still
        // showing.
        assertEquals(1, SpellJobsTest.intOf(sheet, "SELECT COUNT(*) FROM Talenti WHERE nome = ?", "Mage's Focus"));
        assertTrue(dialog(sheet, "FeatEditorDialog").isShowing());
    }

    @Test
    public void aSkillNameWithAnApostropheAlreadyTakenIsRefused() {
        createCharacter("Wizard", 3, 0);
        Activity sheet = StartApp.launch();
        editSkills(sheet);

        // the same name saved twice: the second editor warns and keeps it open
        for (int i = 0; i < 2; i++) {
            // Each round opens a new skill editor from the menu and gives the skill stat id 4.
            Shadows.shadowOf(sheet).clickMenuItem(R.id.menu_new);
            Dialog editor = dialog(sheet, "SkillEditorDialog");
            ((TextView) editor.findViewById(R.id.txt1)).setText("Thieves' Cant");
            ((AutoCompleteSpinner) editor.findViewById(R.id.spinnerStat)).selectItemId(4);
            editor.findViewById(R.id.btn_save_skill).performClick();
            StartApp.settle();
        }

        // Abilita has one row with the name, and the second editor is still showing.
        assertEquals(1, SpellJobsTest.intOf(sheet, "SELECT COUNT(*) FROM Abilita WHERE nome = ?", "Thieves' Cant"));
        assertTrue(dialog(sheet, "SkillEditorDialog").isShowing());
    }

    @Test
    public void aFeatsChargesAreUsedOneAtATimeOrAsTheActivationChooses() {
        int id = createCharacter("Wizard", 3, 0);
        CharacterDatabase db = CharacterDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The id of the bundled Toughness feat, which the character is then given directly.
        Cursor toughness = db.getReadableDb().rawQuery("SELECT _id FROM Talenti WHERE nome = 'Toughness'", null);
        toughness.moveToFirst();
        // a feat of the character with 3 charges a day (the first commit has no editor for them)
        int instance = db.insertTalentoPg(id, toughness.getInt(0), -1, 3, 3, 0, 0, "", 6, false);
        toughness.close();
        Activity sheet = StartApp.launch();
        pageTexts(sheet, 3);

        row(sheet, 3, "Toughness").itemView.performClick();
        Dialog feat = dialog(sheet, "FeatViewDialog");
        // The first button of the feat's dialog uses one charge, so 3 become 2, shown on the page
        // as "x 2".
        feat.findViewById(R.id.pulsantiera_btn1_lay).performClick();
        StartApp.settle();
        assertTrue(pageTexts(sheet, 3).contains("txt4: x 2"));

        // The second button opens AdvancedActivationDialog, whose seek bar chooses how many
        // charges the activation uses.
        feat.findViewById(R.id.pulsantiera_btn2_lay).performClick();
        Dialog activation = dialog(sheet, "AdvancedActivationDialog");
        ((SeekBar) activation.findViewById(R.id.seekbarCharges)).setProgress(1);
        // With the seek bar at progress 1, confirming uses both remaining charges: cariche_res
        // goes from 2 to 0.
        activation.findViewById(R.id.btn_ok).performClick();
        StartApp.settle();

        // The stored feat is read back by the instance id that insertTalentoPg returned.
        Cursor charges = db.getCharacterFeat(instance);
        charges.moveToFirst();
        assertEquals(0, charges.getInt(charges.getColumnIndex("cariche_res")));
        charges.close();
    }
}
