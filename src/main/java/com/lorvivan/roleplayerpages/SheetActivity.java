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
 * The character sheet. Four pages: the sheet sections that CharacterSheet builds (shown by
 * SheetRecyclerAdapter), its classes (ClassListAdapter), the skills of SkillCollection (shown
 * by SkillsAdapter) and the character's feats (shown by SheetListAdapter). They load off the main
 * thread, the sheet and classes through SheetLoadTask2 and the skills through SheetLoadTask, on
 * the AsyncTaskFragment of the layout; the skills wait for the sheet, because they read its
 * values. A stat card and a skill open their values in StatDialog, a feat FeatViewDialog; the
 * menu's new adds a skill or a feat, on their pages. On the skills page the menu's edit switches
 * between the visible skills with their totals and every skill with its ranks, class skill box,
 * visibility and edit button (SkillEditorDialog).
 */
public class SheetActivity extends RolePlayerActivity implements RolePlayerActivity.MediaListener {

    private RecyclerView sheetRecycler, classesRecycler, skillsRecycler, featsRecycler;
    private TabPagerAdapter pagerAdapter;
    private ViewPager pager;
    private CharacterSheet characterSheet;
    private SkillCollection skillCollection;
    private boolean editingSkills;
    private FeatsChooseDialog featsChooser;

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
        pager = findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(this, pager);
        sheetRecycler = createPage(pager, getString(R.string.main));
        classesRecycler = createPage(pager, getString(R.string.classes_and_specializations));
        skillsRecycler = createPage(pager, getString(R.string.sheet_skill));
        featsRecycler = createPage(pager, getString(R.string.Feats_n_Traits));
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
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
                characterSheet = done.getDataSource();
                showSheet(done.getMainCursor());
                if (done.getAuxCursor() != null)
                    classesRecycler.setAdapter(new ClassListAdapter(SheetActivity.this, false, done.getAuxCursor()));
                reloadSkills(done.getDataSource());
            }
        }, characterKey, edition, true, true, true, false, false, sheet);
    }

    private void reloadSkills(final CharacterSheet source) {
        final SkillCollection skills = new SkillCollection(this, source);
        new SheetLoadTask(asyncFragment, new ExportListener() {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle data, Activity activity) {
                skillCollection = skills;
                // Edition 1 rates skills by proficiency; the others by class skills and untrained use.
                // While editing (kept type 1) the rows show their edit views instead of their totals.
                boolean proficiency = source.getEdition() == 1;
                final SkillsAdapter adapter = new SkillsAdapter(SheetActivity.this, ((SheetLoadTask) task).getCursor(),
                        false, proficiency, true, !proficiency, !proficiency, editingSkills ? new int[]{1} : new int[0]);
                adapter.setItemListener(new SheetTapListener() {
                    @Override
                    public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
                        // A tap on a skill (type 0) opens its values.
                        if (holder.viewType == 0) showSkillValues(adapter.getIntByName("_id", holder, true));
                    }

                    @Override
                    public void onItemBound(int id, View view, RecyclerEngine.RecyclerHolder holder) {
                        // The edit button (1) edits the skill; the ranks (0), visibility (2),
                        // proficiency (3) and class skill box (4) are written as they change.
                        if (id == 1) {
                            showSkill(holder.getBindingAdapterPosition(), adapter.getIntByName("idSkill", holder, true));
                            return;
                        }
                        SkillsAdapter.SkillViewHolder row = (SkillsAdapter.SkillViewHolder) holder;
                        database.updateCharacterSkill(characterKey, adapter.getIntByName("_id", holder, true), null, null,
                                id == 0 ? adapter.getIntByName("gradi", holder, true) : null,
                                id == 3 || id == 4 ? row.classCheckBox.isChecked() : null,
                                id == 2 ? row.visibilityButton.getTag().toString().equalsIgnoreCase("TRUE") : null,
                                id == 3 ? row.proficiencySeekBar.getProgress() / 2.0 : null);
                    }
                });
                skillsRecycler.setAdapter(adapter);
                showFeats();
            }
        }, characterKey, !editingSkills, true, source, skills, getSourcesClause());
    }

    /**
     * The feats of the character, as the query of CharacterDatabase groups them (here by name).
     */
    private void showFeats() {
        final SheetListAdapter adapter = new SheetListAdapter(this,
                database.getReadableDb().rawQuery(database.buildSpellUnionQuery(characterKey, 0, false), null));
        adapter.setSheetClickListener(new SheetTapListener() {
            @Override
            public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
                // A tap on a feat (type 0) opens it.
                if (holder.viewType == 0) showFeat(adapter.getIntByName("_id", holder, true));
            }
        });
        featsRecycler.setAdapter(adapter);
    }

    private void showSheet(Cursor cursor) {
        if (cursor == null) return;
        final SheetRecyclerAdapter adapter = new SheetRecyclerAdapter(this, false, cursor);
        adapter.setItemListener(new SheetTapListener() {
            @Override
            public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
                // Only the stat cards (type 0) open their stat; column 0 holds its index.
                if (holder.viewType == 0)
                    showStat((String) CharacterStat.ALL_STAT_KEYS.get(adapter.getInt(0, holder, true)));
            }
        });
        sheetRecycler.setAdapter(adapter);
    }

    /**
     * The values of a stat in StatDialog: + and - change the value chosen among its rows, Done
     * writes the damage taken or consumed value (row 2), the modifier (row 4) and the note, then
     * the sheet loads again. A paired stat (hit points, power, experience) writes them on its
     * current value. A base row that can be chosen is the stat's value, or, beside the total of
     * hit points or power, their modifier. Roll (2) rolls a d20 with the stat and shares it with
     * the party.
     */
    private void showStat(final String key) {
        final CharacterStat stat = characterSheet.getValue(key);
        if (stat == null) return;
        final String valueKey = stat.getAlternateKey() != null ? stat.getAlternateKey() : key;
        new StatDialog().show(new SheetDialogHost() {
            @Override
            public void onResult(int type, Bundle args, BaseDialog2 dialog, Activity activity) {
                StatDialog statDialog = (StatDialog) dialog;
                if (type == 2) {
                    DiceResult roll = statDialog.buildRollDefault(characterKey, true, null);
                    if (roll != null) sharePartySheetRoll(key, roll.getDisplayLabel(), roll.getText(), false);
                    dialog.dismiss();
                    return;
                }
                // Only Done (1) writes; the other results leave the dialog open.
                if (type != 1) return;
                RollItem base = statDialog.findByValue(0), consumed = statDialog.findByValue(2), modifier = statDialog.findByValue(4);
                if (base != null && base.isCharacterFlag)
                    database.updateTipoMagiaBooleans(characterKey, key, base.rollResult == null ? base.rollFormula : null,
                            base.rollResult == null ? null : base.rollFormula, null, null, null, false);
                if (consumed != null)
                    database.updateTipoMagiaBooleans(characterKey, valueKey, consumed.rollFormula, null, null, null, null, false);
                if (modifier != null)
                    database.updateTipoMagiaBooleans(characterKey, valueKey, null, modifier.rollFormula, null, null, null, false);
                database.updateTipoMagiaBooleans(characterKey, key, null, null, statDialog.getInputValue(), null, null, true);
                dialog.dismiss();
                reloadSheet();
            }
        }, getSupportFragmentManager(), asyncFragment, 0, stat.hasCap() ? 3 : 1, 0, stat.getDisplayName(), "",
                stat.getLabelOr(""), null, null, null, false, true, CharacterStat.isAbilityKey(key), true,
                stat.buildEntries(characterSheet), stat.buildDisplayRows(characterSheet), stat.collectBonuses(characterSheet, true),
                stat.collectBonuses(characterSheet, false), stat.getAlternateKey() != null ? 2 : 4, null);
    }

    /**
     * The values of a skill (characterSkillId, an AbilitaPg row) in StatDialog, as a stat's: its
     * ability modifier, class bonus, ranks, proficiency and modifier, then its bonuses. Roll (2)
     * rolls a d20 with the total and shares it with the party; Done writes the modifier (row 4)
     * and the note.
     */
    private void showSkillValues(int characterSkillId) {
        final AbilityScore skill = skillCollection.getPgSkill(characterSkillId);
        if (skill == null) return;
        new StatDialog().show(new SheetDialogHost() {
            @Override
            public void onResult(int type, Bundle args, BaseDialog2 dialog, Activity activity) {
                StatDialog statDialog = (StatDialog) dialog;
                if (type == 2) {
                    DiceResult roll = statDialog.buildRollDefault(characterKey, true, null);
                    if (roll != null) sharePartySkillRoll(skill.getName(), roll.getDisplayLabel(), roll.getText());
                    dialog.dismiss();
                    return;
                }
                if (type != 1) return;
                database.updateCharacterSkill(characterKey, skill.getId(), AppUtils.parseIntOr(0, statDialog.findByValue(4).rollFormula),
                        statDialog.getInputValue(), null, null, null, null);
                dialog.dismiss();
                reloadSheet();
            }
        }, getSupportFragmentManager(), asyncFragment, 0, 1, 0, skill.getName(), "", skill.labelOr(""), null, null, null,
                false, true, false, true, null, skill.buildRows(this, skillCollection), skill.getClassBonuses(skillCollection),
                skill.getOtherBonuses(skillCollection), 4, null);
    }

    /**
     * The skill editor: skillId -1 creates a skill of this edition, any other edits that skill.
     * Saving reloads the skills; save and next opens a new one.
     */
    private void showSkill(int position, int skillId) {
        new SkillEditorDialog().showSkillDialog(new SheetDialogHost() {
            @Override
            public void onResult(int result, Bundle args, BaseDialog2 dialog, Activity activity) {
                // 4 is a cancel; 2 is save and next.
                if (result == 4) return;
                reloadSheet();
                if (result == 2) showSkill(-1, -1);
            }
        }, getSupportFragmentManager(), asyncFragment, position, edition, "", skillId);
    }

    /**
     * A feat of the character (instancePk, a Talenti_Pg row): its charges, activation and roll.
     * Editing the feat opens FeatEditorDialog on it; using it reloads the sheet.
     */
    private void showFeat(int instancePk) {
        new FeatViewDialog().newEditDialog(new SheetDialogHost() {
            @Override
            public void onResult(int result, Bundle args, BaseDialog2 dialog, Activity activity) {
                if (result == 3) editFeat(((FeatViewDialog) dialog).readTargetPk(args));
                else reloadSheet();
            }
        }, getSupportFragmentManager(), characterKey, edition, instancePk, false);
    }

    /**
     * The feats of this edition to choose from: a feat opens in FeatViewDialog, where get adds it
     * and customize adds and opens it; create opens FeatEditorDialog.
     */
    private void chooseFeats() {
        featsChooser = new FeatsChooseDialog().show(new SheetDialogHost() {
            @Override
            public void onResult(int result, Bundle args, BaseDialog2 dialog, Activity activity) {
                if (result == 1)
                    new FeatEditorDialog().newCreateDialog(featEditorHost, getSupportFragmentManager(), asyncFragment,
                            characterKey, edition, "");
                else if (result == 2) viewFeat(args.getInt("id"));
            }
        }, getSupportFragmentManager(), 0, edition, getSourcesClause());
    }

    private void viewFeat(int featPk) {
        new FeatViewDialog().newInstanceDialog(new SheetDialogHost() {
            @Override
            public void onResult(int result, Bundle args, BaseDialog2 dialog, Activity activity) {
                int shownPk = ((FeatViewDialog) dialog).readTargetPk(args);
                // 1 customize, 2 get, 3 edit.
                if (result == 3) editFeat(shownPk);
                if (result != 1 && result != 2) return;
                dialog.dismiss();
                addFeat(shownPk, result == 1);
            }
        }, getSupportFragmentManager(), characterKey, edition, featPk, true);
    }

    private void editFeat(int featPk) {
        new FeatEditorDialog().newPresetDialog(featEditorHost, getSupportFragmentManager(), asyncFragment, characterKey,
                edition, featPk, "");
    }

    /**
     * Hears FeatEditorDialog, whose results carry the feat under "taPk": 1 created, 2 created and
     * added now, 3 also customized, 4 saved, 5 an existing feat picked by its name.
     */
    private final SheetDialogHost featEditorHost = new SheetDialogHost() {
        @Override
        public void onResult(int result, Bundle args, BaseDialog2 dialog, Activity activity) {
            if (featsChooser != null && featsChooser.isShowing2()) featsChooser.reloadCursor();
            if (result == 2 || result == 3 || result == 5) addFeat(args.getInt("taPk"), result == 3);
            else reloadSheet();
        }
    };

    /**
     * The feat becomes the character's, chosen (origin 6), with no class and no charges of its
     * own; customize opens it.
     */
    private void addFeat(int featPk, boolean customize) {
        int instancePk = database.insertTalentoPg(characterKey, featPk, -1, -1, 0, 0, 0, "", 6, true);
        reloadSheet();
        if (customize) showFeat(instancePk);
    }

    /**
     * The sheet's lists: a tap on a row matters here, and on the skills page what their edit
     * views report.
     */
    private abstract static class SheetTapListener implements InventoryItemListener {
        @Override
        public void onItemBound(int position, View boundView, RecyclerEngine.RecyclerHolder holder) {
        }

        @Override
        public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder) {
            return false;
        }
    }

    /**
     * The sheet's dialogs: only their results matter here.
     */
    private abstract static class SheetDialogHost implements BaseDialog2.Host {
        @Override
        public BaseDialog2 getOverlay() {
            return null;
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }

        @Override
        public void onOverlayAttached(Activity activity, BaseDialog2 dialog) {
        }

        @Override
        public void onOverlayRestored(BaseDialog2 dialog, Bundle savedContent) {
        }

        @Override
        public void onOverlayDismissed() {
        }

        @Override
        public Bundle getOverlayState() {
            return null;
        }

        @Override
        public void onOverlayShown(BaseDialog2 dialog, Bundle savedContent) {
        }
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
        // New adds a skill or a feat, on their pages.
        menu.findItem(R.id.menu_new).setVisible(pager.getCurrentItem() >= 2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            // On the skills page edit switches the skills' edit views on and off.
            if (pager.getCurrentItem() == 2) {
                editingSkills = !editingSkills;
                reloadSheet();
            } else editCharacter();
            return true;
        }
        if (item.getItemId() == R.id.menu_new) {
            if (pager.getCurrentItem() == 3) chooseFeats();
            else showSkill(-1, -1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onRestAction(int which, Bundle args) {
        reloadSheet();
        return super.onRestAction(which, args);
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
