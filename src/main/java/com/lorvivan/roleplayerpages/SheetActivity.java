package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The character sheet. Three pages: the sheet sections that CharacterSheet builds (shown by
 * SheetRecyclerAdapter), its classes (ClassListAdapter) and the skills of SkillCollection (shown
 * by SkillsAdapter). They load off the main thread, the sheet and classes through SheetLoadTask2
 * and the skills through SheetLoadTask, on the AsyncTaskFragment of the layout; the skills wait
 * for the sheet, because they read its values.
 */
public class SheetActivity extends RolePlayerActivity implements RolePlayerActivity.MediaListener {

    private RecyclerView sheetRecycler, classesRecycler, skillsRecycler;
    private TabPagerAdapter pagerAdapter;

    /**
     * The modifier of an ability score on base ten: 10 and 11 give 0, 8 and 9 give -1, 14 gives
     * +2. The bonus is added to the result.
     */
    public static int abilityModifier(int score, int bonus) {
        return (int) Math.floor((score - 10) / 2.0) + bonus;
    }

    /**
     * A modifier as shown beside a value: "(+2)", "(0)" or "(-1)".
     */
    public static String formatModifierText(int score, int bonus) {
        int modifier = abilityModifier(score, bonus);
        return "(" + (modifier > 0 ? "+" : "") + modifier + ")";
    }

    /**
     * Charges never go below the given minimum.
     */
    public static int normalizeCharges(int charges, int minimum) {
        return Math.max(charges, minimum);
    }

    /**
     * The name of the origin of a feat (Talenti_Pg.origine). Origins without a name give "".
     */
    public static String getOriginName(Context context, int origin) {
        String[] names = context.getResources().getStringArray(R.array.feat_origins);
        return (origin >= 0 && origin < names.length) ? names[origin] : "";
    }

    /**
     * The text a new character's "more info" field starts with.
     */
    public static String buildMoreInfoTemplate(Context context) {
        return context.getString(R.string.sheet_more_info_template);
    }

    /**
     * Loads the sheet in the background of task. With a saved state the sheet is restored from it,
     * otherwise it is read from the database. The cursors are handed to the task for the main
     * thread: the sheet sections (all of them with fullSheet) and the classes.
     */
    public static void loadSheet(Context context, SheetLoadTask2 task, int characterId, int edition,
                                 boolean refreshOnLoad, boolean reset, boolean loadClasses,
                                 boolean compactMode, boolean spaceAtBottom, CharacterSheet sheet,
                                 boolean skipSheetCursor, boolean skipClassesCursor, boolean fullSheet,
                                 Bundle savedState) {
        if (context == null) context = task.getActivity();
        sheet.setContext(context);
        if (savedState == null || sheet.restoreState(savedState) == null)
            sheet.load(characterId, edition, refreshOnLoad, reset, loadClasses);
        if (!skipSheetCursor)
            task.setMainCursor(fullSheet ? sheet.getFullSheetCursor() : sheet.getSheetCursor(compactMode));
        if (!skipClassesCursor)
            task.setAuxCursor(sheet.getClassesCursor(spaceAtBottom));
    }

    /**
     * Loads the skills of a character in the background of task, reading the values of source.
     * The skills are read again only when reload is set; the cursor (only the marked skills with
     * visibleOnly) is handed to the task.
     */
    public static void loadSheetInBackground(Context context, SheetLoadTask task, int characterId,
                                             String sourcesClause, boolean visibleOnly, boolean reload,
                                             CharacterSheet source, SkillCollection skills) {
        if (reload) {
            skills.setSource(source);
            skills.load(characterId, sourcesClause);
        }
        task.setCursor(visibleOnly ? skills.toVisibleCursor() : skills.toCursor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        configure(true, R.layout.sheet, R.style.MioTemaScheda_Scuro, this, null);
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        ViewPager pager = findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(this, pager);
        sheetRecycler = createPage(pager, getString(R.string.main));
        classesRecycler = createPage(pager, getString(R.string.classes_and_specializations));
        skillsRecycler = createPage(pager, getString(R.string.sheet_skill));
        pager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        if (savedInstanceState == null) showCreatedNotice(getIntent().getStringExtra("notifica"));
        reloadSheet();
    }

    /**
     * The notice a new character arrives with: its first, a companion or another one.
     */
    private void showCreatedNotice(String notice) {
        if (notice == null) return;
        int text = notice.equals("creatoprimopg") ? R.string.character_created_first
                : notice.equals("creatocompanion") ? R.string.character_created_companion
                : R.string.character_created;
        AppUtils.showSnackbarLong(this, getString(text), true);
    }

    private RecyclerView createPage(ViewPager pager, String title) {
        RecyclerView recycler = (RecyclerView) getLayoutInflater().inflate(R.layout.sheet_page, pager, false);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        pagerAdapter.addTab(recycler, title);
        return recycler;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        reloadSheet();
    }

    /**
     * Reads the sheet of the current character again, then its skills.
     */
    public void reloadSheet() {
        if (asyncFragment == null || characterKey < 0) return;
        // Not the advanced (editing) mode: the sheet shows totals with their bonuses and modifiers.
        CharacterSheet sheet = new CharacterSheet(this, false);
        new SheetLoadTask2(asyncFragment, new ExportListener() {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle data, Activity activity) {
                SheetLoadTask2 done = (SheetLoadTask2) task;
                showSheet(done.getMainCursor());
                if (done.getAuxCursor() != null)
                    classesRecycler.setAdapter(new ClassListAdapter(SheetActivity.this, false, done.getAuxCursor()));
                reloadSkills(done.getDataSource());
            }
        }, characterKey, edition, true, true, true, false, false, sheet);
    }

    private void reloadSkills(final CharacterSheet source) {
        SkillCollection skills = new SkillCollection(this, source);
        new SheetLoadTask(asyncFragment, new ExportListener() {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle data, Activity activity) {
                // Edition 1 rates skills by proficiency; the others by class skills and untrained use.
                boolean proficiency = source.getEdition() == 1;
                SkillsAdapter adapter = new SkillsAdapter(SheetActivity.this, ((SheetLoadTask) task).getCursor(),
                        false, proficiency, true, !proficiency, !proficiency);
                skillsRecycler.setAdapter(adapter);
            }
        }, characterKey, true, true, source, skills, getSourcesClause());
    }

    private void showSheet(Cursor cursor) {
        if (cursor == null) return;
        SheetRecyclerAdapter adapter = new SheetRecyclerAdapter(this, false, cursor);
        adapter.setItemListener(new InventoryItemListener() {
            @Override
            public void onItemBound(int position, View boundView, RecyclerEngine.RecyclerHolder holder) {
            }

            @Override
            public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
                // Only the stat cards (type 0) open the editor.
                if (holder.viewType == 0) editCharacter();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder) {
                return false;
            }
        });
        sheetRecycler.setAdapter(adapter);
    }

    /**
     * The sheet is edited in CreateCharacterActivity, in its edit mode.
     */
    private void editCharacter() {
        Intent intent = new Intent(this, CreateCharacterActivity.class);
        intent.putExtra(CreateCharacterActivity.EXTRA_TYPE, CreateCharacterActivity.MODE_EDIT);
        intent.putExtra(CreateCharacterActivity.EXTRA_ID, characterKey);
        intent.putExtra("homeAsUp", true);
        startActivityForResult(intent, 8);
    }

    /**
     * The editor's results: 4 saved, 5 class edited, 6 deleted with another character active, 7
     * deleted with none left. Each is announced on URI 11, which reloads the header and the sheet
     * of the last used character, or goes back to LoadApp when there is none.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8 && resultCode >= 4 && resultCode <= 7) SourcesLoader.notifySlots(this, 11);
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sheet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            editCharacter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUrisChanged(Uri... uris) {
        if (uris != null && uris.length > 0) reloadSheet();
    }

    @Override
    public void onReset() {
        reloadSheet();
    }
}
