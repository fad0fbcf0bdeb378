/*
 * Robolectric tests of the app's first start: launching lands on LoadApp, whose menu lists two
 * entries, and the bundled contents are imported into CharacterDatabase. The second test drives
 * the main looper one message at a time until the import task is running, destroys the screen,
 * then checks the import still finished. Each test first resets StartApp's kept CharacterDatabase
 * instance.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoadAppTest {

    @Before
    public void freshDatabase() throws Exception {
        // Runs before each test so that CharacterDatabase.getInstance is reached afresh rather
        // than reusing the instance from an earlier test.
        StartApp.forgetInstances(CharacterDatabase.class);
    }

    @Test
    public void firstStartCopiesTheDatabaseImportsContentsAndShowsTheMenu() {
        Activity activity = StartApp.launch();

        assertTrue(activity instanceof LoadApp);
        ListView list = activity.findViewById(R.id.listview1);
        // The menu has two rows, and the first is the create-your-character entry.
        assertEquals(2, list.getAdapter().getCount());
        TextView first = list.getChildAt(0).findViewById(R.id.txt1);
        assertEquals(activity.getString(R.string.create_your_character), first.getText().toString());
        // the bundled contents were imported once
        assertEquals("13", CharacterDatabase.getInstance(activity).lookupValue("VersioneContenuti"));
    }

    @Test
    public void aFirstStartClosedDuringTheContentsImportFinishesTheImport() throws InterruptedException {
        ActivityController<LoadApp> start = Robolectric.buildActivity(LoadApp.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AsyncTaskFragment loader = (AsyncTaskFragment) start.get().getSupportFragmentManager().findFragmentById(R.id.async);
        // one message at a time, so the screen goes while the import runs, however fast it is
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        // A one-minute wall-clock cap ends the loop even if the import task never shows up; the 1
        // ms sleep gives the background work time between messages.
        long end = System.currentTimeMillis() + 60000;
        while ((loader.task == null || !"ImportAppDataTask".equals(loader.task.getClass().getSimpleName()))
                && System.currentTimeMillis() < end) {
            main.runOneTask();
            Thread.sleep(1);
        }
        // Only checks that some task is set once the loop ends.
        assertTrue("the contents import started", loader.task != null);
        // the user leaves the first start: the screen is gone before the import ends
        start.pause().stop().destroy();
        // Lets the import run to its end after the activity is gone.
        StartApp.settle();

        // Uses the application context, since the activity has been destroyed by now.
        assertEquals("13", CharacterDatabase.getInstance(start.get().getApplicationContext()).lookupValue("VersioneContenuti"));
    }
}
