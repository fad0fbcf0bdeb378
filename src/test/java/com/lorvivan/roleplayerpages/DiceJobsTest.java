/*
 * Exercises the dice screen and the formula types behind it under Robolectric. Screen tests open
 * the roller with an intent that carries a set id and formula text, click its save, delete and
 * throw controls, and read the outcome back from the Dadi table or from the activity's result code
 * and intent. The other tests call the rolling and parsing entry points directly. Random rolls are
 * repeated and checked against the range the formula allows, not against exact values. Each test
 * depends on the @Before step so that it reads only its own data.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** Jobs 24-26: the dice roller with saved sets, the quick formula builder, rolling and showing. */
@RunWith(RobolectricTestRunner.class)
public class DiceJobsTest {

    /** Each test starts on its own files, so the shared database helper is opened again. */
    @Before
    public void freshDatabase() throws Exception {
        StartApp.forgetInstances(CharacterDatabase.class);
    }

    /**
     * Returns the Formula and Standalone columns of the saved set with the given name, or null
     * when no row has that name. The name is bound as a query argument, so names with quotes need
     * no escaping. Only the first matching row is read, and the cursor is closed before returning.
     */
    private static String[] savedSet(Activity activity, String name) {
        Cursor cursor = CharacterDatabase.getInstance(activity).getReadableDb()
                .rawQuery("SELECT Formula, Standalone FROM Dadi WHERE Nome = ?", new String[]{name});
        // A failed moveToFirst means no row has that name, so the method returns null instead of
        // an array, which lets the tests prove a rename or delete with assertNull.
        String[] row = cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        cursor.close();
        return row;
    }

    @Test
    public void diceRollerSavesUpdatesDeletesASetAndThrowsItsFormula() {
        Activity start = StartApp.launch();
        SpellJobsTest.createWizard(start, 1);
        // The screen opens with set id -1 and a formula text, and the first save below stores that
        // formula as a new set under the typed name.
        Intent intent = new Intent(start, DiceActivity.class).putExtra("req_set", -1).putExtra("req_form", "2d6|[-]1");
        DiceActivity dice = Robolectric.buildActivity(DiceActivity.class, intent).setup().get();
        StartApp.settle();

        dice.findViewById(R.id.imgSave).performClick();
        ((EditText) dice.findViewById(R.id.edtxt1)).setText("Sword");
        dice.findViewById(R.id.btn_save).performClick();
        StartApp.settle();
        assertEquals("2d6|[-]1", savedSet(dice, "Sword")[0]);
        // The flag is upper-cased before comparing, so the check passes whatever case the stored
        // text uses.
        assertEquals("TRUE", savedSet(dice, "Sword")[1].toUpperCase());

        // saved again as the existing set under a new name
        dice.findViewById(R.id.imgSave).performClick();
        // rb2 switches the dialog to its second option, whose name field is edtxt2. The old name
        // vanishing while the new name holds the same formula shows the row was renamed rather
        // than a second row added.
        dice.findViewById(R.id.rb2).performClick();
        ((EditText) dice.findViewById(R.id.edtxt2)).setText("Long sword");
        dice.findViewById(R.id.btn_save).performClick();
        StartApp.settle();
        assertNull(savedSet(dice, "Sword"));
        assertEquals("2d6|[-]1", savedSet(dice, "Long sword")[0]);

        dice.findViewById(R.id.btn_throw).performClick();
        // Throwing finishes with result code 2 and hands back both the formula text and the name
        // of the set it came from.
        assertEquals(2, Shadows.shadowOf(dice).getResultCode());
        assertEquals("2d6|[-]1", Shadows.shadowOf(dice).getResultIntent().getStringExtra("res_form"));
        assertEquals("Long sword", Shadows.shadowOf(dice).getResultIntent().getStringExtra("res_set"));

        dice.findViewById(R.id.btn_delete).performClick();
        // Delete asks for confirmation first, so both clicks are needed before the row is gone.
        dice.findViewById(R.id.btn_delete_ok).performClick();
        StartApp.settle();
        assertNull(savedSet(dice, "Long sword"));

    }

    @Test
    public void aTappedLevelOfTheFormulaOpensItsEditorAndTakesAMaximum() {
        Activity start = StartApp.launch();
        SpellJobsTest.createWizard(start, 1);
        Intent intent = new Intent(start, DiceActivity.class).putExtra("req_set", -1).putExtra("req_form", "1d20|[LT]");
        DiceActivity dice = Robolectric.buildActivity(DiceActivity.class, intent).setup().get();
        StartApp.settle();
        View editor = dice.findViewById(R.id.calcolatrice_overlay);
        // The formula editor overlay stays hidden until a row of the formula list is tapped.
        assertEquals(View.GONE, editor.getVisibility());

        // the second row after the list header is the character level
        ((RecyclerView) dice.findViewById(R.id.recycler1))
                .findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(View.VISIBLE, editor.getVisibility());
        // For the level row, the editor shows its cap and floor fields, and a cap of 10 typed
        // there comes back in the thrown formula as [<=]10.
        assertEquals(View.VISIBLE, dice.findViewById(R.id.overlay_cap_floor).getVisibility());
        ((EditText) dice.findViewById(R.id.overlay_cap)).setText("10");
        dice.findViewById(R.id.overlay_ok).performClick();
        assertEquals(View.GONE, editor.getVisibility());

        dice.findViewById(R.id.btn_throw).performClick();
        assertTrue(Shadows.shadowOf(dice).getResultIntent().getStringExtra("res_form").contains("[<=]10"));
    }

    @Test
    public void quickBuilderHandsTheFormulaBack() {
        Activity start = StartApp.launch();
        SpellJobsTest.createWizard(start, 1);
        // Built without an intent, this activity only serves as a host for the builder's dialog
        // fragment.
        DiceActivity host = Robolectric.buildActivity(DiceActivity.class).setup().get();
        StartApp.settle();
        final DiceFormula[] received = new DiceFormula[1];
        DiceRollFactory factory = new DiceRollFactory(host, new ValueCallback() {
            @Override
            public void onValueSet(int position, Integer value, DiceFormula term) {
                // The callback keeps only the term reported at position 13, which is where the
                // builder hands back the finished formula. Calls for other positions are ignored.
                if (position == 13) received[0] = term;
            }
        }, 0);
        factory.showDiceFragment(host.getSupportFragmentManager(), new DiceFormula("3d8|[(]|[x]2"), 0, false, false, true);
        StartApp.settle();

        // The builder shows its own dialog, so the latest dialog is the builder and its save
        // button returns the formula.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_save).performClick();
        StartApp.settle();
        // the open parenthesis is closed on the way out
        assertEquals("3d8|[(]|[x]2|[)]", received[0].toFormulaString());
    }

    @Test
    public void rollShowsTheTotalWithinTheFormulaBounds() {
        Activity start = StartApp.launch();
        int id = SpellJobsTest.createWizard(start, 1);
        // Thirty rolls keep the range check meaningful. 3d6 gives 3 to 18, and minus 2 gives 1 to
        // 16, which are the bounds asserted.
        for (int i = 0; i < 30; i++) {
            DiceResult result = DiceRollFactory.rollWithDefaults(start, id, new String[]{"3d6|[-]2"}, "Attack", null);
            assertTrue(result.getValue() >= 1 && result.getValue() <= 16);
            // The result dialog's txt2 must show exactly the total that was returned.
            TextView total = ShadowDialog.getLatestDialog().findViewById(R.id.txt2);
            assertEquals("" + result.getValue(), total.getText().toString());
        }
        // several formulas: one line each, the sum is returned
        DiceResult both = DiceRollFactory.rollWithDefaults(start, id, new String[]{"4", "5"}, null, null);
        assertEquals(9, both.getValue());
        assertEquals("4\n5", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt2)).getText().toString());
        // a division by zero gives 0 and says why
        assertEquals(0, DiceRollFactory.rollWithDefaults(start, id, new String[]{"4|[:]0"}, null, null).getValue());
        assertEquals(start.getString(R.string.dice_hint_divided_zero),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt4)).getText().toString());
        // An empty formula array produces no result at all, not a zero result.
        assertNull(DiceRollFactory.rollWithDefaults(start, id, new String[0], null, null));
    }

    @Test
    public void aSavedSetThrownFromTheSheetShowsItsTotal() {
        // The character must exist before launch so that the app opens on its sheet.
        SheetJobsTest.createCharacter("Wizard", 1, 0);
        Activity sheet = StartApp.launch();
        // equal dice multiplied in a row: 2 times 1 times 1
        CharacterDatabase.insertDice(CharacterDatabase.getInstance(sheet).getDatabase(), "Twice", "2d1|[x]1d1|[x]1d1", true);
        // The sheet's fab starts the roller for a result. That intent is captured so the roller
        // can be built from it.
        sheet.findViewById(R.id.fab).performClick();
        Intent intent = Shadows.shadowOf(sheet).getNextStartedActivityForResult().intent;
        ActivityController<DiceActivity> controller = Robolectric.buildActivity(DiceActivity.class, intent).setup();
        DiceActivity dice = controller.get();
        StartApp.settle();
        // imgList opens the saved sets in recycler2, and the row at position 0 is tapped to load
        // its formula.
        dice.findViewById(R.id.imgList).performClick();
        StartApp.settle();
        ((RecyclerView) dice.findViewById(R.id.recycler2)).findViewHolderForAdapterPosition(0).itemView.performClick();
        dice.findViewById(R.id.btn_throw).performClick();
        // The roller is torn down before its result reaches the sheet, as happens when it returns
        // to the caller.
        controller.pause().stop().destroy();

        // Passing the roller's code and intent to the sheet makes the sheet roll the set and show
        // its total, 2 for 2d1 times 1d1 times 1d1.
        Shadows.shadowOf(sheet).receiveResult(intent, Shadows.shadowOf(dice).getResultCode(), Shadows.shadowOf(dice).getResultIntent());
        StartApp.settle();
        assertEquals("2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt2)).getText().toString());
    }

    @Test
    public void criticalOnlySettingShowsTheDieOfACritical() {
        Activity start = StartApp.launch();
        int id = SpellJobsTest.createWizard(start, 1);
        boolean crit = false;
        // on by default: a natural 1 or 20 stands alone
        for (int i = 0; i < 200; i++) {
            // 1d20 plus 100: a die of 2 to 19 gives 102 to 119. A natural 1 or 20 comes back as
            // the bare die and is marked visible.
            DiceResult result = DiceRollFactory.rollWithDefaults(start, id, new String[]{"1d20|100"}, null, null);
            int v = result.getValue();
            if (v == 1 || v == 20) {
                crit = true;
                assertTrue(result.isVisible());
            } else {
                assertTrue("" + v, v >= 102 && v <= 119);
            }
        }
        // With 200 rolls, the chance of never seeing a 1 or 20 is 0.9 to the power 200, about
        // 7e-10, so this check is effectively certain.
        assertTrue(crit);
        // commit writes the preference at once, so the setting read on the next line and the rolls
        // after it already see it off.
        start.getSharedPreferences("MieImpostazioni", 0).edit().putBoolean("mostra_solo_dado_se_critico", false).commit();
        assertFalse(new CriticalOnlyDiceSetting().getBooleanValue(start));
        for (int i = 0; i < 100; i++) {
            int v = DiceRollFactory.rollWithDefaults(start, id, new String[]{"1d20|100"}, null, null).getValue();
            // With the setting off, every roll is the die plus 100, so 1 and 20 become 101 and
            // 120.
            assertTrue("" + v, v >= 101 && v <= 120);
        }
    }

    @Test
    public void formulaTextParsesIntoSlicesAndBack() throws Exception {
        // Pieces are split on the pipe. The first piece shows that one slice carries its sign,
        // dice count, faces, floor and cap all together.
        DiceFormula formula = new DiceFormula("[-]2d6[>=]2[<=]5|[x]3|[ST]strength|[LT]|[(]|[:]4|[)]");
        assertEquals(7, formula.sliceCount());
        DiceSlice dice = formula.getSlice(0);
        assertEquals(0, dice.getType());
        // A leading [-] is read as operator 1, and [x] on the next slice as operator 2.
        assertEquals(1, dice.getOperator());
        assertEquals(2, dice.getCount());
        assertEquals(6, dice.getValue());
        assertEquals(Integer.valueOf(2), dice.getFloor());
        assertEquals(Integer.valueOf(5), dice.getCap());
        assertEquals(2, formula.getSlice(1).getOperator());
        assertEquals(3, formula.getSlice(1).getValue());
        assertEquals("strength", formula.getSlice(2).getStatKey());
        // [LT] parses into a slice of type 3, which carries no count or faces.
        assertEquals(3, formula.getSlice(3).getType());
        assertTrue(formula.getSlice(4).isParenOpen());
        assertTrue(formula.getSlice(6).isParenClose());
        // Serializing gives back the exact input text, so parsing and writing round-trip.
        assertEquals("[-]2d6[>=]2[<=]5|[x]3|[ST]strength|[LT]|[(]|[:]4|[)]", formula.toFormulaString());
        // Conditional bounds are always written [if>=] before [if<=], whatever order they were
        // read in.
        assertEquals("[x]1d4[if>=]3[if<=]3", new DiceSlice("[x]1d4[if<=]3[if>=]3").serialize(false));

        // a piece that is not a slice is left out; blank text gives no slices
        assertEquals(2, new DiceFormula("1d6|oops|2").sliceCount());
        assertFalse(new DiceFormula("  ").hasSlices());
        assertEquals("a|b", DiceFormula.join("a", "b"));

        // open parentheses are closed, and equal dice merge
        DiceFormula open = new DiceFormula("[(]|[(]|1|[)]");
        // One close parenthesis is missing, so normalizing appends one more [)].
        open.normalizeDice();
        assertEquals("[(]|[(]|1|[)]|[)]", open.toFormulaString());
        DiceFormula merged = new DiceFormula("1d6");
        // Appending 2d6 to 1d6 adds to the existing die group instead of adding a slice, giving
        // 3d6.
        merged.appendSlice(new DiceSlice(0, 2, 6));
        assertEquals("3d6", merged.toFormulaString());
    }

    @Test
    public void formulaEvaluatesWithOperatorsParenthesesAndRounding() {
        Activity start = StartApp.launch();
        // A piece without an operator is added, and multiplication binds first: 2 times 3 plus 4
        // is 10.
        assertEquals(10, new DiceFormula("2|[x]3|4").rollSimple(start, false, 0, null));
        // Parentheses group first: (2 plus 3) times 2 is 10.
        assertEquals(10, new DiceFormula("[(]|2|3|[)]|[x]2").rollSimple(start, false, 0, null));
        // 10 minus 3 times 3 is 1, so [x] binds tighter than [-].
        assertEquals(1, new DiceFormula("10|[-]3|[x]3").rollSimple(start, false, 0, null));
        // half up: 3.5 gives 4 and -3.5 gives -3
        assertEquals(4, new DiceFormula("7|[:]2").rollSimple(start, false, 0, null));
        assertEquals(-3, new DiceFormula("[-]7|[:]2").rollSimple(start, false, 0, null));
        // a die group times a number rolls that many dice: 2d1 times 3 is six ones
        DiceResult six = new DiceFormula("2d1|[x]3").roll(start, false, null, null, 0, null);
        assertEquals(6, six.getValue());
        assertTrue(six.getText().contains("1,1,1,1,1,1"));
        // Dividing a die group by zero gives 0, as with plain numbers.
        assertEquals(0, new DiceFormula("2d1|[:]0").rollSimple(start, false, 0, null));
        // evaluateSafely returns its fallback, here 6.0, for an expression that cannot be parsed,
        // such as "2+".
        assertEquals(6, MathUtil.evaluateSafely("2+", 6.0), 0.0);
        // Powers group from the right: 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
        assertEquals(512, MathUtil.evaluate("2^3^2"), 0.0);
        // Power binds tighter than unary minus: -(2^2) = -4.
        assertEquals(-4, MathUtil.evaluate("-2^2"), 0.0);
    }

    @Test
    public void sliceRollsStayWithinFacesAndBounds() throws Exception {
        Activity start = StartApp.launch();
        for (int i = 0; i < 100; i++) {
            // Each die has its own value in the result, so 4d6 gives exactly four values, each
            // from 1 to 6.
            int[] rolls = new DiceSlice("4d6").roll(start, null, null).getValues();
            assertEquals(4, rolls.length);
            for (int roll : rolls) assertTrue(roll >= 1 && roll <= 6);
            // [>=]5[<=]15 clamps every d20 into 5 to 15.
            for (int roll : new DiceSlice("3d20[>=]5[<=]15").roll(start, null, null).getValues())
                assertTrue(roll >= 5 && roll <= 15);
            // An [if>=] bound turns each die into a success flag: 1 when the die meets 11, else 0.
            for (int roll : new DiceSlice("3d20[if>=]11").roll(start, null, null).getValues())
                assertTrue(roll == 0 || roll == 1);
        }
        // the cap is applied before the floor, so a floor above the cap wins
        assertEquals(5, new DiceSlice("1d6[>=]5[<=]3").roll(start, null, null).getValues()[0]);
        // no dice still gives one value; the roll is kept until cleared
        assertEquals(0, new DiceSlice("0d6").roll(start, null, null).getValues()[0]);
        DiceSlice once = new DiceSlice("1d1000");
        // The second roll returns the very same result object, proved by reference equality on a
        // d1000 where a fresh roll would rarely match.
        assertTrue(once.roll(start, null, null) == once.roll(start, null, null));
        // a d20 marks its first natural 1 or 20, other dice never do
        for (int i = 0; i < 100; i++) {
            RollResult d20 = new DiceSlice("2d20").roll(start, null, null);
            int[] v = d20.getValues();
            // A critical is any die showing 1 or 20. The selection flag must be set in exactly
            // those rolls, and its selected value must be one of those faces.
            boolean crit = v[0] == 1 || v[0] == 20 || v[1] == 1 || v[1] == 20;
            assertEquals(crit, d20.hasSelectionFlag());
            if (crit) assertTrue(d20.getSelectedValue() == 1 || d20.getSelectedValue() == 20);
            // Only d20s are marked, so 2d6 never sets the flag.
            assertFalse(new DiceSlice("2d6").roll(start, null, null).hasSelectionFlag());
        }
        // halving: 5 dice become 2, one die stays one, -7 becomes -3
        DiceSlice five = new DiceSlice("5d6");
        five.halve();
        // The count is halved rounding down, 5 to 2, but a single die is never halved to zero.
        assertEquals(2, five.getCount());
        DiceSlice one = new DiceSlice("1d6");
        one.halve();
        assertEquals(1, one.getCount());
        DiceSlice minus = new DiceSlice(1, 0, -7);
        minus.halve();
        // The value is halved with the same half-up rounding as division: -3.5 gives -3.
        assertEquals(-3, minus.getValue());
        // describe must produce some text for a plain die group; its content is not checked.
        assertNotNull(new DiceSlice("2d6").describe(start, true, false, false));
    }
}
