/*
 * Drives a two-step screen that creates a role-player character or edits an existing one, picked
 * by the int extra under EXTRA_TYPE. In create mode page1 collects edition, companion type and
 * sources, and goToSheetPage then shows page2 with a blank CharacterSheet; in edit mode the sheet
 * is loaded by characterId and page2 is shown at once. Class-level rows are views tagged with
 * their class id inside classLevelsContainer, and the domainSelections and prestigeSelections
 * Bundles are keyed by those ids. Field edits go through popups that write into characterData and
 * rebuild the card recycler through updateCursor. Saving validates the name, classes and required
 * fields, then hands the sheet, level values and both Bundles to an async task whose completion
 * sets the activity result and finishes.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class CreateCharacterActivity extends RolePlayerActivity implements DialogInterface.OnDismissListener, AppBarLayout.OnOffsetChangedListener, ConfirmDialog.DialogListener,
        ValueCallback, RolePlayerActivity.CardSelectionListener, ImageListener, ResultCallback2 {

    /**
     * Intent extra key that readIntent reads the mode from; EXTRA_ID below is read only when that
     * mode is MODE_EDIT.
     */
    public static String EXTRA_TYPE = "tipo";
    /**
     * Never assigned, so it holds the int default 0; mode also starts at 0, which means an intent
     * without EXTRA_TYPE runs the screen in create mode.
     */
    public static int MODE_CREATE;
    public static int MODE_EDIT = 1;
    public static String EXTRA_ID = "id";
    DicePanel dicePanel;
    CompanionTypeSelector typeSelector;
    SourceFilterPanel sourcesSelector;
    SkillBonusController skillsSelector;
    EditText nameInput;
    EditText infoInput;
    View revertInfoButton;
    RadioButton maleRadio;
    RadioButton femaleRadio;
    LoadingCircleImageView avatarImage;
    LoadingSquareImageView backgroundImage;
    /**
     * Working copy of the sheet being edited. setupToolbar creates one and every initCharacter
     * call replaces it, so setupSkills re-attaches the skills controller to the new object each
     * time.
     */
    CharacterSheet characterData;
    public int mode;
    public int characterId;
    EditText attackInput;
    /**
     * Keys are DOMAIN_KEY_PREFIX plus a class id and values are ArrayList<Integer> of chosen
     * domain ids; setDomains, loadClassRows and the row delete listener keep these entries in step
     * with the class rows.
     */
    Bundle domainSelections;
    /**
     * Keys are a class id as a string and values are the prestige class id chosen for it, or -1
     * when the first radio of the prestige popup is chosen.
     */
    Bundle prestigeSelections;
    /**
     * Rebuilt by each getPrestigeNames call in the same order as the spinner names, so spinner
     * position i and element i refer to the same class.
     */
    ArrayList prestigeClassIds;
    /**
     * Ids returned by queryClassIds for the current edition; hasSpecialClass matches row tags
     * against them, so updateClassIds must run before anything that depends on that test.
     */
    int[] classIds;
    String DOMAIN_KEY_PREFIX = "domini_";
    /**
     * Set only by the hit dice and damage saves, and passed as the last argument of
     * SaveCharacterTask2 when an existing character is saved.
     */
    boolean sheetChanged = false;
    Boolean homeAsUp;
    /**
     * Number of rows added through addClassRow and not yet deleted; several loops use it instead
     * of getChildCount, so it has to match the container's child count.
     */
    int classLevelCount;
    View avatarView;
    View backgroundView;
    private CollapsingToolbarLayout collapsingToolbar;
    private boolean appBarCollapsed = false;
    /**
     * -1 means the app bar's scroll range has not been read yet; onOffsetChanged caches it on its
     * first call.
     */
    private int totalScrollRange = -1;
    /**
     * 1 while page1 is shown and 2 for the sheet page; saved in onSaveInstanceState so the
     * restored screen reopens on the same page.
     */
    private int currentPage = 1;
    private EditionSelector editionSelector;
    private LinearLayout classLevelsContainer;
    private RecyclerView cardRecycler;
    private SheetRecyclerAdapter cardAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private View page1;
    private View page2;
    private NestedScrollView scrollView;
    private FormatEngine textStyler;
    private StatEditPopup classDialog;
    private ClassEditorPopup classEditor;
    private LinearLayout attacksContainer;
    /**
     * The plain Dialog last opened by a popup method. Each opener overwrites it, and onValueSet,
     * AttackWatcher, applyPrestigeSelection and saveAttacks look up views inside it, so they
     * expect the matching popup to be the current one.
     */
    private Dialog popupDialog;

    /**
     * Rewrites the companion and sources entries from the two selectors. Each key is removed first
     * so a cleared selection leaves nothing behind, then set again only when something is chosen;
     * e.g. companion id 12 is stored as the text "12", and sources get display key "except" in
     * exclude mode or "only" otherwise, which setupSources reads back.
     */
    private static void saveSelections(CharacterSheet characterData, CompanionTypeSelector typeSelector, SourceFilterPanel sourcesSelector) {

        characterData.removeValue("pg_companion_of");
        int subholderId = typeSelector.getSelectedCompanionId();

        if (subholderId != -1) {
            characterData.setValue("pg_companion_of", "Personaggi", "" + subholderId);
        }

        characterData.removeValue("sources_handbooks");

        if (sourcesSelector.hasSelection()) {
            CharacterStat sources = characterData.setValue("sources_handbooks", "Personaggi", sourcesSelector.getSelectedIdStrings());
            sources.setDisplayKey(sourcesSelector.isExcludeMode() ? "except" : "only");
        }

    }

    /**
     * Tracks whether the app bar is fully collapsed and invalidates the options menu only when
     * that state flips. Fully collapsed means the offset equals minus the cached range: with range
     * 300, offset -300 sums to 0 and sets collapsed; offset -120 clears a collapsed state, and
     * while already expanded it returns early so ordinary scroll events do not rebuild the menu.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        if (totalScrollRange == -1) {
            totalScrollRange = appBarLayout.getTotalScrollRange();
        }

        boolean collapsed;

        if (totalScrollRange + verticalOffset == 0) {
            collapsed = true;
        } else if (appBarCollapsed) {
            collapsed = false;
        } else {
            return;
        }

        appBarCollapsed = collapsed;

        // Makes onPrepareOptionsMenu run again, which shows the primary menu action only while
        // appBarCollapsed is true.
        invalidateOptionsMenu();

    }

    /**
     * Value callback for the dice popups. For flag modes 23 and 24 both save buttons of the
     * current popupDialog become visible only while the formula text is non-blank, which undoes
     * the GONE state set when the popup was built.
     */
    @Override
    public void onValueSet(int flagMode, Integer valueNumber, DiceFormula valueBonus) {

        if (flagMode == 23 || flagMode == 24) {

            Button saveButton = popupDialog.findViewById(R.id.bt_save);
            Button nextSaveButton = popupDialog.findViewById(R.id.saveAndNextPopup);
            // A null formula counts as no value, so the buttons are hidden rather than a null
            // dereference occurring.
            boolean hasValue = valueBonus != null && AppUtils.hasNonBlankText(valueBonus.toFormulaString());

            saveButton.setVisibility(hasValue ? View.VISIBLE : View.GONE);
            nextSaveButton.setVisibility(hasValue ? View.VISIBLE : View.GONE);

        }

    }

    /**
     * Shows a toast and closes without calling setResult, so the caller receives whatever result
     * was set last, RESULT_CANCELED from setupToolbar unless a later step changed it.
     */
    @Override
    public void onReset() {
        AppUtils.showToast(this, getString(R.string.background_content_updated));
        finish();
    }

    /**
     * Reads every attack row except the trailing one that addAttackRow keeps for the next entry.
     * With forNumeric each text goes through parseIntOr(0, ...); e.g. rows "5", "x" and an empty
     * last row give {"5", "0"}, and without forNumeric {"5", "x"}.
     */
    public String[] getAttackValues(boolean forNumeric) {

        String[] values = new String[attacksContainer.getChildCount() - 1];

        for (int i = 0; i < attacksContainer.getChildCount() - 1; i++) {

            String result = ((EditText) attacksContainer.getChildAt(i)).getText().toString();
            values[i] = forNumeric ? (AppUtils.parseIntOr(0, result) + "") : result;

        }
        return values;
    }

    /**
     * Collects column 0 of every row that getPsychicClassCursor returns for the current edition.
     * An empty cursor gives a zero-length array, which makes hasSpecialClass return false straight
     * away.
     */
    public int[] queryClassIds() {

        Cursor classesCursor = database.getPsychicClassCursor(false, edition);

        int[] ids = new int[classesCursor.getCount()];

        if (classesCursor.moveToFirst()) {

            for (int i = 0; i < classesCursor.getCount(); i++) {

                ids[i] = classesCursor.getInt(0);
                classesCursor.moveToNext();

            }

        }

        classesCursor.close();

        return ids;
    }

    /**
     * True as soon as any class row's tag matches an id in classIds. The answer picks the sheet
     * cursor in refreshCursor, the key lists advanceTo walks, and whether updatePower blanks the
     * power value or validateInput fills it with "0".
     */
    public boolean hasSpecialClass() {

        if (classIds.length == 0) {
            return false;
        }

        for (int i = 0; i < classLevelsContainer.getChildCount(); i++) {

            // Row tags hold the class id that addClassRow stored, so parsing the tag's text gives
            // that id back.
            int classTppk = Integer.parseInt(classLevelsContainer.getChildAt(i).getTag().toString());

            for (int j = 0; j < classIds.length; j++) {

                if (classIds[j] == classTppk) {
                    return true;
                }

            }

        }

        return false;
    }

    /**
     * Checks each class row in order and stops at the first problem, highlighting the row, showing
     * a snackbar and scrolling to the list. valid only turns true after a row passes both checks,
     * so an empty container falls through to the "at least a class" notice on the add button.
     */
    public boolean validateClasses() {

        boolean valid = false;

        for (int i = 0; i < classLevelsContainer.getChildCount(); i++) {

            View rowView = classLevelsContainer.getChildAt(i);
            int classTppk = Integer.parseInt(rowView.getTag().toString());

            String levelText = ((EditText) rowView.findViewById(R.id.editText)).getText().toString();

            // Text that does not parse counts as level 0 through the parseIntOr default, so "abc"
            // is rejected the same way as "" or "0".
            if (levelText.equals("") || AppUtils.parseIntOr(0, levelText) == 0) {

                AppUtils.animateView(this, rowView, R.anim.pulse_up_twice);
                AppUtils.showSnackbarShort(this, getString(R.string.no_level_inserted), true);
                AppUtils.collapseView(this, rowView);
                AppUtils.scrollToView(this, classLevelsContainer, scrollView);

                return false;

            }

            // Compares the row against every other counted row by id; e.g. two rows tagged 3 make
            // the first row find the second and report a duplicate, which also keeps collectValues
            // from merging two rows into one key.
            for (int j = 0; j < classLevelCount; j++) {

                View comparedView = classLevelsContainer.getChildAt(j);

                if (comparedView != rowView) {

                    if (classTppk == Integer.parseInt(comparedView.getTag().toString())) {

                        AppUtils.animateView(this, comparedView, R.anim.pulse_up_twice);
                        AppUtils.showSnackbarShort(this, getString(R.string.double_selected_class), true);
                        AppUtils.collapseView(this, comparedView);
                        AppUtils.scrollToView(this, classLevelsContainer, scrollView);

                        return false;

                    }

                }

            }

            valid = true;

        }

        if (!valid) {

            AppUtils.collapseView(this, page2.findViewById(R.id.add_class));

            AppUtils.scrollAndNotify(this, page2.findViewById(R.id.add_class), R.anim.pulse_up_twice,
                    getString(R.string.at_least_a_class), scrollView, false, 1);

            return false;
        }

        return true;
    }

    /**
     * Opens the system image picker for the avatar with request code 20, only when
     * checkImagePermission passes for code 19. Failing to start the picker is logged and otherwise
     * ignored.
     */
    public void pickImage() {

        if (AppUtils.checkImagePermission(this, 19)) {

            try {

                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        20);

            } catch (Exception e) {
                AppUtils.logActivityMessage(this, e.getMessage());
                e.printStackTrace();
            }

        }

    }

    /**
     * Same as pickImage but for the sheet background, using permission code 22 and request code
     * 23.
     */
    public void pickBackground() {

        if (AppUtils.checkImagePermission(this, 22)) {

            try {

                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        23);

            } catch (Exception e) {
                AppUtils.logActivityMessage(this, e.getMessage());
                e.printStackTrace();
            }

        }

    }

    /**
     * -1 stands for no class, so the domain picker opens only for a real class id.
     */
    public void onDomainsClicked(int subholderId) {

        if (subholderId != -1) {
            openDomainPicker(subholderId);
        }

    }

    /**
     * -1 stands for no class, so the prestige picker opens only for a real class id.
     */
    public void onPrestigeSelected(int subholderId) {

        if (subholderId != -1) {
            openPrestigePicker(subholderId);
        }

    }

    /**
     * Handles the option bubble shown by openIconOptions and openBackgroundOptions.
     * bubbleFragment.hide returns a delay and the chosen action waits that long, so the picker or
     * removal starts after the bubble has gone; options 2 and 4 pick a new icon or background, 1
     * and 3 remove them.
     */
    @Override
    public void onResult(int option, Bundle data) {

        int delay = bubbleFragment.hide();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                switch (option) {

                    case 2:
                        pickImage();
                        break;

                    case 1:
                        removeIcon();
                        break;

                    case 4:
                        pickBackground();
                        break;

                    case 3:
                        removeBackground();
                        break;

                }

            }

        }, delay);
    }

    /**
     * Shows a row's domains button only when getDomains returns at least one row for the class,
     * closing the cursor right after that check. The click listener captures this class id; a
     * hidden button gets its listener cleared so it holds no stale id.
     */
    public void updateDomainsButton(int subholderId, View btnDomains) {

        Cursor domainCursor = database.getDomains(subholderId, true, false);
        boolean showButton = domainCursor.moveToFirst();
        domainCursor.close();

        if (showButton) {

            btnDomains.setVisibility(View.VISIBLE);

            btnDomains.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDomainsClicked(subholderId);
                }
            });

        } else {

            btnDomains.setVisibility(View.GONE);
            btnDomains.setOnClickListener(null);

        }

    }

    /**
     * Same pattern as updateDomainsButton, gated by database.hasPrestigeOption for the class id.
     */
    public void updatePrestigeButton(int subholderId, View btnPrestige) {

        if (database.hasPrestigeOption(subholderId)) {

            btnPrestige.setVisibility(View.VISIBLE);

            btnPrestige.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrestigeSelected(subholderId);
                }
            });

        } else {

            btnPrestige.setVisibility(View.GONE);
            btnPrestige.setOnClickListener(null);

        }
    }

    /**
     * Puts characterName into nameInput with touch focus off while the text is set, then, only
     * when editing, rebuilds rows and selections from the character's class rows. A
     * TppkCheVieneSpecializzato of -1 adds a plain row, 1 adds a row and stores tppk_specializzato
     * as that row's prestige choice, and any other value is a domain filed under DOMAIN_KEY_PREFIX
     * plus tppk_specializzato.
     */
    public void loadClassRows(boolean isEditing) {

        nameInput.setFocusableInTouchMode(false);
        nameInput.setText(characterName);
        AppUtils.enableFocusInTouchMode(nameInput, 100);

        if (isEditing) {

            Cursor charClassesCursor = database.getCharacterClasses(characterId, true);
            charClassesCursor.moveToFirst();

            for (int i = 0; i < charClassesCursor.getCount(); i++) {

                int subholderId = charClassesCursor.getInt(charClassesCursor.getColumnIndex("_id"));
                int isPrestige = charClassesCursor.getInt(charClassesCursor.getColumnIndex("TppkCheVieneSpecializzato"));
                int prestigeTppk = charClassesCursor.getInt(charClassesCursor.getColumnIndex("tppk_specializzato"));

                if (isPrestige == -1) {

                    addClassRowFromCursor(charClassesCursor);

                } else if (isPrestige == 1) {

                    addClassRowFromCursor(charClassesCursor);
                    prestigeSelections.putInt(subholderId + "", prestigeTppk);

                } else {

                    String domainKey = DOMAIN_KEY_PREFIX + prestigeTppk;

                    // The list is created on the first domain seen for a key, so later domains for
                    // the same class append to it instead of replacing it.
                    if (!domainSelections.containsKey(domainKey)) {
                        domainSelections.putIntegerArrayList(domainKey, new ArrayList<Integer>());
                    }

                    domainSelections.getIntegerArrayList(domainKey).add(subholderId);

                }

                charClassesCursor.moveToNext();
            }

            charClassesCursor.close();
        }

    }

    /**
     * Rebuilds the sheet cards for the current special-class state; called after every change that
     * can alter the visible fields.
     */
    private void updateCursor() {
        refreshCursor(hasSpecialClass());
    }

    /**
     * Deletes the current character through DeleteDataTask; on completion the result Bundle's
     * nuovaChiavePg, or -1 when absent, decides what onCharacterDeleted does.
     */
    public void deleteCharacter() {

        String idString = characterId + "";

        new DeleteDataTask(asyncFragment, new ExportListener() {

            @Override
            public void onTaskComplete(AsyncTask task, Bundle data, Activity target) {

                int nextCharacterId = data.getInt("nuovaChiavePg", -1);

                onCharacterDeleted(nextCharacterId);

            }

        }, idString);

    }

    /**
     * With no next character the stored last character is cleared and result 7 is set; otherwise
     * nextCharacterId is saved as the last character and result 6 is set. Both paths mark the
     * party obsolete before finishing.
     */
    private void onCharacterDeleted(int nextCharacterId) {

        int result;

        if (nextCharacterId == -1) {

            clearLastCharacter();
            PartyEngine.savePartyObsolete(this, true);
            result = 7;

        } else {

            saveLastCharacter(nextCharacterId);
            PartyEngine.savePartyObsolete(this, true);
            result = 6;

        }

        setResult(result);
        finish();

    }

    /**
     * On page1 the FAB moves to the sheet page; on page2 it collapses and saves by mode,
     * checkAndCreate(null) for a new character and trySaveNew for an existing one.
     */
    public void onFabClicked() {

        if (page1.getVisibility() == View.VISIBLE) {

            goToSheetPage();

        } else {

            AppUtils.collapseView(this, fab);

            if (mode == MODE_CREATE) {
                checkAndCreate(null);
            } else if (mode == MODE_EDIT) {
                trySaveNew();
            }

        }

    }

    /**
     * Long-press hint for the FAB: "next" on page1, "save" on page2, matching what onFabClicked
     * does there.
     */
    public void showPrimaryHint() {
        AppUtils.showToast(this, getString(page1.getVisibility() == View.VISIBLE ? R.string.next : R.string.save));
    }

    /**
     * Maps each counted row's class id, as a string key, to its raw level text; e.g. rows tagged 4
     * and 9 with levels "3" and "" give {"4": "3", "9": ""}. Both create and edit saves pass this
     * to their task, and addClassLevel passes it to the class editor.
     */
    public ContentValues collectValues() {

        ContentValues levels = new ContentValues();

        for (int i = 0; i < classLevelCount; i++) {
            levels.put(Integer.parseInt(classLevelsContainer.getChildAt(i).getTag().toString()) + "",
                    ((EditText) classLevelsContainer.getChildAt(i).findViewById(R.id.editText)).getText().toString());
        }

        return levels;
    }

    /**
     * Side effect: replaces prestigeClassIds with the ids of rows for which
     * database.isPrestigeClass is true, in the same order as the returned names, so the spinner in
     * openPrestigePicker and applyPrestigeSelection can map positions to ids.
     */
    public String[] getPrestigeNames() {

        ArrayList<String> names = new ArrayList<>();
        prestigeClassIds = new ArrayList<>();

        for (int i = 0; i < classLevelCount; i++) {

            int subholderId = Integer.parseInt(classLevelsContainer.getChildAt(i).getTag().toString());

            if (database.isPrestigeClass(subholderId)) {
                names.add(database.getRoleName(subholderId));
                prestigeClassIds.add(subholderId);
            }

        }

        return names.toArray(new String[names.size()]);
    }

    /**
     * Shows the "character deleted" snackbar only when the intent's notifica extra equals
     * "cancellato"; the null checks let intents without extras pass silently.
     */
    public void showDeletedNotice() {

        if (getIntent().getExtras() != null && getIntent().getExtras().getString("notifica") != null) {

            if (getIntent().getExtras().getString("notifica").equals("cancellato")) {
                AppUtils.showSnackbarLong(this, getString(R.string.character_deleted_2), true);
            }

        }

    }

    /**
     * Watches every attack row in the attacks popup. Text in the newest row appends another row,
     * clearing a focused row that is not last removes it, and each change refreshes the preview
     * with the numeric values joined and commas replaced by " | ".
     */
    public class AttackWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            try {

                // attackInput is reassigned on each addAttackRow, so only typing into the newest
                // row grows the list.
                boolean hasContent = AppUtils.hasNonBlankText(attackInput.getText().toString());

                if (hasContent) {
                    addAttackRow();
                }

            } catch (NumberFormatException e) {
            }

            // With a single row there is nothing to remove, so the cleanup only runs when more
            // than one row exists.
            if (attacksContainer.getChildCount() > 1) {

                EditText focusedAttack = (EditText) attacksContainer.getFocusedChild();
                boolean hasContent = AppUtils.hasNonBlankText(focusedAttack.getText().toString());
                // The focused row counts as last when its hashCode equals the hashCode of the
                // container's last child.
                boolean isLastRow = focusedAttack.hashCode() == attacksContainer.getChildAt(attacksContainer.getChildCount() - 1).hashCode();

                if (!hasContent && !isLastRow) {
                    attacksContainer.removeView(focusedAttack);
                }

            }

            TextView previewView = popupDialog.findViewById(R.id.txt3);
            previewView.setText(AppUtils.joinStrings(getAttackValues(true)).replace(",", " | "));
        }
    }

    /**
     * Delete handler of one class row. Besides removing the row it drops the class's domain list,
     * its own prestige choice and every other class's prestige entry that pointed to this class
     * id, so no selection outlives the row.
     */
    public class ClickListener implements View.OnClickListener {

        int subholderId;
        View rowView;

        ClickListener(int id, View row) {

            subholderId = id;
            rowView = row;

        }

        @Override
        public void onClick(View v) {

            dismissPreviewIfShown();

            if (domainSelections != null) {
                domainSelections.remove(DOMAIN_KEY_PREFIX + subholderId);
            }

            if (prestigeSelections != null) {

                prestigeSelections.remove(subholderId + "");
                // Keys are copied into an array first so entries can be removed while looping over
                // them.
                String[] keys = prestigeSelections.keySet().toArray(new String[0]);

                for (String key : keys) {

                    if (prestigeSelections.getInt(key) == subholderId) {
                        prestigeSelections.remove(key);
                    }

                }

            }

            classLevelsContainer.removeView(rowView);
            // Keeps the count in step with the views, since loops such as collectValues and
            // validateClasses bound themselves by classLevelCount.
            classLevelCount--;

            markChanged();
            // Removing a row can remove the last special class, so power and the cards are
            // recomputed.
            updatePower();

        }
    }

    /**
     * Opens StatEditPopup for one sheet key after closing other popups. onOverlayAttached stores
     * the popup in the classDialog of the activity passed in, which dismissPopups checks; action 1
     * saves the value and proficiency flag, action 2 saves and opens the next field through
     * advanceTo.
     */
    private void openStatEditor(String statType) {

        dismissPopups();

        new StatEditPopup().show(new BaseDialog2.DialogListener() {

            @Override
            public void onOverlayDismissed() {
                collapseFab();
            }

            @Override
            public BaseDialog2 getOverlay() {
                return classDialog;
            }

            @Override
            public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstanceState) {
            }

            @Override
            public Bundle getOverlayState() {
                return null;
            }

            @Override
            public boolean onBackPressed() {
                return false;
            }

            @Override
            public void onOverlayAttached(Activity context, BaseDialog2 dialog) {
                ((CreateCharacterActivity) context).classDialog = (StatEditPopup) dialog;
            }

            @Override
            public void onOverlayRestored(BaseDialog2 dialog, Bundle enableResults) {
            }

            @Override
            public void onResult(int action, Bundle data, BaseDialog2 dialogFragment, Activity context) {

                String statValue = StatEditPopup.getStatValue(data);
                boolean isProficient = StatEditPopup.isProficient(data);

                switch (action) {

                    case 1:
                        ((CreateCharacterActivity) context).saveStat(statType, statValue, isProficient, false);
                        break;

                    case 2:
                        ((CreateCharacterActivity) context).saveStat(statType, statValue, isProficient, true);
                        break;

                }

            }

        }, getSupportFragmentManager(), statType, characterData);

    }

    /**
     * Routes a sheet key to its editor: hit_dice, damage and attacks have their own popups,
     * more_info only focuses the info field, and every other key goes to the generic stat editor.
     */
    private void openField(String type) {

        switch (type) {

            case "hit_dice":
                openHitDiceDialog();
                break;

            case "damage":
                openDamageDialog();
                break;

            case "attacks":
                openAttacksDialog();
                break;

            case "more_info":
                infoInput.requestFocus();
                break;

            default:
                openStatEditor(type);
                break;

        }

    }

    /**
     * First call builds the adapter, its click listener and a staggered grid sized from
     * span_colonne_scheda; later calls only swap in the new cursor. The grid refuses scrolling in
     * both directions so the surrounding NestedScrollView does all the scrolling.
     */
    private void refreshCursor(boolean hasSpecialClass) {

        Cursor sheetCursor = characterData.getSheetCursor(hasSpecialClass);

        if (cardAdapter == null) {

            cardAdapter = new SheetRecyclerAdapter(this, false, sheetCursor, 0);
            cardAdapter.setItemListener(new InventoryItemListener() {
                @Override
                public void onItemBound(int action, View view, RecyclerEngine.RecyclerHolder holder) {
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder item) {
                    return false;
                }

                @Override
                public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {

                    nameInput.clearFocus();

                    // Only type-0 cards open an editor. Their item id indexes
                    // CharacterStat.ALL_STAT_KEYS.
                    if (holder.viewType == 0) {

                        try {

                            // A failed lookup or cast is logged and the click does nothing.
                            String statKey = (String) CharacterStat.ALL_STAT_KEYS.get((int) cardAdapter.getItemIdOf(holder));
                            openField(statKey);

                        } catch (Exception e) {
                            AppUtils.logDebug("CreateCharacterActivity error onRecyclerClick: " + e.getMessage());
                        }

                    }

                }
            });

            int cardSpan = getResources().getInteger(R.integer.span_colonne_scheda);

            layoutManager = new StaggeredGridLayoutManager(cardSpan, StaggeredGridLayoutManager.VERTICAL) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }

                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }
            };

            cardRecycler.setLayoutManager(layoutManager);
            cardRecycler.setAdapter(cardAdapter);

        } else {
            cardAdapter.swapCursor(sheetCursor, false, true, false);
        }

    }

    /**
     * Clears the stored icon; refreshIcon(true) reloads the default image and marks the sheet
     * changed.
     */
    private void removeIcon() {

        characterData.setBlobValue("pg_icon", null);
        refreshIcon(true);

    }

    /**
     * Clears the stored background; refreshBackground(true) reloads it and marks the sheet
     * changed.
     */
    private void removeBackground() {

        characterData.setBlobValue("pg_background", null);
        refreshBackground(true);

    }

    /**
     * FAB click listener installed by onCreate through setFabListeners.
     */
    public class CreateListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onFabClicked();
        }
    }

    /**
     * FAB long-press listener; returns true so the long press is consumed after showing the hint.
     */
    public class LongClickLoader implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            showPrimaryHint();
            return true;
        }
    }

    /**
     * Billing callbacks only feed the license notice: setup failure, purchase failure, or a
     * restore that ends without a full purchase all call checkLicense, and the other callbacks do
     * nothing.
     */
    private BillingBaseActivity.PurchaseListener createPurchaseListener() {

        return new BillingBaseActivity.PurchaseListener() {

            @Override
            public void onSetupFailed() {
                checkLicense();
            }

            @Override
            public void onBillingReady() {
            }

            @Override
            public void onRestoreFinished() {
                if (!hasFullPurchase()) {
                    checkLicense();
                }
            }

            @Override
            public void onPurchaseFailed() {
                checkLicense();
            }

            @Override
            public void onPurchaseSuccess() {
            }

            @Override
            public void onFullPurchaseChanged(boolean purchased) {
            }
        };

    }

    /**
     * Extra listener passed to ClassEditorPopup; its only effect is resetting the sources panel
     * when a result with action 3 arrives.
     */
    private BaseDialog2.DialogListener createSheetListener() {

        return new BaseDialog2.DialogListener() {
            @Override
            public void onOverlayDismissed() {
            }

            @Override
            public BaseDialog2 getOverlay() {
                return null;
            }

            @Override
            public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstanceState) {
            }

            @Override
            public Bundle getOverlayState() {
                return null;
            }

            @Override
            public boolean onBackPressed() {
                return false;
            }

            @Override
            public void onOverlayAttached(Activity context, BaseDialog2 dialog) {
            }

            @Override
            public void onOverlayRestored(BaseDialog2 dialog, Bundle enableResults) {
            }

            @Override
            public void onResult(int action, Bundle result, BaseDialog2 dialogFragment, Activity context) {

                if (action == 3) {
                    sourcesSelector.reset();
                }

            }
        };

    }

    /**
     * Each refresh method below gives its selector a new Toggle whose isEnabled call marks the
     * sheet changed and returns true.
     */
    private void refreshTypeSelector() {

        if (typeSelector != null) {
            typeSelector.setListener(createToggle(3));
        }

    }

    private void refreshSkills() {

        if (skillsSelector != null) {
            skillsSelector.setListener(createToggle(2));
        }

    }

    private void refreshSourcesSelector() {

        if (sourcesSelector != null) {
            sourcesSelector.setListener(createToggle(1));
        }

    }

    /**
     * New characters get the sources panel on page1's root, existing ones on page2's container.
     * Saved panel state wins when present; otherwise an existing character's stored
     * sources_handbooks are applied, or the panel is reset when none is stored.
     */
    private void setupSources(boolean isNewCharacter, Bundle instanceState) {

        Bundle sourcesState = instanceState != null ? instanceState.getBundle("statoSourcesSelector") : null;

        if (isNewCharacter) {

            sourcesSelector = new SourceFilterPanel(this, page1.findViewById(R.id.v_sources_root), edition,
                    sourcesState);

        } else {

            sourcesSelector = new SourceFilterPanel(this, page2.findViewById(R.id.v_char_sources_container), edition,
                    sourcesState);

            if (sourcesState == null) {

                CharacterStat sources = characterData.getValue("sources_handbooks");

                if (sources == null) {

                    sourcesSelector.reset();

                } else {

                    // The stored labels are the selected source ids as text, parsed to integers
                    // for the panel and also looked up as names for its summary.
                    String[] sourcesHolder = sources.getLabels(null);

                    ArrayList sourcesList = toIntList(sourcesHolder);
                    String sourcesNames = readSourceNames(sourcesHolder);

                    // A label equal to "only", including the case where getLabelOr falls back to
                    // it, restores an inclusive selection; "except", as written by saveSelections,
                    // restores an exclusion.
                    if (sources.getLabelOr("only").equals("only")) {
                        sourcesSelector.setOnlySelection(sourcesList, sourcesNames);
                    } else {
                        sourcesSelector.setExcludeSelection(sourcesList, sourcesNames);
                    }

                }

            }

        }

        refreshSourcesSelector();
    }

    /**
     * Call order matters here. readIntent fixes mode before configure and the create or edit
     * branch, and setupToolbar creates characterData before anything reads it. A recreated create
     * flow returns early because onRestoreInstanceState builds its selectors, rows and sheet, and
     * its initCharacter call also sets up the skills controller.
     */
    @Override
    protected void onCreate(Bundle savedState) {

        readIntent();
        boolean isCreateFlow = mode == MODE_CREATE;
        configure(false, R.layout.edit_sheet, R.style.MioTemaScheda_Scuro, this, createPurchaseListener())
                .setCoordinatorEnabled(true).disableWarning().setFabListeners(new CreateListener(), new LongClickLoader());

        super.onCreate(savedState);
        setupToolbar(isCreateFlow);
        bindViews();
        setupTextStyler();

        // An edition of -1 falls back to 0 before any selector or query uses it.
        if (edition == -1) {
            edition = 0;
        }

        if (isCreateFlow) {

            if (savedState != null) {
                return;
            }

            setupEditionSelector();
            showDeletedNotice();
            showCreateStep(false);
            setupTypeSelector(true, savedState);
            setupSources(true, savedState);

        } else {

            // With saved state the sheet is rebuilt from that state in onRestoreInstanceState
            // instead of reloading it from the database here.
            if (savedState == null) {

                initCharacter(false, true, true, null);
                showSheetPage(false);

            }

            setupTypeSelector(false, savedState);
            setupSources(false, savedState);

        }

        setupSkills();

    }

    /**
     * New characters get the selector on page1 with no character id. In edit mode without saved
     * state, the stored pg_companion_of id, default -1, is preselected; with saved state the
     * selector restores its own choice, so no id is forced.
     */
    private void setupTypeSelector(boolean isNewCharacter, Bundle instanceState) {

        Bundle typeState = instanceState != null ? instanceState.getBundle("statoTypeSelector") : null;

        if (isNewCharacter) {

            typeSelector = new CompanionTypeSelector(this, page1.findViewById(R.id.v_char_type_root), edition, null, typeState);

        } else {

            typeSelector = new CompanionTypeSelector(this, page2.findViewById(R.id.v_char_type_container), edition, characterId,
                    typeState);

            int subholderId = typeState == null ? characterData.getParsedIntValue("pg_companion_of", -1) : -1;

            if (subholderId != -1) {
                typeSelector.selectCompanion(true, subholderId);
            }

        }

        refreshTypeSelector();
    }

    /**
     * Reuses an existing controller and points it at the current characterData, because
     * initCharacter replaces that object; the first call builds the controller.
     */
    private void setupSkills() {

        if (skillsSelector != null) {
            skillsSelector.attachSheet(characterData);
        } else {
            skillsSelector = new SkillBonusController(this, findViewById(R.id.skills_parameters_container), edition,
                    characterData);
        }

        refreshSkills();
    }

    /**
     * Hooks the formatting toolbar to the info field; the name field is passed as a separate view
     * group to bindTouchListeners.
     */
    private void setupTextStyler() {

        textStyler = new FormatEngine(this);
        textStyler.configureDefault(infoInput, findViewById(R.id.format_container), null, true, true);

        textStyler.bindTouchListeners(new View[]{infoInput}, new View[]{ infoInput }, null, new View[]{ nameInput });
    }

    /**
     * Only selector 1 changes apply an edition, pushing it to the companion, sources and skills
     * selectors; the listener returns false on every path.
     */
    private void setupEditionSelector() {

        editionSelector = new EditionSelector(this, null, false, findViewById(R.id.editionSelectorContainer), edition, new EditionSelector.EditionListener() {
            @Override
            public boolean onSelectionChanged(int selector, Bundle result) {

                if (selector == 1) {
                    applyEdition(editionSelector.getSelectedId());
                }

                return false;
            }
        });

    }

    /**
     * Besides the title, creates the first CharacterSheet, clears class counters and Bundles
     * without touching views, and sets RESULT_CANCELED as the default result. Create mode shows
     * the up button only when the homeAsUp extra is true, edit mode always; homeAsUp later decides
     * in finishWithResult whether creation ends with a result code or opens SheetActivity.
     */
    public void setupToolbar(boolean isCreateFlow) {

        characterData = new CharacterSheet(getApplicationContext(), true);

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        appBar.addOnOffsetChangedListener(this);

        if (isCreateFlow) {
            collapsingToolbar.setTitle(getString(R.string.create_your_character));
            homeAsUp = getIntent().getBooleanExtra("homeAsUp", false);
        } else {

            collapsingToolbar.setTitle(getString(R.string.menu_edit_char));
            homeAsUp = true;

        }

        setupActionBar(homeAsUp);
        resetClassLevels(false);
        setResult(RESULT_CANCELED);

    }

    /**
     * Changes the working edition and pushes it to all three page-1 selectors; called from the
     * edition selector listener.
     */
    private void applyEdition(int newEdition) {

        edition = newEdition;
        typeSelector.setup(newEdition, null);
        sourcesSelector.setManualId(newEdition);
        skillsSelector.setMode(newEdition);

    }

    private void setupActionBar(boolean homeAsUp) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
        getSupportActionBar().setDisplayShowHomeEnabled(homeAsUp);
    }

    /**
     * mode changes only when EXTRA_TYPE is present and not -1; with no extra mode stays 0, create
     * mode. An edit intent without EXTRA_ID leaves characterId at -1.
     */
    public void readIntent() {

        if (getIntent().getIntExtra(EXTRA_TYPE, -1) != -1) {
            mode = getIntent().getIntExtra(EXTRA_TYPE, -1);
        }

        if (mode == MODE_EDIT) {

            characterId = getIntent().getIntExtra(EXTRA_ID, -1);
        }

    }

    /**
     * In create mode only, shows the no-license snackbar when getLevelRows(-1, ...) returns any
     * row, the same query checkAndCreate uses before it needs a full purchase.
     */
    private void checkLicense() {

        if (mode == MODE_CREATE) {

            Cursor cursor = database.getLevelRows(-1, false, null, null, false, null);

            if (cursor.moveToFirst()) {
                AppUtils.showSnackbarShort(this, getString(R.string.settings_nolicense_createcharacter), true);
            }

        }

    }

    /**
     * Looks up page views once; most live under page2, while scrollView and the FAB-related parts
     * are looked up at the activity level. Also wires the image, gender, revert and add-class
     * listeners.
     */
    private void bindViews() {

        page1 = findViewById(R.id.page1);
        page2 = findViewById(R.id.page2);
        nameInput = (EditText) page2.findViewById(R.id.valueCharName);
        infoInput = (EditText) page2.findViewById(R.id.txtInfo);
        revertInfoButton = page2.findViewById(R.id.imgRevertInfo);
        avatarView = page2.findViewById(R.id.sheet_avatar);
        backgroundView = page2.findViewById(R.id.sheet_background);
        avatarImage = (LoadingCircleImageView) page2.findViewById(R.id.sheet_avatar_img);
        backgroundImage = (LoadingSquareImageView) page2.findViewById(R.id.sheet_bg_img);
        maleRadio = (RadioButton) page2.findViewById(R.id.rbMale);
        femaleRadio = (RadioButton) page2.findViewById(R.id.rbFemale);
        classLevelsContainer = (LinearLayout) page2.findViewById(R.id.linear);
        scrollView = (NestedScrollView) findViewById(R.id.nested);
        cardRecycler = (RecyclerView) page2.findViewById(R.id.recycler1);
        avatarImage.setDefaultBorder(0);

        // On API 21 and above the card recycler stops nested scrolling so it scrolls as part of
        // the outer NestedScrollView.
        if (AppUtils.isApiAtLeast(21)) {
            cardRecycler.setNestedScrollingEnabled(false);
        }

        infoInput.setFocusable(true);
        infoInput.setFocusableInTouchMode(true);
        infoInput.setEnabled(true);

        revertInfoButton.setVisibility(View.VISIBLE);

        // The revert button asks for confirmation before replacing the info text with the
        // template.
        revertInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                revertInfo(true);
            }

        });

        // Adding a class first hides any info preview, then opens the class editor.
        page2.findViewById(R.id.add_class).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissPreviewIfShown();
                addClassLevel();

            }

        });

        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openIconOptions();
            }

        });

        backgroundView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openBackgroundOptions();
            }

        });

        // A radio writes its gender only when it becomes checked, so the pair never writes twice
        // for one change.
        maleRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    saveGender(true);
                }

            }

        });

        femaleRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    saveGender(false);
                }

            }

        });

    }

    /**
     * A missing pgprefs_genere is stored as "M" first, so the sheet holds a value afterwards. Only
     * "F" in any case checks the female radio; any other text checks the male one.
     */
    private void restoreGender() {

        String genderPrefValue = characterData.getTextValue("pgprefs_genere", null);

        if (genderPrefValue == null) {

            saveGender(true);

            genderPrefValue = "M";

        }

        boolean isFemale = genderPrefValue.equalsIgnoreCase("F");

        (isFemale ? femaleRadio : maleRadio).setChecked(true);

    }

    /**
     * Reloads the background from the sheet; hasContent true marks the sheet changed, false is
     * used during loading.
     */
    private void refreshBackground(boolean hasContent) {

        byte[] image = characterData.getBlobValue("pg_background", null);
        backgroundImage.controller.loadFromByteArray(image, 4);

        if (hasContent) {
            markChanged();
        }

    }

    /**
     * Reloads the avatar from the sheet; hasContent true marks the sheet changed, false is used
     * during loading.
     */
    private void refreshIcon(boolean hasContent) {

        byte[] image = characterData.getBlobValue("pg_icon", null);
        avatarImage.loader.loadFromByteArray(image, 4, 1, 2);

        if (hasContent) {
            markChanged();
        }

    }

    /**
     * Called from initCharacter after a sheet load, so both images load with hasContent false and
     * do not mark the sheet changed.
     */
    private void resetVisuals() {

        refreshIcon(false);
        refreshBackground(false);
        restoreGender();

    }

    /**
     * Central sheet load. reset builds a blank sheet from buildSheetKeys and clears class rows;
     * otherwise restore true loads characterId from the database and restore false takes the saved
     * state Bundle, and class rows then come from loadClassRows, which only queries when restore
     * is true. Cards, info text, skills and images are refreshed afterwards, and runSetup adds
     * change tracking to the inputs.
     */
    private void initCharacter(boolean reset, boolean runSetup, boolean restore, Bundle instanceState) {

        // Runs first because updateCursor below calls hasSpecialClass, which reads classIds.
        updateClassIds();

        characterData = new CharacterSheet(getApplicationContext(), true);

        if (reset) {

            resetClassLevels(true);

            characterData.init(edition, buildSheetKeys());

        } else {

            if (restore) {
                characterData.load(characterId, edition, false, true, false);
            } else {
                characterData.restoreState(instanceState);
            }

            characterName = characterData.getCharacterName();

            loadClassRows(restore);

        }

        updateCursor();
        refreshMoreInfo();
        setupSkills();
        resetVisuals();

        if (runSetup) {
            trackInputs();
        }

    }

    /**
     * Refreshes each row's class name and button visibility after the class editor reports
     * changes, keeping the row tags and level texts as they are.
     */
    private void refreshClassLabels() {

        for (int i = 0; i < classLevelCount; i++) {

            View rowView = classLevelsContainer.getChildAt(i);
            int subholderId = Integer.parseInt(rowView.getTag().toString());

            TextView className = rowView.findViewById(R.id.txt1);
            className.setText(database.getRoleName(subholderId));

            View domainsButton = rowView.findViewById(R.id.btn_domains);
            View prestigeButton = rowView.findViewById(R.id.btn_prestige);

            updateDomainsButton(subholderId, domainsButton);
            updatePrestigeButton(subholderId, prestigeButton);

        }

    }

    /**
     * Each move to page2 builds a fresh blank sheet with the current edition, so the sheet is
     * always started over from page1's choices.
     */
    private void goToSheetPage() {

        showSheetPage(true);

        initCharacter(true, true, false, null);
    }

    /**
     * Switches to page1, disables the scroll view and sets the done icon on the FAB; animate
     * chooses animated or instant page swaps.
     */
    private void showCreateStep(boolean animate) {

        currentPage = 1;

        scrollView.setEnabled(false);
        fab.setImageResource(R.drawable.ic_done_white_48dp);

        dismissPreviewIfShown();

        if (!animate) {

            page1.setVisibility(View.VISIBLE);
            page2.setVisibility(View.GONE);

        } else {

            AppUtils.animateExit(this, page2, 0);
            AppUtils.animateEnter(this, page1, 0);

        }
    }

    /**
     * Switches to page2 with scrolling enabled and the save icon on the FAB; currentPage 2 is what
     * onSaveInstanceState records.
     */
    private void showSheetPage(boolean animate) {

        currentPage = 2;
        scrollView.setEnabled(true);

        fab.setImageResource(R.drawable.ic_save_white_48dp);

        if (!animate) {

            page1.setVisibility(View.GONE);
            page2.setVisibility(View.VISIBLE);

        } else {

            AppUtils.animateExit(this, page1, 0);
            AppUtils.animateEnter(this, page2, 0);

        }

    }

    /**
     * The returned Toggle marks the sheet changed whenever its isEnabled is asked and always
     * answers true.
     */
    private Toggle createToggle(int mode) {

        return new Toggle() {

            @Override
            public boolean isEnabled() {

                markChanged();
                return true;

            }
        };

    }

    /**
     * Stores "M" or "F" under pgprefs_genere; hides any info preview first.
     */
    private void saveGender(boolean isMale) {

        dismissPreviewIfShown();

        String value = isMale ? "M" : "F";

        characterData.setValue("pgprefs_genere", "Personaggi", value);

    }

    /**
     * Without a stored icon the picker opens directly; otherwise a bubble anchored at the avatar's
     * screen position offers option 2 to pick and 1 to restore, both handled in onResult.
     */
    private void openIconOptions() {

        dismissPreviewIfShown();

        if (characterData.getBlobValue("pg_icon", null) == null) {
            pickImage();
        } else {

            int[] position = {0, 0};
            avatarView.getLocationOnScreen(position);
            bubbleFragment.show(this, new int[]{2, 1},
                    new int[]{R.drawable.ic_account_circle_white_48dp, R.drawable.ic_undo_white_48dp},
                    new String[]{getString(R.string.sheet_images_pick), getString(R.string.sheet_images_restore)},
                    new String[]{getString(R.string.sheet_images_pick_sub), getString(R.string.sheet_images_restore_sub)}, null, BubbleFragment.DEFAULT_MODE, position[0], position[1]);

        }

    }

    /**
     * Without a stored background the picker opens directly; otherwise the bubble offers option 4
     * to pick and 3 to restore, anchored at the background view.
     */
    private void openBackgroundOptions() {

        dismissPreviewIfShown();

        if (characterData.getBlobValue("pg_background", null) == null) {
            pickBackground();
        } else {

            int[] position = {0, 0};
            backgroundView.getLocationOnScreen(position);
            bubbleFragment.show(this, new int[]{4, 3},
                    new int[]{R.drawable.ic_photo_white_48dp, R.drawable.ic_undo_white_48dp},
                    new String[]{getString(R.string.sheet_images_pick), getString(R.string.sheet_images_restore)},
                    new String[]{getString(R.string.sheet_images_pick_sub), getString(R.string.sheet_images_restore_sub)}, null, BubbleFragment.DEFAULT_MODE, position[0], position[1]);

        }

    }

    /**
     * Missing or blank more_info falls back to the template. The preview watcher is detached
     * around setText so setting the text does not pass through it, then attached again.
     */
    private void refreshMoreInfo() {

        String info = characterData.getTextValue("more_info", SheetActivity.buildMoreInfoTemplate(this));

        if (!AppUtils.hasNonBlankText(info)) {
            info = SheetActivity.buildMoreInfoTemplate(this);
        }

        textStyler.attachPreviewWatcher(false, infoInput);
        infoInput.setText(info);
        textStyler.attachPreviewWatcher(true, infoInput);
    }

    private String getInfoText() {
        return infoInput.getText().toString();
    }

    // opens the editor of the sheet field that follows the given one
    private void advanceTo(String addedKey) {

        boolean hasSpecialClass = hasSpecialClass();

        String[] stats = CharacterSheet.getSheetKeys(true, edition, 1, hasSpecialClass);
        String[] attacks = CharacterSheet.getSheetKeys(true, edition, 2, hasSpecialClass);
        String[] powers = CharacterSheet.getSheetKeys(true, edition, 3, hasSpecialClass);

        String nextKey = null;

        // Sections chain into each other: a stat key leads to the next stat, the last stat to the
        // first attack key, the last attack to the first power key and the last power to
        // more_info. E.g. stats {a, b}: a opens b, b opens attacks[0]; a key found nowhere leaves
        // nextKey null and nothing opens.
        for (int i = 0; i < stats.length; i++) {

            if (stats[i].equals(addedKey)) {

                if (i == stats.length - 1) {
                    nextKey = attacks[0];
                } else {
                    nextKey = stats[i + 1];
                }

            }

        }

        for (int i = 0; i < attacks.length; i++) {

            if (attacks[i].equals(addedKey)) {

                if (i == attacks.length - 1) {
                    nextKey = powers[0];
                } else {
                    nextKey = attacks[i + 1];
                }

            }

        }

        for (int i = 0; i < powers.length; i++) {

            if (powers[i].equals(addedKey)) {

                if (i == powers.length - 1) {
                    nextKey = "more_info";
                } else {
                    nextKey = powers[i + 1];
                }

            }

        }

        if (nextKey != null) {
            openField(nextKey);
        }

    }

    /**
     * Passes true for the special-class flag so the blank sheet gets every field of all three
     * tabs; edition 1 also adds the six ability save keys.
     */
    private String[] buildSheetKeys() {

        String[] tab1Keys = CharacterSheet.getSheetKeys(true, edition, 1, true);
        String[] tab2Keys = CharacterSheet.getSheetKeys(true, edition, 2, true);
        String[] tab3Keys = CharacterSheet.getSheetKeys(true, edition, 3, true);
        String[] saveKeys = edition == 1
                ? new String[]{"strength_save", "dexterity_save", "constitution_save", "intelligence_save",
                "wisdom_save", "charisma_save"} : new String[0];
        String[] keysHolder = AppUtils.concatArrays(tab1Keys, tab2Keys, tab3Keys, saveKeys);

        return keysHolder;
    }

    /**
     * Hit dice popup: this activity is its dismiss listener, so closing it collapses the FAB
     * through onDismiss. A stored non-blank hit_dice formula is loaded into the dice panel.
     */
    private void setupHitDiceDialog() {

        popupDialog = new Dialog(this, R.style.MioDialog);
        popupDialog.setContentView(R.layout.popup_stats_edit_calc);
        popupDialog.show();
        popupDialog.setOnDismissListener(this);

        dicePanel = new DicePanel(this, edition, this, popupDialog, false, null, false, true, false, false, false);

        Button saveButton = popupDialog.findViewById(R.id.bt_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                saveHitDice(false);
            }

        });
        // Hidden until onValueSet reports a non-blank formula.
        saveButton.setVisibility(View.GONE);

        Button nextSaveButton = popupDialog.findViewById(R.id.saveAndNextPopup);
        nextSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                saveHitDice(true);
            }

        });
        nextSaveButton.setVisibility(View.GONE);

        String hitDiceExpression = characterData.getTextValue("hit_dice", "");

        if (AppUtils.hasNonBlankText(hitDiceExpression)) {
            dicePanel.newFormula(hitDiceExpression);
        }

    }

    /**
     * Same popup layout as hit dice with damage titles and a quick-dice hint. The stored damage is
     * preloaded only when non-blank and not parsing to 0, so "0" opens an empty panel while text
     * that fails to parse falls to the -1 default and is loaded.
     */
    private void setupDamageDialog() {

        popupDialog = new Dialog(this, R.style.MioDialog);
        popupDialog.setContentView(R.layout.popup_stats_edit_calc);
        popupDialog.show();
        popupDialog.setOnDismissListener(this);

        TextView damageTitle = popupDialog.findViewById(R.id.txt1);
        damageTitle.setText(getString(R.string.damage));

        TextView damageSub = popupDialog.findViewById(R.id.txt2);
        damageSub.setText(getString(R.string.damage_descr));

        dicePanel = new DicePanel(this, edition, this, popupDialog, false, getString(R.string.dice_hint_quick), true,
                true, true, true, false);

        Button saveButton = popupDialog.findViewById(R.id.bt_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                saveDamage(false);
            }

        });
        saveButton.setVisibility(View.GONE);

        Button nextSaveButton = popupDialog.findViewById(R.id.saveAndNextPopup);
        nextSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                saveDamage(true);
            }

        });
        nextSaveButton.setVisibility(View.GONE);

        String damageValue = characterData.getTextValue("damage", "");

        if (AppUtils.hasNonBlankText(damageValue) && AppUtils.parseIntOr(-1, damageValue) != 0) {
            dicePanel.newFormula(damageValue);
        }

    }

    /**
     * Closes any other popup first so popupDialog refers to the hit dice dialog alone.
     */
    private void openHitDiceDialog() {

        dismissPopups();
        setupHitDiceDialog();

    }

    /**
     * Closes any other popup first so popupDialog refers to the damage dialog alone.
     */
    private void openDamageDialog() {

        dismissPopups();
        setupDamageDialog();

    }

    /**
     * Lists the class's domains with the currently stored ids checked. Each check change, reported
     * as action 1 to onItemBound, overwrites the stored list with the adapter's checked ids and
     * marks the sheet changed.
     */
    public void openDomainPicker(int subholderId) {

        dismissPreviewIfShown();
        dismissPopups();

        popupDialog = new Dialog(this, R.style.MioDialog);
        popupDialog.setContentView(R.layout.popup_std_recycler);
        popupDialog.show();

        RecyclerView listView = popupDialog.findViewById(R.id.popup_lista);
        TextView title = popupDialog.findViewById(R.id.txt1);
        TextView subtitle = popupDialog.findViewById(R.id.txt3);

        title.setText(R.string.domains_title);
        subtitle.setText(R.string.domains_text);
        subtitle.setVisibility(View.VISIBLE);

        Cursor domainsCursor = database.getDomains(subholderId, true, false);

        ArrayList<Integer> selectedDomains = domainSelections.getIntegerArrayList(DOMAIN_KEY_PREFIX + subholderId);

        final CheckableAdapter adapter = new CheckableAdapter(this, false, domainsCursor, selectedDomains);

        adapter.setListener(new InventoryItemListener() {

            @Override
            public void onItemBound(int action, View view, RecyclerEngine.RecyclerHolder holder) {

                if (action == 1) {
                    setDomains(subholderId, adapter.getCheckedIds());
                }

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder item) {
                return false;
            }

            @Override
            public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

    }

    /**
     * Radio rb1 means no prestige, stored as -1; rb2 means the class chosen in the spinner.
     * getPrestigeNames refreshes prestigeClassIds first so spinner positions map to ids. With no
     * prestige classes among the rows, rb1 is checked, rb2 disabled and the spinner hidden.
     */
    public void openPrestigePicker(int subholderId) {

        dismissPopups();

        popupDialog = new Dialog(this, R.style.MioDialog);
        popupDialog.setContentView(R.layout.popup_prestige);
        popupDialog.show();

        final RadioButton primaryButton = popupDialog.findViewById(R.id.rb1);
        final RadioButton secondaryButton = popupDialog.findViewById(R.id.rb2);
        final Spinner spinner = popupDialog.findViewById(R.id.spinner1);

        String[] prestigeNames = getPrestigeNames();

        if (prestigeNames.length > 0) {

            spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item_singleline_light_complementary,
                    R.id.text1, prestigeNames));

            // A stored id other than -1 preselects rb2 and its spinner entry; e.g. a stored 42 at
            // index 1 of prestigeClassIds selects spinner position 1.
            if (prestigeSelections.containsKey(subholderId + "") && prestigeSelections.getInt(subholderId + "") != -1) {

                secondaryButton.setChecked(true);

                popupDialog.findViewById(R.id.txt4).setEnabled(true);
                spinner.setSelection(prestigeClassIds.indexOf(prestigeSelections.getInt(subholderId + "")));
                popupDialog.findViewById(R.id.txt3).setEnabled(false);

            } else {

                primaryButton.setChecked(true);

                popupDialog.findViewById(R.id.txt3).setEnabled(true);
                spinner.setEnabled(false);
                popupDialog.findViewById(R.id.txt4).setEnabled(false);

            }

            // Spinner changes only save while rb2 is checked, so browsing entries under rb1 stores
            // nothing.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                    if (secondaryButton.isChecked()) {
                        applyPrestigeSelection(true, subholderId);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            primaryButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        applyPrestigeSelection(false, subholderId);
                    }

                }
            });

            secondaryButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        applyPrestigeSelection(true, subholderId);
                    }

                }
            });

        } else {

            primaryButton.setChecked(true);
            secondaryButton.setEnabled(false);

            popupDialog.findViewById(R.id.txt4).setEnabled(false);
            spinner.setVisibility(View.GONE);

            TextView subtitle = popupDialog.findViewById(R.id.txt4);
            subtitle.setText(getString(R.string.prestige_rb2_text_unavailable));
        }

    }

    /**
     * Replaces the stored domain list for one class with the ids from the picker and marks the
     * sheet changed.
     */
    public void setDomains(int subholderId, ArrayList domainIds) {

        String domainKey = DOMAIN_KEY_PREFIX + subholderId;

        domainSelections.putIntegerArrayList(domainKey, domainIds);

        markChanged();
    }

    /**
     * Appends one attack row and makes it attackInput with its own watcher, so the newest row is
     * the one that grows the list when typed into.
     */
    public void addAttackRow() {

        getLayoutInflater().inflate(R.layout.edittext_attack, attacksContainer);

        attackInput = (EditText) attacksContainer.getChildAt(attacksContainer.getChildCount() - 1);
        AttackWatcher watcher = new AttackWatcher();
        attackInput.addTextChangedListener(watcher);

    }

    /**
     * Enables the spinner side or the plain side of the prestige popup and stores the matching
     * value for the class: the spinner's class id via prestigeClassIds, or -1.
     */
    public void applyPrestigeSelection(boolean isSpecial, int subholderId) {

        Spinner spinner = popupDialog.findViewById(R.id.spinner1);
        TextView subtitle1 = popupDialog.findViewById(R.id.txt3);
        TextView subtitle2 = popupDialog.findViewById(R.id.txt4);

        if (isSpecial) {

            spinner.setEnabled(true);
            subtitle2.setEnabled(true);
            subtitle1.setEnabled(false);

            int position = spinner.getSelectedItemPosition();
            int tppk = ((Integer) prestigeClassIds.get(position));

            prestigeSelections.putInt(subholderId + "", tppk);

        } else {

            spinner.setEnabled(false);
            subtitle2.setEnabled(false);
            subtitle1.setEnabled(true);

            prestigeSelections.putInt(subholderId + "", -1);

        }

        markChanged();
    }

    /**
     * Reads _id, Nome and Livello from the cursor's current row; the level number is turned into
     * text for the level field.
     */
    private void addClassRowFromCursor(Cursor charClassesCursor) {

        int subholderId = charClassesCursor.getInt(charClassesCursor.getColumnIndex("_id"));
        String className = charClassesCursor.getString(charClassesCursor.getColumnIndex("Nome"));
        String levelText = String.valueOf(charClassesCursor.getInt(charClassesCursor.getColumnIndex("Livello")));

        addClassRow(subholderId, className, levelText);

    }

    /**
     * Refreshes classIds for the current edition; initCharacter calls it before anything that
     * tests for special classes.
     */
    private void updateClassIds() {
        classIds = queryClassIds();
    }

    /**
     * Adds change tracking to the name, info and gender inputs; addClassRow does the same for each
     * level field.
     */
    private void trackInputs() {

        trackTextChanges(nameInput);
        trackTextChanges(infoInput);

        trackCheckedChanges(maleRadio);
        trackCheckedChanges(femaleRadio);

    }

    /**
     * Looks up display names for the stored source ids, joined into one string, for the sources
     * panel summary.
     */
    private String readSourceNames(String[] sourcesArray) {
        return CharacterDatabase.getInstance(this).readStringField(AppUtils.joinStrings(sourcesArray), null);
    }

    /**
     * Parses each source id string to an Integer; text that is not a number throws
     * NumberFormatException.
     */
    private ArrayList toIntList(String[] sourcesArray) {

        ArrayList sources = new ArrayList<>();

        for (String source : sourcesArray) {
            sources.add(Integer.parseInt(source));
        }

        return sources;
    }

    /**
     * Replaces both selection Bundles with new empty ones and zeroes the row count; views are
     * removed only when includeViews is true, since setupToolbar runs before the views are bound.
     */
    private void resetClassLevels(boolean includeViews) {

        classLevelCount = 0;
        domainSelections = new Bundle();
        prestigeSelections = new Bundle();

        if (includeViews) {
            classLevelsContainer.removeAllViews();
        }

    }

    /**
     * Two passes. With null it checks getLevelRows(-1, ...): if that has rows, creation needs
     * hasFullPurchase and continues as checkedState false, otherwise it continues as true. The
     * non-null pass validates input and name uniqueness, then saveNewCharacter carries
     * checkedState through to finishWithResult.
     */
    public void checkAndCreate(Boolean checkedState) {

        if (checkedState == null) {

            Cursor levelCursor = database.getLevelRows(-1, false, null, null, false, null);

            boolean blockedByEdition = levelCursor.moveToFirst();

            if (blockedByEdition) {

                if (!hasFullPurchase()) {
                    AppUtils.showSnackbarShort(this, getString(R.string.settings_nolicense_createcharacter), true);
                } else {
                    checkAndCreate(false);
                }

            } else {
                checkAndCreate(true);
            }

            levelCursor.close();

        } else {

            if (!validateInput() || !checkNameAvailable(false)) {
                return;
            }

            saveNewCharacter(checkedState);

        }

    }

    /**
     * Edit-mode save: input checks first, then a name check that ignores the character being
     * edited, then the async save.
     */
    public void trySaveNew() {

        if (!validateInput()) {
            return;
        }

        if (!checkNameAvailable(true)) {
            return;
        }

        saveExistingCharacter();

    }

    /**
     * With confirmation the dialog calls back into this method with false on exitCode 0; without
     * it the info text becomes the template and the sheet is marked changed.
     */
    private void revertInfo(boolean needsConfirmation) {

        if (needsConfirmation) {

            ConfirmDialog.showCustomDialog(new ConfirmDialog.DialogListener() {

                @Override
                public boolean onDialogResult(int requestCode, int exitCode, Bundle extras, Dialog dialog) {

                    if (exitCode == 0) {
                        revertInfo(false);
                    }

                    return true;
                }

            }, this, getString(R.string.sheet_more_info_revert_title), getString(R.string.sheet_more_info_revert_text),
                    getString(R.string.menu_proceed), getString(R.string.menu_back), null, R.style.Tasto_rosso_pieno, R.style.Tasto_grigio_vuoto, 0);
        } else {

            infoInput.setText(SheetActivity.buildMoreInfoTemplate(this));
            markChanged();

        }

    }

    /**
     * Closes the info preview, the plain popup and both popup fragments if they are showing, so a
     * new popup never opens on top of another.
     */
    private void dismissPopups() {

        dismissPreviewIfShown();

        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }

        if (classDialog != null && classDialog.isShowing2()) {
            classDialog.dismiss();
        }

        if (classEditor != null && classEditor.isShowing2()) {
            classEditor.dismiss();
        }

    }

    /**
     * Opens the export sheet for the chosen class ids; a null or empty list does nothing.
     */
    private void showClassShare(ArrayList tppkChecked) {

        if (tppkChecked != null && tppkChecked.size() != 0) {

            new ExportBottomSheet().showSingleType(getSupportFragmentManager(), asyncFragment, true, "#classes;",
                    tppkChecked, null, null, null);

        }

    }

    /**
     * Increments the count before inflating so classLevelCount - 1 indexes the new last child. The
     * tag holds the class id that every later lookup parses back, and the delete button gets a
     * listener bound to this row and id.
     */
    private void addClassRow(final int subholderId, String className, String levelText) {

        classLevelCount++;

        getLayoutInflater().inflate(R.layout.sheet_item_class_level, classLevelsContainer);

        final View rowView = classLevelsContainer.getChildAt(classLevelCount - 1);

        View btnDomains = rowView.findViewById(R.id.btn_domains);
        View btnPrestige = rowView.findViewById(R.id.btn_prestige);
        View btnDelete = rowView.findViewById(R.id.img1);
        EditText levelField = rowView.findViewById(R.id.editText);
        TextView classView = rowView.findViewById(R.id.txt1);

        levelField.setText(levelText);
        classView.setText(className);

        rowView.setTag(subholderId);

        btnDelete.setOnClickListener(new ClickListener(subholderId, rowView));

        updateDomainsButton(subholderId, btnDomains);
        updatePrestigeButton(subholderId, btnPrestige);
        textStyler.bindFocus(levelField, false);

        trackTextChanges(levelField);

    }

    /**
     * A class picked in the editor starts with an empty level, which validateClasses rejects until
     * a level is typed.
     */
    private void addClassFromPicker(int subholderId, String className) {

        addClassRow(subholderId, className, "");
        updatePower();
        markChanged();

    }

    /**
     * Back first closes the bubble, then a shown info preview on page2. Edit mode and page1 leave
     * normally; create-mode page2 clears class rows and returns to page1.
     */
    @Override
    public void onBackPressed() {

        if (bubbleFragment != null && bubbleFragment.dismissIfShown()) {
            return;
        }

        if (page2.getVisibility() == View.VISIBLE && dismissPreviewIfShown()) {
            return;
        }

        if (mode == MODE_EDIT) {
            super.onBackPressed();
            return;
        }

        if (page1.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            return;
        }

        resetClassLevels(true);
        showCreateStep(true);

    }

    /**
     * Without a special class the power value is blanked, so a removed class leaves no power
     * behind; the cards are rebuilt either way.
     */
    public void updatePower() {

        if (!hasSpecialClass()) {
            characterData.setValue("power", "Personaggi", "");
        }

        updateCursor();

    }

    /**
     * Stores the dice formula, closes the popup and rebuilds the cards; continueNext then opens
     * the field after hit_dice.
     */
    private void saveHitDice(boolean continueNext) {

        sheetChanged = true;
        characterData.setValue("hit_dice", "Personaggi", dicePanel.getFormulaText(true));

        popupDialog.dismiss();
        updateCursor();
        markChanged();

        if (continueNext) {
            advanceTo("hit_dice");
        }

    }

    /**
     * Same as saveHitDice for the damage key.
     */
    private void saveDamage(boolean continueNext) {

        sheetChanged = true;
        characterData.setValue("damage", "Personaggi", dicePanel.getFormulaText(true));

        popupDialog.dismiss();
        updateCursor();
        markChanged();

        if (continueNext) {
            advanceTo("damage");
        }

    }

    /**
     * A blank value is stored as "0"; the proficiency flag is stored on the same key, and
     * continueNext opens the next field.
     */
    private void saveStat(String statKey, String statValue, boolean hasProficiency, boolean continueNext) {

        if (!AppUtils.hasNonBlankText(statValue)) {
            statValue = "0";
        }

        characterData.setValue(statKey, "Personaggi", statValue);
        characterData.setBooleanValue(statKey, hasProficiency);

        updateCursor();
        markChanged();

        if (continueNext) {
            advanceTo(statKey);
        }

    }

    /**
     * Request code 3 routes the confirmation back to onDialogResult, which deletes the character.
     */
    public void confirmDelete() {

        ConfirmDialog.showOkDialog(this, 3, getString(R.string.popup_confirm_delete_pg_title),
                getString(R.string.popup_confirm_delete_pg_text), R.style.Tasto_rosso_pieno);

    }

    /**
     * Builds a sources filter from the sources panel and passes the current class levels plus
     * every chosen domain in ContentValues to ClassEditorPopup. Results: 1 adds the picked class
     * with an empty level, 2 and 4 refresh row labels, 3 also sets result 5, and 5 opens the
     * export sheet for the returned ids.
     */
    private void addClassLevel() {

        dismissPopups();

        String sourcesFilter = RolePlayerActivity.buildInClause(AppUtils.joinIntList(sourcesSelector.getSelectedIds()),
                sourcesSelector.isExcludeMode());
        ContentValues values = collectValues();
        BaseBundle domains = domainSelections;

        // every chosen domain id is added to the values with "1"
        if (domains != null) {

            Set<String> keys = domains.keySet();

            for (String key : keys.toArray(new String[0])) {

                Iterator<Integer> iterator = domainSelections.getIntegerArrayList(key).iterator();

                while (iterator.hasNext()) {
                    values.put("" + iterator.next().intValue(), "1");
                }

            }

        }

        new ClassEditorPopup().open(new BaseDialog2.DialogListener() {
            @Override
            public void onOverlayDismissed() {
            }

            @Override
            public void onOverlayAttached(Activity context, BaseDialog2 dialog) {
                ((CreateCharacterActivity) context).classEditor = (ClassEditorPopup) dialog;
            }

            @Override
            public BaseDialog2 getOverlay() {
                return classEditor;
            }

            @Override
            public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstanceState) {
            }

            @Override
            public Bundle getOverlayState() {
                return null;
            }

            @Override
            public boolean onBackPressed() {
                return false;
            }

            @Override
            public void onOverlayRestored(BaseDialog2 dialog, Bundle enableResults) {
            }

            @Override
            public void onResult(int action, Bundle result, BaseDialog2 dialogFragment, Activity context) {

                switch (action) {

                    case 1:
                        int subholderId = result.getInt("tppk");
                        String className = result.getString("nome");
                        addClassFromPicker(subholderId, className);
                        break;

                    case 2:
                    case 4:
                        refreshClassLabels();
                        break;

                    case 3:
                        refreshClassLabels();
                        setResult(5);
                        break;

                    case 5:
                        showClassShare(result.getIntegerArrayList("tppk"));
                        break;

                }

            }
        }, getSupportFragmentManager(), this, database, edition, sourcesFilter, asyncFragment, values, createSheetListener());

    }

    /**
     * Used by popups' dismiss callbacks to collapse the FAB.
     */
    private void collapseFab() {
        AppUtils.collapseView(this, fab);
    }

    /**
     * True when a preview was hidden, which lets onBackPressed stop at that step.
     */
    private boolean dismissPreviewIfShown() {
        return textStyler.hidePreviewIfShownWith(infoInput);
    }

    /**
     * Static so the async task's target Activity can finish itself. With shouldResign it sets
     * RESULT_FIRST_USER when checkedState is true, otherwise +1 with a companion and +2 without;
     * e.g. false and true give RESULT_FIRST_USER + 1. Without shouldResign it opens SheetActivity
     * with notifica "creatoprimopg".
     */
    public static void finishWithResult(Activity context, boolean shouldResign, boolean checkedState, boolean hasPrestige) {

        if (shouldResign) {

            int flag = checkedState ? Activity.RESULT_FIRST_USER : (hasPrestige ? Activity.RESULT_FIRST_USER + 1 : Activity.RESULT_FIRST_USER + 2);
            context.setResult(flag);

        } else {

            Intent profileIntent = new Intent(context, SheetActivity.class);
            profileIntent.putExtra("notifica", "creatoprimopg");
            context.startActivity(profileIntent);

        }

        context.finish();

    }

    public void saveNewCharacter(final boolean checkedState) {

        // trackInputs replaced the radios' saveGender listeners, so the choice is read here.
        saveGender(maleRadio.isChecked());
        saveSelections(characterData, typeSelector, sourcesSelector);

        // True whenever the companion selector has an id above -1.
        final boolean hasPrestige = typeSelector.getSelectedCompanionId() > -1;

        // The name, info text, sheet, level values and both selection Bundles go to
        // WriteCharacterTask; on completion the callback's target Activity finishes with the
        // chosen result.
        new WriteCharacterTask(asyncFragment, new ExportListener() {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle data, Activity target) {
                finishWithResult(target, homeAsUp, checkedState, hasPrestige);
            }
        }, nameInput.getText().toString(), getInfoText(), characterData, collectValues(), domainSelections,
                prestigeSelections);

    }

    /**
     * Unlike a new character, the info text is written into the sheet's more_info before the async
     * save.
     */
    public void saveExistingCharacter() {

        saveGender(maleRadio.isChecked());
        saveSelections(characterData, typeSelector, sourcesSelector);
        characterData.setValue("more_info", "Personaggi", getInfoText());

        new SaveCharacterTask2(asyncFragment, new ExportListener() {

            @Override
            public void onTaskComplete(AsyncTask task, Bundle data, Activity target) {

                // Result RESULT_FIRST_USER + 3 tells the caller an existing character was saved;
                // the party is marked obsolete before finishing.
                target.setResult(Activity.RESULT_FIRST_USER + 3);

                PartyEngine.savePartyObsolete(target, true);

                target.finish();

            }

        }, characterId, nameInput.getText().toString(), characterData, collectValues(), domainSelections,
                prestigeSelections, sheetChanged);

    }

    /**
     * Stores the image under the given key and refreshes the matching view, which also marks the
     * sheet changed; other keys are stored without a refresh.
     */
    public void applyImage(String key, byte[] image) {

        characterData.setBlobValue(key, image);

        if (key.equals("pg_icon")) {
            refreshIcon(true);
        } else if (key.equals("pg_background")) {
            refreshBackground(true);
        }

    }

    /**
     * Starts with one empty row; each stored non-blank attack is typed into the newest row, whose
     * watcher appends the next one, so n stored attacks give n filled rows plus an empty row.
     * Edition 1 also shows the proficiency checkbox, preset from the stored flag.
     */
    public void openAttacksDialog() {

        dismissPopups();

        popupDialog = new Dialog(this, R.style.MioDialog);
        popupDialog.setContentView(R.layout.popup_std_create_rows);
        popupDialog.show();
        popupDialog.setOnDismissListener(this);

        attacksContainer = (LinearLayout) popupDialog.findViewById(R.id.contenitore);

        final TextView title = popupDialog.findViewById(R.id.txt1);
        title.setText(R.string.attacks);

        TextView subtitle = popupDialog.findViewById(R.id.txt2);
        subtitle.setText(R.string.attacks_define_bonus);

        Button saveButton = popupDialog.findViewById(R.id.bt_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                saveAttacks(false);
            }

        });

        Button nextSaveButton = popupDialog.findViewById(R.id.saveAndNextPopup);
        nextSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                saveAttacks(true);
            }

        });

        nextSaveButton.setVisibility(View.VISIBLE);

        addAttackRow();

        CharacterStat storedAttacks = characterData.getValue("attacks");
        String[] storedValues = storedAttacks != null ? storedAttacks.getLabels(null) : null;

        if (storedValues != null) {

            for (String attack : storedValues) {

                if (AppUtils.hasNonBlankText(attack)) {
                    attackInput.requestFocus();
                    attackInput.setText(attack);
                }

            }

        }

        if (edition == 1) {

            CheckBox proficiencyToggle = popupDialog.findViewById(R.id.cb_proficiency_popup);
            proficiencyToggle.setVisibility(View.VISIBLE);

            if (characterData.getBooleanValue("attacks", false)) {
                proficiencyToggle.setChecked(true);
            }

        }

        AppUtils.showKeyboard(this, attackInput);

    }

    /**
     * Stores the numeric attack values; the proficiency flag is saved only when its checkbox is
     * visible, which openAttacksDialog does for edition 1.
     */
    public void saveAttacks(boolean continueNext) {

        characterData.setValue("attacks", "Personaggi", getAttackValues(true));

        CheckBox proficiencyToggle = popupDialog.findViewById(R.id.cb_proficiency_popup);

        if (proficiencyToggle.getVisibility() == View.VISIBLE) {
            characterData.setBooleanValue("attacks", proficiencyToggle.isChecked());
        }

        popupDialog.dismiss();
        updateCursor();
        markChanged();

        if (continueNext) {
            advanceTo("attacks");
        }

    }

    /**
     * Only empty text fails; the field is highlighted and the message names the field.
     */
    public boolean validateField(EditText input, String fieldName) {

        String errorMessage = "'" + fieldName + "' " + getString(R.string.type_valid_value);

        if (input.getText().toString().equals("")) {

            AppUtils.collapseView(this, input);

            AppUtils.scrollAndNotify(this, input, R.anim.pulse_up_twice, errorMessage, scrollView, false, 1);

            return false;
        }

        return true;
    }

    /**
     * Any row found means another character already uses the name. Edit mode passes characterId as
     * excludedId so the character being edited does not clash with itself.
     */
    public boolean checkNameAvailable(boolean excludeCurrent) {

        // queryLevels quotes the name itself
        String name = nameInput.getText().toString();
        Integer excludedId = excludeCurrent ? Integer.valueOf(characterId) : null;

        Cursor cursor = database.getLevelRows(-1, false, null, name, true, excludedId);

        if (cursor.moveToFirst()) {

            AppUtils.collapseView(this, nameInput);
            AppUtils.scrollAndNotify(this, nameInput, R.anim.pulse_up_twice, getString(R.string.name_existing_character),
                    scrollView, false, 1);
            cursor.close();
            return false;
        }

        cursor.close();
        return true;
    }

    /**
     * Checks the name, then the classes. For edition 1 a hit dice value is required and a blank
     * proficiency becomes "0"; with a special class a blank power becomes "0". These defaults are
     * written into the sheet even when the later name check stops the save.
     */
    public boolean validateInput() {

        if (!validateField(nameInput, getString(R.string.name_your_character))) {
            return false;
        }

        if (!validateClasses()) {
            return false;
        }

        if (edition == 1) {

            String hitDiceValue = characterData.getTextValue("hit_dice", "");

            if (!AppUtils.hasNonBlankText(hitDiceValue)) {

                AppUtils.showSnackbarShort(this,
                        getString(R.string.hit_dice) + " " + getString(R.string.type_valid_value), true);

                AppUtils.animateView(this, cardRecycler, R.anim.pulse_down_twice);
                AppUtils.collapseView(this, cardRecycler);
                AppUtils.scrollToView(this, cardRecycler, scrollView);
                return false;
            }

            String bonusValue = characterData.getTextValue("proficiency", "");

            if (!AppUtils.hasNonBlankText(bonusValue)) {
                characterData.setValue("proficiency", "Personaggi", "0");
            }

        }

        boolean hasSpecial = hasSpecialClass();

        if (hasSpecial && !AppUtils.hasNonBlankText(characterData.getTextValue("power", ""))) {
            characterData.setValue("power", "Personaggi", "0");
        }

        return true;
    }

    /**
     * Dismiss listener of the hit dice, damage and attacks popups; collapses the FAB.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        collapseFab();
    }

    @Override
    public void onUrisChanged(Uri... contents) {
    }

    /**
     * Only request code 3, the delete confirmation, is handled; other codes return false.
     */
    @Override
    public boolean onDialogResult(int requestCode, int exitCode, Bundle extras, Dialog dialog) {

        if (requestCode != 3) {
            return false;
        }

        deleteCharacter();
        return true;
    }

    /**
     * The menu is built in onPrepareOptionsMenu, so this only enables it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Rebuilt from scratch on every invalidate: create mode uses next on page1 and save on page2,
     * edit mode always save. The primary action is made visible only while the app bar is
     * collapsed, when the blank item is hidden; otherwise any info preview is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.clear();

        MenuItem primaryAction;

        if (mode == MODE_CREATE) {

            getMenuInflater().inflate(R.menu.menu_create_character, menu);

            if (page1.getVisibility() == View.VISIBLE) {
                primaryAction = menu.findItem(R.id.menu_next);
            } else {
                primaryAction = menu.findItem(R.id.menu_save);
            }

        } else {

            getMenuInflater().inflate(R.menu.menu_edit_sheet, menu);
            primaryAction = menu.findItem(R.id.menu_save);

        }

        if (appBarCollapsed) {

            primaryAction.setVisible(true);
            menu.findItem(R.id.menu_blank).setVisible(false);

        } else {

            dismissPreviewIfShown();

        }

        AppUtils.tintMenuIcons(this, menu, false);

        return true;
    }

    /**
     * Home behaves like back, next moves to the sheet page and save follows the same mode rules as
     * the FAB.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_next:
                goToSheetPage();
                return true;

            case R.id.menu_save:

                if (mode == MODE_CREATE) {
                    checkAndCreate(null);
                    return true;
                }

                if (mode == MODE_EDIT) {
                    trySaveNew();
                    return true;
                }

            case R.id.menu_delete:
                confirmDelete();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Rows are saved under indexed CLASSE_ keys with QUANTI as the count. The unsaved name and
     * info are written into the sheet first so its saved state includes them, and the selector
     * states are saved under the keys their setup methods read.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        for (int i = 0; i < classLevelsContainer.getChildCount(); i++) {

            View rowView = classLevelsContainer.getChildAt(i);
            int subholderId = Integer.parseInt(rowView.getTag().toString());

            String levelText = ((EditText) rowView.findViewById(R.id.editText)).getText().toString();
            String className = ((TextView) rowView.findViewById(R.id.txt1)).getText().toString();

            outState.putString("CLASSE_NOME_" + i, className);
            outState.putString("CLASSE_LIVELLO_" + i, levelText);
            outState.putInt("CLASSE_TPPK_" + i, subholderId);

        }

        outState.putInt("QUANTI", classLevelsContainer.getChildCount());

        String infoValue = getInfoText();

        characterData.setValue("more_info", "Personaggi", infoValue);
        characterData.setCharacterName(nameInput.getText().toString());
        outState.putBundle("DATISCHEDA", characterData.saveState());

        outState.putBundle("DOMINI", domainSelections);
        outState.putBundle("PRESTIGIO", prestigeSelections);
        outState.putInt("EDIZIONE", edition);
        outState.putInt("CURRENTPAGE", currentPage);

        if (typeSelector != null) {
            outState.putBundle("statoTypeSelector", typeSelector.saveState());
        }

        if (sourcesSelector != null) {
            outState.putBundle("statoSourcesSelector", sourcesSelector.saveState());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate, which skipped setup when savedState was set. Rebuilds create-mode
     * selectors, re-adds rows from the indexed keys, then calls initCharacter with the saved
     * sheet; loadClassRows does not query in that case, so the re-added rows stand. Change
     * tracking runs only when restoring to page 2.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {

        super.onRestoreInstanceState(savedState);

        Bundle characterDataState = savedState.getBundle("DATISCHEDA");

        domainSelections = savedState.getBundle("DOMINI");
        prestigeSelections = savedState.getBundle("PRESTIGIO");
        edition = savedState.getInt("EDIZIONE");

        if (mode == MODE_CREATE) {

            setupTypeSelector(true, savedState);
            setupSources(true, savedState);
            setupEditionSelector();

        }

        int numberOfLevelRows = savedState.getInt("QUANTI");

        for (int i = 0; i < numberOfLevelRows; i++) {

            int subholderId = savedState.getInt("CLASSE_TPPK_" + i);
            String className = savedState.getString("CLASSE_NOME_" + i);
            String levelText = savedState.getString("CLASSE_LIVELLO_" + i);

            addClassRow(subholderId, className, levelText);

        }

        int page = savedState.getInt("CURRENTPAGE");
        boolean showSheetPage = page == 2;

        initCharacter(false, showSheetPage, false, characterDataState);

        if (showSheetPage) {
            showSheetPage(false);
        } else {
            showCreateStep(false);
        }

    }

}
