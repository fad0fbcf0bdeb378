package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadAppTest {

    @Before
    public void freshDatabase() throws Exception {
        StartApp.forgetInstances(CharacterDatabase.class);
    }

    @Test
    public void firstStartCopiesTheDatabaseImportsContentsAndShowsTheMenu() {
        Activity activity = StartApp.launch();

        assertTrue(activity instanceof LoadApp);
        ListView list = activity.findViewById(R.id.listview1);
        assertEquals(2, list.getAdapter().getCount());
        TextView first = list.getChildAt(0).findViewById(R.id.txt1);
        assertEquals(activity.getString(R.string.create_your_character), first.getText().toString());
        // the bundled contents were imported once
        assertEquals("13", CharacterDatabase.getInstance(activity).lookupValue("VersioneContenuti"));
    }
}
