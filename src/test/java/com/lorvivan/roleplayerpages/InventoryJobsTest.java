/*
 * Tests the inventory on a tall screen, using characters and items written straight into the
 * database. Most tests add the test purchase and open the inventory from the sheet's bottom bar.
 * They then tap, long-press, drag or touch its rows and dialogs and read the results back from the
 * Inventari table, the list's adapter and the toolbar text. The helper-reset step before each test
 * and the purchase-clearing step after it keep tests from seeing one another's data or purchases.
 * Shared helpers pick rows and texts out of the views, read single numbers with SQL, and replay
 * the window drag events of a drop.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


/** A tall screen: the inventory's search card and drag-and-drop panel sit above the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class InventoryJobsTest {

    /** Each test starts on its own files, so the shared database helper is opened again. */
    @Before
    public void freshDatabase() throws Exception {
        StartApp.forgetInstances(CharacterDatabase.class);
    }

    @After
    public void unpaid() {
        // Test purchases are cleared after each test, so the next one starts without the full
        // version; the purchase-gate test relies on this.
        BillingClient.clearTestPurchases();
    }

    /** A character of the bundled contents, made the current one. */
    static int newCharacter(Activity activity) {
        CharacterDatabase db = CharacterDatabase.getInstance(activity);
        // The character gets one level of the first class row of edition 0.
        int id = db.createCharacter(0, "Tester", new CharacterSheet(activity, false), "Tester", "M");
        db.addCharacterLevel(id, intOf(db, "SELECT _id FROM TipiPg WHERE edizione = 0 LIMIT 1"), 1, -1);
        // commit writes synchronously, so an activity opened right after already reads this id.
        activity.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit().putInt("UltimoPgUtilizzato", id).commit();
        return id;
    }

    /** Leaves the character without the items every new character gets. */
    private static void emptyInventory(CharacterDatabase db, int pg) {
        // Every Inventari row of this character is deleted, whatever its place or slot.
        db.getDatabase().delete("Inventari", "p_pk = ?", new String[]{"" + pg});
    }

    /**
     * Returns column 0 of the first row. The query must return at least one row, since the result
     * of moveToFirst is not checked.
     */
    static int intOf(CharacterDatabase db, String sql) {
        Cursor c = db.getReadableDb().rawQuery(sql, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume before the test touches its
        // views.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        StartApp.settle();
        return activity;
    }

    /** Marks the item editor's tips seen, as a user who dismissed them (their cards bounce for ever). */
    static void itemEditorTipsSeen(Context context) {
        SharedPreferences.Editor tips = context.getSharedPreferences("Tips_instructions", Context.MODE_PRIVATE).edit();
        // Keys 0 to 9 are marked seen, so no tip card is left showing.
        for (int i = 0; i < 10; i++) tips.putBoolean("ISTR_CreateItemActivity_" + i, true);
        tips.commit();
    }

    /**
     * A new character holding 2 Copper, 3 Gold and 5 Silver (9 g each) in the backpack, listed in
     * that order, its inventory reached from the sheet's bottom bar with the full version bought.
     */
    private static InventoryActivity inventoryWithCoins() {
        int pg = SheetJobsTest.createCharacter("Wizard", 1, 0);
        CharacterDatabase db = CharacterDatabase.getInstance(RuntimeEnvironment.getApplication());
        emptyInventory(db, pg);
        // Each coin goes to place 1, which the doc comment calls the backpack. Inserted in this
        // order, the coins appear as rows 0, 1 and 2.
        db.addInventoryItem(intOf(db, "SELECT _id FROM Oggetti WHERE nome = 'Copper' AND edizione = 0"), pg, 0, 1, 2, true, null);
        db.addInventoryItem(intOf(db, "SELECT _id FROM Oggetti WHERE nome = 'Gold' AND edizione = 0"), pg, 0, 1, 3, true, null);
        db.addInventoryItem(intOf(db, "SELECT _id FROM Oggetti WHERE nome = 'Silver' AND edizione = 0"), pg, 0, 1, 5, true, null);
        return inventory();
    }

    /** The current character's inventory, reached from the sheet's bottom bar with the full version bought. */
    private static InventoryActivity inventory() {
        return inventoryScreen().get();
    }

    private static ActivityController<InventoryActivity> inventoryScreen() {
        // The purchase is added before the sheet launches; without it the bottom bar shows the
        // purchase offer instead of opening the inventory.
        BillingClient.addTestPurchase("role_player_pages_full");
        Activity sheet = StartApp.launch();
        // btmBar_3 starts the inventory. Its intent is taken from the sheet to build that
        // activity.
        sheet.findViewById(R.id.btmBar_3).performClick();
        ActivityController<InventoryActivity> screen = Robolectric.buildActivity(InventoryActivity.class,
                Shadows.shadowOf(sheet).getNextStartedActivity()).setup();
        StartApp.settle();
        return screen;
    }

    /** The weight unit (rb1 grams, rb2 ounces) chosen in the settings the switcher opens over the inventory, then back to it. */
    private static void weightUnit(ActivityController<InventoryActivity> screen, int unit) {
        InventoryActivity inventory = screen.get();
        // A tap on the toolbar opens the character selector dialog, and the settings button is
        // found in that dialog's window.
        inventory.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        SettingsActivity settings = SettingsJobsTest.settingsButton(inventory, ((CharacterSelectorDialog) inventory
                .getSupportFragmentManager().findFragmentByTag("CharacterSelectorDialog")).getDialog().getWindow().getDecorView());
        SettingsJobsTest.tap(settings, R.string.settings_inventory);
        SettingsJobsTest.row(settings, R.string.settings_inventory_weightMeasure).findViewById(unit).performClick();
        StartApp.settle();
        // Pausing, stopping and resuming the inventory mimics returning from the settings, so the
        // screen reads the chosen unit again.
        screen.pause().stop().restart().resume();
        StartApp.settle();
    }

    /** The window's drag events of a drag already started: start, a move over the given target, the end. */
    private static void dropOnto(InventoryActivity inventory, int targetId) {
        View window = inventory.getWindow().getDecorView();
        View target = inventory.findViewById(targetId);
        int[] at = new int[2];
        // The window location plus half the size gives the target's centre, where the drag's
        // location event is sent.
        target.getLocationInWindow(at);
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
                .setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() / 2f).build());
        // Ending the drag with result true completes the drop on the last location reported.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(true).build());
    }

    /** The item dialog of the list's row at the given position, opened by a tap: its window. */
    private static View openItem(InventoryActivity inventory, int position) {
        row(inventory, position).performClick();
        StartApp.settle();
        // The dialog is found by its fragment tag, and its window's decor view is returned so the
        // tests can find its views.
        InventoryItemDialog dialog = (InventoryItemDialog) inventory.getSupportFragmentManager().findFragmentByTag("InventoryItemDialog");
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static View row(InventoryActivity inventory, int position) {
        return ((RecyclerView) inventory.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsEachItemsNameDetailQuantityAndWeight() {
        InventoryActivity inventory = inventoryWithCoins();
        // Row 1 is Gold, the second item inserted.
        View gold = row(inventory, 1);
        assertEquals("Gold", text(gold, R.id.txt1));
        assertEquals("Coins", text(gold, R.id.txt2));
        assertEquals("x3", text(gold, R.id.txt4));
        // The weight is quantity times unit weight: 3 times 9 g is 27 g.
        assertEquals("27 " + inventory.getString(R.string.gr), text(gold, R.id.txt5));
        assertEquals("Copper", text(row(inventory, 0), R.id.txt1));
    }

    @Test
    public void aTappedRowOpensItsOwnItemAndItsQuantityIsSaved() {
        InventoryActivity inventory = inventoryWithCoins();
        View window = openItem(inventory, 1);
        assertEquals("Gold", text(window, R.id.itemName));

        window.findViewById(R.id.view).performClick();
        // After the tap on view, add raises the quantity from 3 to 4, and the database already
        // holds 4 with no separate save step.
        window.findViewById(R.id.add).performClick();
        CharacterDatabase db = CharacterDatabase.getInstance(inventory);
        assertEquals(4, intOf(db, "SELECT quantita FROM Inventari, Oggetti WHERE og_pk = Oggetti._id AND nome = 'Gold'"));
    }

    /** A finger on the item dialog's name leaves it open; a finger outside its card closes it. */
    @Test
    public void aFingerOnTheItemDialogsCardLeavesItOpenAndOneOutsideClosesIt() {
        InventoryActivity inventory = inventoryWithCoins();
        View window = openItem(inventory, 1);
        BaseDialog2 dialog = (BaseDialog2) inventory.getSupportFragmentManager().findFragmentByTag("InventoryItemDialog");
        // The touch lands on the item's name inside the card and leaves the dialog showing.
        StartApp.touch(window.findViewById(R.id.itemName), 50);
        assertTrue(dialog.isShowing2());
        // A point 30 px below the window's bottom edge is outside the card, and the dialog closes.
        StartApp.touch(window, window.getWidth() / 2f, window.getHeight() + 30, 50);
        assertFalse(dialog.isShowing2());
    }

    /** A finger on a type's radio circle in the new-item page chooses that type, and the item saves. */
    @Test
    public void aFingerOnATypesRadioChoosesTheTypeAndTheItemSaves() {
        SheetJobsTest.createCharacter("Wizard", 1, 0);
        InventoryActivity inventory = inventory();
        itemEditorTipsSeen(inventory);
        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_new);
        CreateItemActivity item = open(CreateItemActivity.class, Shadows.shadowOf(inventory).getNextStartedActivity());
        ((EditText) item.findViewById(R.id.txtName)).setText("Cloak of Testing");
        RecyclerView types = item.findViewById(R.id.recycler1);
        // The row holding the text Wearable is found, and its parent's radio button is touched,
        // not the text.
        StartApp.touch(((View) CharacterJobsTest.find(types, "Wearable").getParent()).findViewById(R.id.rb1), 50);
        int checked = 0;
        // Among the visible type rows, exactly one radio must be checked after the touch.
        for (int i = 0; i < types.getChildCount(); i++) if (((CompoundButton) types.getChildAt(i).findViewById(R.id.rb1)).isChecked()) checked++;
        assertEquals(1, checked);
        Shadows.shadowOf(item).clickMenuItem(R.id.menu_save);
        StartApp.settle();
        assertEquals(1, intOf(CharacterDatabase.getInstance(item), "SELECT COUNT(*) FROM Oggetti WHERE nome = 'Cloak of Testing'"));
    }

    /** An item name with an apostrophe that is already taken is refused: the second editor stays open. */
    @Test
    public void anItemNameWithAnApostropheAlreadyTakenIsRefused() {
        SheetJobsTest.createCharacter("Wizard", 1, 0);
        InventoryActivity inventory = inventory();
        itemEditorTipsSeen(inventory);
        CreateItemActivity item = null;
        // The same editor flow runs twice with the same name. Only the second save has to be
        // refused.
        for (int i = 0; i < 2; i++) {
            Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_new);
            item = open(CreateItemActivity.class, Shadows.shadowOf(inventory).getNextStartedActivity());
            ((EditText) item.findViewById(R.id.txtName)).setText("Traveler's Cloak");
            StartApp.touch(((View) CharacterJobsTest.find(item.findViewById(R.id.recycler1), "Wearable").getParent()).findViewById(R.id.rb1), 50);
            Shadows.shadowOf(item).clickMenuItem(R.id.menu_save);
            StartApp.settle();
        }

        // The name is bound as an argument, so its apostrophe needs no SQL escaping. A count of 1
        // shows the second save wrote nothing.
        assertEquals(1, SpellJobsTest.intOf(item, "SELECT COUNT(*) FROM Oggetti WHERE nome = ?", "Traveler's Cloak"));
        assertFalse(item.isFinishing());
    }

    @Test
    public void anItemDraggedOntoASlotIsEquippedThere() {
        InventoryActivity inventory = inventoryWithCoins();
        // The drop targets pulse until the drag ends, so the clock is not run in between.
        assertTrue(row(inventory, 1).performLongClick());
        dropOnto(inventory, R.id.pdoll_torso);

        CharacterDatabase db = CharacterDatabase.getInstance(inventory);
        // Dropping on the torso target writes slot 5 for the Gold row.
        assertEquals(5, intOf(db, "SELECT slot FROM Inventari, Oggetti WHERE og_pk = Oggetti._id AND nome = 'Gold'"));
        int pg = intOf(db, "SELECT p_pk FROM Inventari LIMIT 1");
        // The first flag alone counts the 3 Gold now in slot 5 (3 x 9 = 27 g). The second flag
        // alone counts the 2 Copper and 5 Silver still in place 1 (7 x 9 = 63 g).
        assertEquals(27, db.getTotalWeight(pg, true, false, false), 0.001);
        assertEquals(63, db.getTotalWeight(pg, false, true, false), 0.001);
        // the list was read again: its Gold row is now in slot 5
        RecyclerEngine adapter = (RecyclerEngine) ((RecyclerView) inventory.findViewById(R.id.recycler)).getAdapter();
        // The adapter's cursor at position 1 still points to Gold and now reads slot 5, so the
        // list was queried again after the drop.
        adapter.cursor.moveToPosition(1);
        assertEquals(5, adapter.cursor.getInt(adapter.cursor.getColumnIndex("slot")));
    }

    @Test
    public void inventoryTabOpensOnlyWithTheFullPurchase() {
        Activity app = StartApp.launch();
        int pg = newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        emptyInventory(db, pg);
        // The first item of edition 0 by id is given to the character with quantity 3.
        int item = intOf(db, "SELECT _id FROM Oggetti WHERE edizione = 0 ORDER BY _id LIMIT 1");
        db.addInventoryItem(item, pg, 0, 1, 3, true, null);

        NotesActivity host = open(NotesActivity.class, null);
        host.findViewById(R.id.btmBar_3).performClick();
        // Without the purchase, the tab starts no activity.
        assertNull(Shadows.shadowOf(host).getNextStartedActivity());
        // the purchase offer is shown instead
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("ChoiceDialog"));

        BillingClient.addTestPurchase("role_player_pages_full");
        // The host is opened again after the purchase is added, and the same tab now starts the
        // inventory.
        host = open(NotesActivity.class, null);
        host.findViewById(R.id.btmBar_3).performClick();
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(InventoryActivity.class.getName(), next.getComponent().getClassName());
        InventoryActivity inventory = open(InventoryActivity.class, next);
        // the list holds the character's one item
        assertEquals(1, ((RecyclerView) inventory.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void weightLimitsAreStoredInGramsWhateverTheUnit() {
        Activity app = StartApp.launch();
        int pg = newCharacter(app);
        // With this preference on, the limit typed in the weight panel is read in the other unit.
        app.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit().putBoolean("weightunitpounds", true).commit();

        InventoryActivity inventory = open(InventoryActivity.class, null);
        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_weight);
        View panel = inventory.findViewById(R.id.weight_fragment);
        panel.findViewById(R.id.add).performClick();
        ((EditText) panel.findViewById(R.id.edtxt)).setText("Light load");
        ((EditText) panel.findViewById(R.id.edtxt1)).setText("100");
        // A second tap on the menu item closes the panel, after which the new limit is found
        // stored.
        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_weight);

        Cursor limits = CharacterDatabase.getInstance(app).getMaxWeightPrefs(pg);
        assertTrue(limits.moveToFirst());
        assertEquals("Light load", limits.getString(0));
        // The 100 typed is stored as 2834.95, that is 100 times 28.3495 grams.
        assertEquals(2834.95, limits.getDouble(1), 0.01);
        limits.close();
    }

    @Test
    public void weightTotalsCountQuantitiesOfTheChosenPlaces() {
        Activity app = StartApp.launch();
        int pg = newCharacter(app);
        CharacterDatabase db = CharacterDatabase.getInstance(app);
        emptyInventory(db, pg);
        int item = intOf(db, "SELECT _id FROM Oggetti WHERE edizione = 0 AND peso > 0 ORDER BY _id LIMIT 1");
        Cursor c = db.getItemDetails(item);
        c.moveToFirst();
        double grams = c.getDouble(c.getColumnIndex("peso"));
        c.close();
        db.addInventoryItem(item, pg, 0, 0, 2, true, null);  // deposit
        db.addInventoryItem(item, pg, 0, 1, 3, true, null);  // backpack
        db.addInventoryItem(item, pg, 0, 5, 1, true, null);  // chest, equipped

        // The three rows hold 2, 3 and 1 of the item; all three flags give 6 units. The first two
        // flags give 3 plus 1 = 4. The third alone gives the 2 in place 0.
        assertEquals(6 * grams, db.getTotalWeight(pg, true, true, true), 0.001);
        assertEquals(4 * grams, db.getTotalWeight(pg, true, true, false), 0.001);
        assertEquals(2 * grams, db.getTotalWeight(pg, false, false, true), 0.001);
        // Among its arguments, this query is expected to return the peso column already converted
        // to ounces, equal to gramsToOunces of the gram weight.
        Cursor ounces = db.queryInventoryItems(pg, 2, -1, -1, null, null, true);
        assertTrue(ounces.moveToFirst());
        assertEquals(InventoryActivity.gramsToOunces(grams), ounces.getDouble(ounces.getColumnIndex("peso")), 0.001);
        ounces.close();
        // Converting 1000 g to ounces and back must give 1000 within 1e-9.
        assertEquals(1000, InventoryActivity.ouncesToGrams(InventoryActivity.gramsToOunces(1000)), 1e-9);
        // A trailing zero is dropped: 2.50 formats as "2.5" followed by the ounce unit string.
        assertEquals("2.5 " + app.getString(R.string.ou), InventoryActivity.formatWeight(1, app, 2.50, true));
    }

    @Test
    public void anItemLeftAtQuantityZeroAndDiscardedLeavesTheInventory() {
        InventoryActivity inventory = inventoryWithCoins();
        View window = openItem(inventory, 1);
        window.findViewById(R.id.view).performClick();
        ((EditText) window.findViewById(R.id.valuePopupEdit)).setText("3");
        window.findViewById(R.id.sub).performClick();
        // the snackbar offering the discard shows for a few seconds only
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        CharacterJobsTest.find(window, inventory.getString(R.string.inventory_discard)).performClick();
        StartApp.settle();

        CharacterDatabase db = CharacterDatabase.getInstance(inventory);
        // After the discard, no Inventari row joins to Gold, and two rows remain in the list.
        assertEquals(0, intOf(db, "SELECT COUNT(*) FROM Inventari, Oggetti WHERE og_pk = Oggetti._id AND nome = 'Gold'"));
        assertEquals(2, ((RecyclerView) inventory.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void theItemDialogsMoveIconDragsTheItemToTheChosenSlot() {
        InventoryActivity inventory = inventoryWithCoins();
        View window = openItem(inventory, 1);
        // A bare ACTION_DOWN on the move icon starts the drag without a long press.
        window.findViewById(R.id.imgMove).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        dropOnto(inventory, R.id.pdoll_collo);

        CharacterDatabase db = CharacterDatabase.getInstance(inventory);
        // The drop on the neck target moves Gold to slot 10 and keeps its quantity of 3.
        assertEquals(10, intOf(db, "SELECT slot FROM Inventari, Oggetti WHERE og_pk = Oggetti._id AND nome = 'Gold'"));
        assertEquals(3, intOf(db, "SELECT quantita FROM Inventari, Oggetti WHERE og_pk = Oggetti._id AND nome = 'Gold'"));
    }

    @Test
    public void anItemDroppedOnRemoveIsGone() {
        InventoryActivity inventory = inventoryWithCoins();
        // Row 2 is Silver, and the drop target removes it outright.
        assertTrue(row(inventory, 2).performLongClick());
        dropOnto(inventory, R.id.dragNdrop_target_drop);

        CharacterDatabase db = CharacterDatabase.getInstance(inventory);
        assertEquals(0, intOf(db, "SELECT COUNT(*) FROM Inventari, Oggetti WHERE og_pk = Oggetti._id AND nome = 'Silver'"));
        assertEquals(2, ((RecyclerView) inventory.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void theCarriedWeightIsShownBesideTheLimitsInTheChosenUnit() {
        int pg = SheetJobsTest.createCharacter("Wizard", 1, 0);
        CharacterDatabase db = CharacterDatabase.getInstance(RuntimeEnvironment.getApplication());
        emptyInventory(db, pg);
        // 3 Gold go to place 1 and 1 Silver to place 5, so both count toward the carried weight.
        db.addInventoryItem(intOf(db, "SELECT _id FROM Oggetti WHERE nome = 'Gold' AND edizione = 0"), pg, 0, 1, 3, true, null);
        db.addInventoryItem(intOf(db, "SELECT _id FROM Oggetti WHERE nome = 'Silver' AND edizione = 0"), pg, 0, 5, 1, true, null);
        ActivityController<InventoryActivity> screen = inventoryScreen();
        InventoryActivity inventory = screen.get();
        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_weight);
        View panel = inventory.findViewById(R.id.weight_fragment);
        panel.findViewById(R.id.add).performClick();
        ((EditText) panel.findViewById(R.id.edtxt)).setText("Light load");
        ((EditText) panel.findViewById(R.id.edtxt1)).setText("100");
        Shadows.shadowOf(inventory).clickMenuItem(R.id.menu_weight);
        // 3 Gold in the backpack and 1 Silver worn, 9 g each
        String gr = " " + inventory.getString(R.string.gr), ou = " " + inventory.getString(R.string.ou);
        // 3 Gold plus 1 Silver is 4 x 9 = 36 g, shown before the 100 g limit.
        assertEquals("36" + gr + " / Light load 100" + gr, text(inventory.getWindow().getDecorView(), R.id.toolbarSubtitle));

        // back from the settings, the toolbar and the rows follow the unit chosen there
        weightUnit(screen, R.id.rb2);
        // In ounces, 36 g / 28.3495 is 1.27 and 100 g is 3.53, both rounded to two decimals.
        assertEquals("1.27" + ou + " / Light load 3.53" + ou, text(inventory.getWindow().getDecorView(), R.id.toolbarSubtitle));
        // Row 0, Gold at 27 g, shows 27 / 28.3495 = 0.95 oz.
        assertEquals("0.95" + ou, text(row(inventory, 0), R.id.txt5));
        weightUnit(screen, R.id.rb1);
        // Switching back to grams restores the row's 27 g.
        assertEquals("27" + gr, text(row(inventory, 0), R.id.txt5));
    }

    @Test
    public void theItemDialogsBonusSwitchShowsTheBonusState() {
        int pg = SheetJobsTest.createCharacter("Wizard", 1, 0);
        CharacterDatabase db = CharacterDatabase.getInstance(RuntimeEnvironment.getApplication());
        emptyInventory(db, pg);
        int gold = intOf(db, "SELECT _id FROM Oggetti WHERE nome = 'Gold' AND edizione = 0");
        db.addInventoryItem(gold, pg, 0, 1, 3, true, null);
        // a +2 strength bonus of the item, switched on by hand (activation mode 2), now on
        db.getDatabase().execSQL("INSERT INTO Dadi (Nome, Formula) VALUES ('+2', '2')");
        db.getDatabase().execSQL("INSERT INTO BonusMalus (og_pk, tipo_bonus, chiave_bonus, valore_bonus, giornaliera, activationMode)"
                + " VALUES (?, 1, 'strength', (SELECT MAX(_id) FROM Dadi), 'FALSE', 2)", new Object[]{gold});
        // This call is expected to create the BonusPersonaggi rows that the next statement sets to
        // one activation.
        db.insertInventoryBonuses(true, true, false);
        db.getDatabase().execSQL("UPDATE BonusPersonaggi SET numero_attivazioni = 1");

        // Gold is the character's only item, so it is row 0.
        View window = openItem(inventory(), 0);
        CompoundButton toggle = window.findViewById(R.id.bonus_toggle);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(toggle.isChecked());
    }
}
