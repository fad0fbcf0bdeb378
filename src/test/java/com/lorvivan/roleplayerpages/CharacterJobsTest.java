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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Launcher menu, creating, editing and deleting a character, and the unsaved-changes guard. */
@RunWith(RobolectricTestRunner.class)
public class CharacterJobsTest {

    @Before
    public void freshDatabase() throws Exception {
        StartApp.forgetInstances(CharacterDatabase.class);
    }

    /** Menu item 0 of the launcher, then the create screen's menu_next and menu_save with one class. */
    private static CreateCharacterActivity createCharacter(String name) {
        Activity loader = StartApp.launch();
        ListView menu = loader.findViewById(R.id.listview1);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent intent = Shadows.shadowOf(loader).getNextStartedActivity();
        assertEquals(CreateCharacterActivity.class.getName(), intent.getComponent().getClassName());

        CreateCharacterActivity create = Robolectric.buildActivity(CreateCharacterActivity.class, intent).setup().get();
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_next);
        StartApp.settle();
        ((EditText) create.findViewById(R.id.valueCharName)).setText(name);
        create.findViewById(R.id.add_class).performClick();
        StartApp.settle();
        ClassEditorPopup popup = (ClassEditorPopup) create.getSupportFragmentManager().findFragmentByTag("ClassEditorPopup");
        ListView classes = popup.getView().findViewById(R.id.list_classes);
        classes.performItemClick(null, 0, 0);
        StartApp.settle();
        LinearLayout rows = create.findViewById(R.id.linear);
        assertEquals(1, rows.getChildCount());
        ((EditText) rows.getChildAt(0).findViewById(R.id.editText)).setText("3");
        Shadows.shadowOf(create).clickMenuItem(R.id.menu_save);
        StartApp.settle();
        return create;
    }

    private static int lastCharacter(Activity activity) {
        Integer id = CharacterDatabase.getInstance(activity)
                .getLastUsedCharacter(activity.getSharedPreferences("MieImpostazioni", 0));
        assertNotNull(id);
        return id;
    }

    private static CreateCharacterActivity openEditor(int characterId) {
        Intent intent = new Intent().putExtra(CreateCharacterActivity.EXTRA_TYPE, CreateCharacterActivity.MODE_EDIT)
                .putExtra(CreateCharacterActivity.EXTRA_ID, characterId);
        CreateCharacterActivity edit = Robolectric.buildActivity(CreateCharacterActivity.class, intent).setup().get();
        StartApp.settle();
        return edit;
    }

    /** Clicks the button of the latest dialog that shows the given text. */
    private static void clickDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
        StartApp.settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void createFromTheLauncherSavesTheCharacterAndOpensItsSheet() {
        CreateCharacterActivity create = createCharacter("Aldric");

        int id = lastCharacter(create);
        assertEquals("Aldric", CharacterDatabase.getInstance(create).getNomePersonaggio(id));
        assertTrue(create.isFinishing());
        Intent sheet = Shadows.shadowOf(create).getNextStartedActivity();
        assertEquals(SheetActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals("creatoprimopg", sheet.getStringExtra("notifica"));
    }

    @Test
    public void editRenamesTheCharacterAndDeleteRemovesIt() {
        int id = lastCharacter(createCharacter("Aldric"));

        CreateCharacterActivity edit = openEditor(id);
        assertEquals("Aldric", ((EditText) edit.findViewById(R.id.valueCharName)).getText().toString());
        ((EditText) edit.findViewById(R.id.valueCharName)).setText("Brenna");
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
        StartApp.settle();
        CharacterDatabase database = CharacterDatabase.getInstance(edit);
        assertEquals("Brenna", database.getNomePersonaggio(id));
        assertEquals(Activity.RESULT_FIRST_USER + 3, Shadows.shadowOf(edit).getResultCode());

        CreateCharacterActivity delete = openEditor(id);
        Shadows.shadowOf(delete).clickMenuItem(R.id.menu_delete);
        clickDialogButton(delete.getString(R.string.ok));
        assertFalse(database.characterExists(id));
        // no character is left: result 7 and no last-used character
        assertEquals(7, Shadows.shadowOf(delete).getResultCode());
        assertTrue(delete.isFinishing());
        assertNull(database.getLastUsedCharacter(delete.getSharedPreferences("MieImpostazioni", 0)));
    }

    @Test
    public void leavingTheEditorWithUnsavedChangesAsksFirst() {
        int id = lastCharacter(createCharacter("Aldric"));

        CreateCharacterActivity edit = openEditor(id);
        edit.onBackPressed();
        assertTrue("no change, no question", edit.isFinishing());

        edit = openEditor(id);
        ((EditText) edit.findViewById(R.id.valueCharName)).setText("Brenna");
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        clickDialogButton(edit.getString(R.string.exit_without_saving_ok));
        assertTrue(edit.isFinishing());
        assertEquals("Aldric", CharacterDatabase.getInstance(edit).getNomePersonaggio(id));
    }

    @Test
    public void startOpensTheLastCharacterWhoseSwitcherListsItAndQuitRunsTheCleanup() {
        int id = lastCharacter(createCharacter("Aldric"));

        Activity sheet = StartApp.launch();
        assertTrue(sheet instanceof SheetActivity);
        assertEquals(id, sheet.getSharedPreferences("MieImpostazioni", 0).getInt("UltimoPgUtilizzato", -1));

        sheet.findViewById(R.id.toolbarCliccabile).performClick();
        StartApp.settle();
        CharacterSelectorDialog picker = (CharacterSelectorDialog) ((SheetActivity) sheet).getSupportFragmentManager()
                .findFragmentByTag("CharacterSelectorDialog");
        assertTrue(picker.isShowing2());
        assertNotNull(find(picker.getDialog().getWindow().getDecorView(), "Aldric"));
        picker.dismiss();
        StartApp.settle();

        CharacterDatabase database = CharacterDatabase.getInstance(sheet);
        database.scheduleOrphanDiceCleanup();
        sheet.onBackPressed();
        // a short idle: the snackbar hides itself after a few seconds
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(sheet.isFinishing());
        View quit = find(sheet.getWindow().getDecorView(), sheet.getString(R.string.menu_quit));
        assertNotNull(quit);
        quit.performClick();
        StartApp.settle();
        assertTrue(sheet.isFinishing());
        // DeleteOrphanDiceTask ran and cleared its flag
        assertNull(database.lookupValue("DeleteDadiOrfani"));
    }

    @Test
    public void aPickedAndCroppedIconIsSavedWithTheCharacter() throws Exception {
        int id = lastCharacter(createCharacter("Aldric"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CreateCharacterActivity edit = openEditor(id);
        edit.findViewById(R.id.sheet_avatar).performClick();
        Intent pick = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropIntent = Shadows.shadowOf(edit).getNextStartedActivity();
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        Shadows.shadowOf(edit).receiveResult(cropIntent, Shadows.shadowOf(crop).getResultCode(),
                Shadows.shadowOf(crop).getResultIntent());
        StartApp.settle();
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
        StartApp.settle();

        Cursor icon = CharacterDatabase.getInstance(edit).getReadableDb()
                .rawQuery(CharacterDatabase.buildImmagineQuery(id, "pg_icon", false), null);
        assertTrue(icon.moveToFirst());
        byte[] bytes = icon.getBlob(0);
        icon.close();
        // the crop is square
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(saved.getWidth(), saved.getHeight());
    }

    @Test
    public void restoringABackupFromTheLauncherRestartsItWhenTheDataChange() {
        Activity loader = StartApp.launch();
        ListView menu = loader.findViewById(R.id.listview1);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Intent picker = Shadows.shadowOf(loader).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Shadows.shadowOf(loader).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/backup.rpp")));
        Intent restore = Shadows.shadowOf(loader).getNextStartedActivity();
        assertEquals(RPPFileActivity.class.getName(), restore.getComponent().getClassName());
        assertEquals(1, restore.getIntExtra("tipo_manuale_activity", 0));
        assertEquals("content://files/backup.rpp", restore.getStringExtra("uri_manuale_file"));
        StartApp.settle();

        // the restore announces new data on URI 10
        SourcesLoader.notifySlots(loader, 10);
        StartApp.settle();
        assertTrue(loader.isFinishing());
        Intent restart = Shadows.shadowOf(loader).getNextStartedActivity();
        assertEquals(LoadApp.class.getName(), restart.getComponent().getClassName());
    }
}
