package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LayoutJobsTest {

    private static final int[] TABS = {R.id.btmBar_1, R.id.btmBar_2, R.id.btmBar_3, R.id.btmBar_4, R.id.btmBar_5};
    private static final int[] LABELS = {R.id.txtDrawer1, R.id.txtDrawer2, R.id.txtDrawer3, R.id.txtDrawer4, R.id.txtDrawer5};
    private static final int[] ICONS = {R.id.imgDrawer1, R.id.imgDrawer2, R.id.imgDrawer3, R.id.imgDrawer4, R.id.imgDrawer5};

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
}
