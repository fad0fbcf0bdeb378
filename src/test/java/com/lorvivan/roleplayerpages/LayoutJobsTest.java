package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LayoutJobsTest {

    private static final int[] TABS = {R.id.btmBar_1, R.id.btmBar_2, R.id.btmBar_3, R.id.btmBar_4, R.id.btmBar_5};
    private static final int[] LABELS = {R.id.txtDrawer1, R.id.txtDrawer2, R.id.txtDrawer3, R.id.txtDrawer4, R.id.txtDrawer5};
    private static final int[] ICONS = {R.id.imgDrawer1, R.id.imgDrawer2, R.id.imgDrawer3, R.id.imgDrawer4, R.id.imgDrawer5};

    @After
    public void unpaid() {
        ShadowChoreographer.setPaused(false);
        BillingClient.clearTestPurchases();
    }

    /**
     * Each of the five tabs holds its own icon and label; the host's tab shows its label and the
     * others are dimmed. The other tabs' screens are opened by the spell, inventory, notes and
     * sheet (rest) tests; here the notes screen's first tab goes back to the sheet.
     */
    @Test
    public void theBottomBarShowsFiveLabelledTabsAndItsFirstOpensTheSheet() {
        SheetJobsTest.createCharacter("Wizard", 1, 0);
        Activity sheet = StartApp.launch();
        assertTrue(sheet instanceof SheetActivity);
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            TextView label = sheet.findViewById(LABELS[i]);
            ImageView icon = sheet.findViewById(ICONS[i]);
            assertSame(sheet.findViewById(TABS[i]), label.getParent());
            assertSame(label.getParent(), icon.getParent());
            assertTrue(label.getText().length() > 0);
            labels.add(label.getText().toString());
            assertNotNull(icon.getDrawable());
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, label.getVisibility());
            assertEquals(i == 0 ? 1f : 0.6f, icon.getAlpha(), 0.001);
        }
        assertEquals(5, labels.size());

        sheet.findViewById(R.id.btmBar_4).performClick();
        NotesActivity notes = InventoryJobsTest.open(NotesActivity.class, Shadows.shadowOf(sheet).getNextStartedActivity());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.txtDrawer4).getVisibility());
        notes.findViewById(R.id.btmBar_1).performClick();
        Intent next = Shadows.shadowOf(notes).getNextStartedActivity();
        assertEquals(SheetActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(notes.isFinishing());
    }

    /**
     * The rest tab's popup is a card at least as wide as a platform dialog on a phone (280 dp);
     * during a drag the inventory's targets, its paperdoll slots and its floating button lie
     * between the toolbar and the bottom bar.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void aPopupIsAWideCardAndTheDropTargetsLieBetweenTheBars() {
        SheetJobsTest.createCharacter("Wizard", 1, 0);
        BillingClient.addTestPurchase("role_player_pages_full");
        Activity sheet = StartApp.launch();
        float dp = sheet.getResources().getDisplayMetrics().density;
        assertTrue(SheetJobsTest.rest(sheet).getWindow().getDecorView().getWidth() >= 280 * dp);
        assertNotNull(((RolePlayerActivity) sheet).dialogFragment.getView().getBackground());

        sheet.findViewById(R.id.btmBar_3).performClick();
        InventoryActivity inventory = InventoryJobsTest.open(InventoryActivity.class, Shadows.shadowOf(sheet).getNextStartedActivity());
        // the targets pulse for as long as the drag lasts: frames are paused and the clock run
        ShadowChoreographer.setPaused(true);
        ((RecyclerView) inventory.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // the targets move onto their anchors, a disabled one off the screen
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        int top = windowY(inventory.findViewById(R.id.toolbar)) + inventory.findViewById(R.id.toolbar).getHeight();
        int bottom = windowY(inventory.findViewById(R.id.bottomBarFragment));
        for (int id : new int[]{R.id.dragNdrop_target_backpack, R.id.dragNdrop_target_deposit, R.id.dragNdrop_target_drop, R.id.pdoll_testa,
                R.id.pdoll_collo, R.id.pdoll_spalladx, R.id.pdoll_bracciodx, R.id.pdoll_torso, R.id.pdoll_manodx, R.id.pdoll_cintura,
                R.id.pdoll_pantaloni, R.id.pdoll_stivali, R.id.pdoll_extra_1, R.id.pdoll_extra_2, R.id.fab}) {
            View target = inventory.findViewById(id);
            String name = inventory.getResources().getResourceEntryName(id);
            assertTrue(name, target.getAlpha() == 0 && id == R.id.dragNdrop_target_deposit
                    || target.getWidth() > 0 && windowY(target) >= top && windowY(target) + target.getHeight() <= bottom);
        }
    }

    /**
     * With the toolbar and the bottom bar shown, the sheet's page tabs and the spellbook's level
     * tabs lie between the two bars, beside the floating button.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void theSheetAndSpellTabsLieBetweenTheBarsBesideTheFloatingButton() {
        SheetJobsTest.createCharacter("Wizard", 3, 0);
        // the spellbook's tip card bounces for as long as it shows: frames are paused and the clock run
        ShadowChoreographer.setPaused(true);
        Activity sheet = StartApp.launch();
        assertBetweenTheBars(sheet, sheet.findViewById(R.id.tabs));
        sheet.findViewById(R.id.btmBar_2).performClick();
        Activity spells = Robolectric.buildActivity(SpellsActivity.class, Shadows.shadowOf(sheet).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertBetweenTheBars(spells, spells.findViewById(R.id.tabs));
    }

    private static void assertBetweenTheBars(Activity screen, View view) {
        View toolbar = screen.findViewById(R.id.toolbar);
        int[] at = new int[2], fab = new int[2];
        view.getLocationInWindow(at);
        screen.findViewById(R.id.fab).getLocationInWindow(fab);
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0 && at[1] >= windowY(toolbar) + toolbar.getHeight()
                && at[1] + view.getHeight() <= windowY(screen.findViewById(R.id.bottomBarFragment)) && at[0] + view.getWidth() <= fab[0]);
    }

    /** The delete-note popup's button has a width and lies inside its window; a tap deletes the note. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void aConfirmPopupsButtonLiesInsideItsWindowAndDeletes() {
        int pg = SheetJobsTest.createCharacter("Wizard", 1, 0);
        Activity sheet = StartApp.launch();
        CharacterDatabase db = CharacterDatabase.getInstance(sheet);
        db.insertNote(pg, "Map", "words", 0, "", false);
        sheet.findViewById(R.id.btmBar_4).performClick();
        NotesActivity notes = InventoryJobsTest.open(NotesActivity.class, Shadows.shadowOf(sheet).getNextStartedActivity());
        RecyclerView list = notes.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(R.id.txt2) != null) list.getChildAt(i).performClick();
        NotesDetailActivity detail = InventoryJobsTest.open(NotesDetailActivity.class, Shadows.shadowOf(notes).getNextStartedActivity());
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_delete);
        StartApp.settle();
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View ok = ((ViewGroup) window.findViewById(R.id.linear)).getChildAt(0);
        int[] at = new int[2];
        ok.getLocationInWindow(at);
        assertTrue(ok.getWidth() > 0 && ok.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + ok.getWidth() <= window.getWidth() && at[1] + ok.getHeight() <= window.getHeight());
        ok.performClick();
        Cursor left = db.queryItemsByOwner(pg, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    private static int windowY(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }
}
