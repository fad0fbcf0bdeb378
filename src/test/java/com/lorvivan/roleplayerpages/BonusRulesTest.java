package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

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

    @After
    public void unpaid() {
        BillingClient.clearTestPurchases();
    }

    private int barbarian;

    /** A Barbarian 3 with strength 14, the full version bought, and the item editor's tips seen. */
    private Activity barbarianSheet() {
        barbarian = SheetJobsTest.createCharacter("Barbarian", 3, 0, "strength", "14");
        BillingClient.addTestPurchase("role_player_pages_full");
        Activity sheet = StartApp.launch();
        InventoryJobsTest.itemEditorTipsSeen(sheet);
        return sheet;
    }

    /** The activity the given one started last, built and settled. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return InventoryJobsTest.open(type, intent);
    }

    /** Runs what a click posted and the short loads it starts (StartApp.settle is for whole screens). */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Taps the row of a list that shows the given text. */
    private static void tapRow(View list, String text) {
        row(list, text).performClick();
        idle();
    }

    /** The row of a list that shows the given text, the list scrolled to each row in turn. */
    private static View row(View list, String text) {
        RecyclerView recycler = (RecyclerView) list;
        for (int position = 0; position < recycler.getAdapter().getItemCount(); position++) {
            // a horizontal list (the choices of a bonus) shows one row at a time
            recycler.scrollToPosition(position);
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            recycler.layout(0, 0, 1000, recycler.getMeasuredHeight());
            for (int i = 0; i < recycler.getChildCount(); i++)
                if (shows(recycler.getChildAt(i), text)) return recycler.getChildViewHolder(recycler.getChildAt(i)).itemView;
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** From an editor's bonus list: add, a value of the given group (sheet value, skill) and type, then its editor. */
    private static View newBonus(View editor, int group, int type) {
        editor.findViewById(R.id.btnBonusAdd).performClick();
        idle();
        tapRow(editor.findViewById(R.id.recycler_bonuses_selector), editor.getContext().getString(group));
        tapRow(editor.findViewById(R.id.recycler_bonuses_selector), editor.getContext().getString(type));
        return editor.findViewById(R.id.bonusConfigurator);
    }

    private static View newSheetBonus(Activity editor, int type) {
        return newBonus(editor.getWindow().getDecorView(), R.string.bonus_sheet, type);
    }

    /** Types a whole number as the bonus value on the formula picker's number keys. */
    private static void value(View configurator, String digit) {
        configurator.findViewById(R.id.diceSelector).performClick();
        idle();
        Dialog dice = ShadowDialog.getLatestDialog();
        TabLayout tabs = dice.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if ("123".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        idle();
        tapRow(dice.findViewById(R.id.recycler3), digit);
        dice.findViewById(R.id.btn_save).performClick();
        idle();
    }

    /** Names the item in the editor, gives it a type, keeps it for the characters and saves it. */
    private static void saveItem(CreateItemActivity editor, String name) {
        ((EditText) editor.findViewById(R.id.txtName)).setText(name);
        tapRow(editor.findViewById(R.id.recycler1), "Wearable");
        ((CheckBox) editor.findViewById(R.id.cbAutoCreate)).setChecked(true);
        Shadows.shadowOf(editor).clickMenuItem(R.id.menu_save);
        StartApp.settle();
    }

    /** A sheet modifier on strength (the first choice), always on, of the given value. */
    private static void strengthBonus(CreateItemActivity editor, String digit) {
        strengthBonus(editor.getWindow().getDecorView(), R.string.bonus_when_always, digit);
    }

    /** A sheet modifier on strength (the first choice), on when the given choice says, of the given value. */
    private static void strengthBonus(View editor, int when, String digit) {
        modifier(editor, R.string.bonus_sheet, R.string.bonus_sheet_modifier, when, digit);
    }

    /** A modifier of the given group and type on its first choice, on when the given choice says, of the given value. */
    private static void modifier(View editor, int group, int type, int when, String digit) {
        View configurator = newBonus(editor, group, type);
        tapRow(configurator.findViewById(R.id.recycler_effects_activation), editor.getContext().getString(when));
        value(configurator, digit);
        configurator.findViewById(R.id.btnBonusSave).performClick();
        idle();
    }

    /** The value a sheet page's row shows beside the named bonus in its dialog, opened by a tap. */
    private static String bonusIn(Activity sheet, int page, String row, String bonus) {
        SheetJobsTest.row(sheet, page, row).itemView.performClick();
        Dialog values = SheetJobsTest.dialog(sheet, "StatDialog");
        ArrayList<String> texts = SheetJobsTest.listTexts(values.getWindow().getDecorView(), sheet);
        values.dismiss();
        StartApp.settle();
        return texts.get(texts.indexOf("checkgroup_mother: " + bonus) + 1);
    }

    private static int count(Activity activity, String sql, String... args) {
        return SpellJobsTest.intOf(activity, sql, args);
    }

    @Test
    public void itemBonusesMadeInTheEditorRaiseTheSheet() {
        Activity sheet = barbarianSheet();
        sheet.findViewById(R.id.btmBar_3).performClick();
        InventoryActivity inventory = next(sheet, InventoryActivity.class);

        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_new);
        CreateItemActivity editor = next(inventory, CreateItemActivity.class);
        strengthBonus(editor, "2");
        saveItem(editor, "Belt of Might");

        // a modifier on Climb, the first skill
        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_new);
        editor = next(inventory, CreateItemActivity.class);
        modifier(editor.getWindow().getDecorView(), R.string.bonus_skill, R.string.bonus_skill_modifier, R.string.bonus_when_always, "2");
        saveItem(editor, "Climbing Claws");

        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_new);
        editor = next(inventory, CreateItemActivity.class);
        View configurator = newSheetBonus(editor, R.string.bonus_sheet_regen);
        configurator.findViewById(R.id.btnBonusSave).performClick();
        // refused without a value: the editor stays open
        assertEquals(View.VISIBLE, configurator.getVisibility());
        value(configurator, "2");
        configurator.findViewById(R.id.btnBonusSave).performClick();
        saveItem(editor, "Ring of Testing");

        assertEquals(1, count(sheet, "SELECT COUNT(*) FROM BonusMalus b JOIN Oggetti o ON o._id = b.og_pk"
                + " WHERE o.nome = ? AND b.tipo_bonus = 5", "Ring of Testing"));
        assertEquals(1, count(sheet, "SELECT COUNT(*) FROM Inventari i JOIN Oggetti o ON o._id = i.og_pk"
                + " WHERE o.nome = ? AND i.p_pk = ?", "Belt of Might", "" + barbarian));
        Activity after = StartApp.launch();
        assertEquals("txt2: 16 (+3)", SheetJobsTest.valueOf(SheetJobsTest.pageTexts(after, 0), "Strength"));
        assertEquals("text: +2", bonusIn(after, 0, "Strength", "Belt of Might"));
        // Climb rests on strength: 2 from 14 becomes 3, and the claws add 2
        assertEquals("skillValoreTot: 5", SheetJobsTest.pageTexts(after, 2).get(1));
        assertEquals("text: 2", bonusIn(after, 2, "Climb", "Climbing Claws"));
    }

    @Test
    public void anEditedBonusReplacesItsValueAndADeletedOneStopsCounting() {
        Activity sheet = barbarianSheet();
        sheet.findViewById(R.id.btmBar_3).performClick();
        InventoryActivity inventory = next(sheet, InventoryActivity.class);
        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_new);
        CreateItemActivity editor = next(inventory, CreateItemActivity.class);
        strengthBonus(editor, "2");
        strengthBonus(editor, "3");

        // a tap on the row edits the bonus: its value cleared and set to 4
        tapRow(editor.findViewById(R.id.lista_bonus), "Modifier [2] Strength");
        View configurator = editor.findViewById(R.id.bonusConfigurator);
        configurator.findViewById(R.id.imgCancel).performClick();
        value(configurator, "4");
        configurator.findViewById(R.id.btnBonusSave).performClick();
        idle();
        row(editor.findViewById(R.id.lista_bonus), "Modifier [3] Strength").findViewById(R.id.bonus_delete).performClick();
        idle();
        saveItem(editor, "Belt of Testing");

        assertEquals(1, count(sheet, "SELECT COUNT(*) FROM BonusMalus b JOIN Oggetti o ON o._id = b.og_pk WHERE o.nome = ?",
                "Belt of Testing"));
        // only the edited +4 counts: 14 + 4
        assertEquals("18 (+4)", shown(new CharacterSheet(sheet, false).load(barbarian, 0, false, true, true), "strength"));
    }

    @Test
    public void aBonusAddedFromTheInventorysItemDialogRaisesTheSheet() {
        Activity sheet = barbarianSheet();
        sheet.findViewById(R.id.btmBar_3).performClick();
        InventoryActivity inventory = next(sheet, InventoryActivity.class);
        tapRow(inventory.findViewById(R.id.recycler), "Gold");
        InventoryItemDialog dialog = (InventoryItemDialog) inventory.getSupportFragmentManager().findFragmentByTag("InventoryItemDialog");
        dialog.getDialog().findViewById(R.id.imgEdit).performClick();
        idle();
        CreateItemActivity editor = next(inventory, CreateItemActivity.class);
        strengthBonus(editor, "2");
        Shadows.shadowOf(editor).clickMenuItem(R.id.menu_save);
        StartApp.settle();

        assertEquals("txt2: 16 (+3)", SheetJobsTest.valueOf(SheetJobsTest.pageTexts(StartApp.launch(), 0), "Strength"));
    }

    /** The feat editor opened from the sheet's Feats page, the feat named and its effects shown. */
    private static Dialog newFeat(Activity sheet, String name) {
        SheetJobsTest.pageTexts(sheet, 3);
        Shadows.shadowOf(sheet).clickMenuItem(R.id.menu_new);
        SheetJobsTest.dialog(sheet, "FeatsChooseDialog").findViewById(R.id.img_create).performClick();
        idle();
        Dialog editor = SheetJobsTest.dialog(sheet, "FeatEditorDialog");
        ((TextView) editor.findViewById(R.id.popup_header).findViewById(R.id.txt1)).setText(name);
        editor.findViewById(R.id.lay_feat_effects).performClick();
        return editor;
    }

    @Test
    public void aFeatsBonusCountsOnceTheFeatIsAddedToTheSheet() {
        Activity sheet = barbarianSheet();
        Dialog editor = newFeat(sheet, "Might of Testing");
        strengthBonus(editor.getWindow().getDecorView(), R.string.bonus_when_always, "2");
        ((CheckBox) editor.findViewById(R.id.cb_add_to_sheet)).setChecked(true);
        editor.findViewById(R.id.btn_save_feat).performClick();
        StartApp.settle();

        assertEquals("txt2: 16 (+3)", SheetJobsTest.valueOf(SheetJobsTest.pageTexts(sheet, 0), "Strength"));
        assertEquals("text: +2", bonusIn(sheet, 0, "Strength", "Might of Testing"));
    }

    @Test
    public void aFeatsActivationChoosesWhichOfItsBonusesCount() {
        // a custom feat from the Feats page with two strength bonuses that count while active
        Activity sheet = barbarianSheet();
        Dialog editor = newFeat(sheet, "Rage of Testing");
        strengthBonus(editor.getWindow().getDecorView(), R.string.bonus_when_active, "2");
        strengthBonus(editor.getWindow().getDecorView(), R.string.bonus_when_active, "4");
        editor.findViewById(R.id.btn_save_feat).performClick();
        StartApp.settle();

        // its charges: the first commit gives a character's feat charges only through a "Bonus feat"
        // effect, here an item's
        featItem(sheet, "Rage of Testing", "Charm of Rage");

        // its charges open the advanced activation, where only the +4 is chosen
        Activity after = StartApp.launch();
        SheetJobsTest.pageTexts(after, 3);
        SheetJobsTest.row(after, 3, "Rage of Testing").itemView.performClick();
        SheetJobsTest.dialog(after, "FeatViewDialog").findViewById(R.id.pulsantiera_btn2_lay).performClick();
        idle();
        Dialog activation = SheetJobsTest.dialog(after, "AdvancedActivationDialog");
        ((CheckBox) activation.findViewById(R.id.cbEffectsAll)).setChecked(false);
        tapRow(activation.findViewById(R.id.container_bonus).findViewById(R.id.lista_bonus), "Modifier [4] Strength");
        activation.findViewById(R.id.btn_ok).performClick();
        StartApp.settle();

        // 14 + 4: the +2 left out does not count
        assertEquals("txt2: 18 (+4)", SheetJobsTest.valueOf(SheetJobsTest.pageTexts(after, 0), "Strength"));
    }

    /** An item made from the inventory whose "Bonus feat" effect grants the feat, 3 charges from any character level (no range: always). */
    private static void featItem(Activity sheet, String feat, String name) {
        sheet.findViewById(R.id.btmBar_3).performClick();
        InventoryActivity inventory = next(sheet, InventoryActivity.class);
        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_new);
        CreateItemActivity item = next(inventory, CreateItemActivity.class);
        item.findViewById(R.id.btnBonusAdd).performClick();
        idle();
        tapRow(item.findViewById(R.id.recycler_bonuses_selector), item.getString(R.string.bonus_feat));
        View configurator = item.findViewById(R.id.bonusConfigurator);
        ((AutoCompleteSpinner) configurator.findViewById(R.id.sp_bonus_what_key)).selectItemId(
                count(sheet, "SELECT _id FROM Talenti WHERE nome = ? AND edizione = 0", feat));
        tapRow(configurator.findViewById(R.id.recycler_effects_activation), item.getString(R.string.bonus_when_lvl_pg));
        View charges = configurator.findViewById(R.id.recycler_effects_params);
        tapRow(charges, item.getString(R.string.bonus_charges_tot));
        ((EditText) row(charges, item.getString(R.string.bonus_charges_tot)).findViewById(R.id.et1)).setText("3");
        configurator.findViewById(R.id.btnBonusSave).performClick();
        idle();
        saveItem(item, name);
    }

    @Test
    public void aRestWithTotalChargesRechargesAFeatAnItemGrants() {
        Activity sheet = barbarianSheet();
        featItem(sheet, "Toughness", "Torc of Grit");
        Activity after = StartApp.launch();
        SheetJobsTest.pageTexts(after, 3);
        SheetJobsTest.row(after, 3, "Toughness").itemView.performClick();
        Dialog feat = SheetJobsTest.dialog(after, "FeatViewDialog");
        feat.findViewById(R.id.pulsantiera_btn1_lay).performClick();
        StartApp.settle();
        assertEquals("2/3", ((TextView) feat.findViewById(R.id.txtCariche)).getText().toString());
        feat.dismiss();

        Dialog rest = SheetJobsTest.rest(after);
        ((CompoundButton) rest.findViewById(R.id.switchEffects)).setChecked(true);
        ((CompoundButton) rest.findViewById(R.id.cbFixed)).setChecked(true);
        rest.findViewById(R.id.big_fab_lay1).performClick();
        StartApp.settle();

        assertFalse(rest.isShowing());
        SheetJobsTest.pageTexts(after, 3);
        SheetJobsTest.row(after, 3, "Toughness").itemView.performClick();
        assertEquals("3/3", ((TextView) SheetJobsTest.dialog(after, "FeatViewDialog").findViewById(R.id.txtCariche)).getText().toString());
    }
}
