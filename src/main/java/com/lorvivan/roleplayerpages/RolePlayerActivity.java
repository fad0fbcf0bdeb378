/*
 * Base screen for the character-sheet activities: it loads the last used character, builds the
 * toolbar, floating dice button and optional bottom bar, and reacts to database change
 * notifications. Subclasses must call configure() before onCreate runs, because onCreate inflates
 * layoutRes and registers observers for observedUris, and both are set there. Change notifications
 * arrive through one ContentObserver that queues URIs in pendingUris; processPendingChanges drains
 * the queue right away when resumed, otherwise in onResume. It also routes permission, crop,
 * settings and creation results by request code, shares dice rolls with the party engine, and
 * guards back navigation with an unsaved-changes dialog driven by the hasWarning and hasChanged
 * flags.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Implements DataResultListener with an empty onResult and RestDialog.RestListener through
 * onRestAction, which reports a rest and later grants achievements.
 */
public abstract class RolePlayerActivity extends BillingBaseActivity implements DataResultListener,
        RestDialog.RestListener {

    /**
     * Custom toolbar helper
     */
    private KeyboardLayoutListener toolbarHelper = null;
    /**
     * Set once in initViews from Utils.isTablet; nothing in this class reads it afterwards.
     */
    public boolean largeScreen;
    public CharacterDatabase database;
    public BundleStore cacheManager;
    /**
     * Three separate preference files: settings holds the last character key, colors and sharing
     * switches, while warnings records which one-time warnings were already dismissed.
     */
    public SharedPreferences settings, warnings, tips;
    private CharacterSelectorDialog sheetFragment;
    public AsyncTaskFragment asyncFragment;
    public BottomBarFragment bottomBarFragment;
    public BubbleFragment bubbleFragment;
    public SourceEditorDialog pickerFragment;
    public RestDialog dialogFragment;
    /**
     * paused starts true so change notifications that arrive before the first onResume are only
     * queued; hasWarning, hasWarningWithSaveButton, hasChanged and ignoreChanges drive the exit
     * dialog and survive recreation through the saved instance state.
     */
    private boolean paused = true,
            coordinatorEnabled = false, sourcesEnabled = true, sourcesExcept = false,
            recreateOnExit, hasWarningWithSaveButton, hasWarning = false,
            hasBottomBar, hasChanged = false, ignoreChanges = false;
    /**
     * Run by the exit dialog; they are not written to the saved instance state.
     */
    private View.OnClickListener cancelClickListener = null, backClickListener = null;
    /**
     * Layout inflated in onCreate; stays 0 unless configure() runs first.
     */
    private int layoutRes;

    /**
     * Comma list pasted into an SQL IN clause by getSourcesClause; null when the character has no
     * sources row.
     */
    private String sourcesFilter = null;
    /**
     * Raw lists of Uri. observedUris holds extra URIs added by subclasses and is created in
     * configure(); pendingUris holds notifications not yet handled and is created in initViews.
     */
    private ArrayList observedUris, pendingUris;
    /**
     * characterKey and edition use -1 as "no valid character"; savedTheme is rewritten by every
     * setTheme call and themeRes is the theme used under the dark mode.
     */
    public int characterKey, edition = -1,
            activeTheme = -1, savedTheme, themeRes;
    public String characterName;
    public CoordinatorLayout coordinator;
    public AppBarLayout appBar;
    public FloatingActionButton fab;
    private Dialog exitDialog = null;
    private Toolbar toolbar;
    private ValueCallback eventListener;
    public DiceRollFactory diceRoller;
    private ProgressBar loadingBar;
    private ContentObserver changeObserver;
    private MediaListener mediaListener;
    private View.OnLongClickListener fabLongClickListener;
    private View.OnClickListener fabClickListener;

    /**
     * The Handler is created on the thread running onCreate, so onChange runs there and
     * pendingUris is touched by only that thread.
     */
    private void initContentObserver() {
        changeObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) { // every time stuff change
                // Queued first so a change seen while paused is still handled by the
                // processPendingChanges call in onResume.
                pendingUris.add(uri);
                if (!paused) processPendingChanges();
            }
        };
    }

    /**
     * Must run after setContentView, since every findViewById here depends on the inflated layout,
     * and before registerObservers, which can fire into pendingUris.
     */
    private void initViews() {
        cacheManager = BundleStore.getInstance(this);
        SnackbarQueue.getInstance().reset();
        settings = getSharedPreferences("MieImpostazioni", MODE_PRIVATE);
        warnings = getSharedPreferences("Warnings", MODE_PRIVATE);
        tips = getSharedPreferences("Tips_instructions", MODE_PRIVATE);
        if (!Utils.isTablet(this)) largeScreen = false;
        else largeScreen = true;

        asyncFragment = (AsyncTaskFragment) getSupportFragmentManager().findFragmentById(R.id.async);
        // Retaining the fragment keeps running background tasks, which onBackPressed and
        // dispatchTouchEvent check through isIdle, alive across recreation.
        if (asyncFragment != null) asyncFragment.setRetainInstance(true);
        bottomBarFragment = (BottomBarFragment) getSupportFragmentManager().findFragmentById(
                R.id.bottomBarFragment);
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appbar);
        coordinator = findViewById(R.id.coordinator);
        loadingBar = findViewById(R.id.progressbar_loading_activity);

        setSupportActionBar(toolbar);
        // Reapplies a coordinator flag stored before the views existed; configureToolbarHelper
        // only builds the helper once coordinator is non-null.
        setCoordinatorEnabled(coordinatorEnabled);
        if (bottomBarFragment != null) {
            hasBottomBar = true;
            onBottomBarReady();
        } else hasBottomBar = false;
        if (toolbar != null) {
            // With a bottom bar the toolbar is cast to ToolbarCustom, so such layouts must use
            // that class; its tappable area opens the character picker instead of the up arrow.
            if (hasBottomBar) {
                ((ToolbarCustom) toolbar).setCustomIconMode(true);
                ((ToolbarCustom) toolbar).setAreaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openSheetPicker(false);
                    }
                });
            } else {
                //noinspection ConstantConditions
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        // Created before the observer is registered so onChange never finds it null.
        pendingUris = new ArrayList();
        fab = findViewById(R.id.fab);
        if (fab != null) {
            // Default fab actions are installed only when setFabListeners left the fields null, so
            // subclasses override them by calling it before onCreate.
            if (fabClickListener == null) fabClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) { // click on fab
                    openDiceRoller();
                }
            };
            if (fabLongClickListener == null) // long click on fab
                fabLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showDiceButtonHint();
                        // Returning true consumes the long press so no click follows it.
                        return true;
                    }
                };
            fab.setOnClickListener(fabClickListener);
            fab.setOnLongClickListener(fabLongClickListener);
        }
    }

    private void showDiceButtonHint() {
        Utils.animateView(this, fab, R.anim.pulse_down_short);
        Utils.showToast(this, getString(R.string.dice_title));
    }

    private void openDiceRoller() {
        // diceRoller is built in loadCharacter, which onCreate calls after initViews, so it is set
        // by the time the user can tap.
        diceRoller.launchFromFab(fab, edition);
    }

    private void onBottomBarReady() { // does nothing for now

    }

    /**
     * Returns "" for null or blank input; otherwise, for example, filter "3,5" with exclusion true
     * gives " NOT IN  (3,5)", ready to append after a column name.
     */
    public static String buildInClause(String filter, boolean exclusion) {
        if (!Utils.hasNonBlankText(filter)) return "";
        return (exclusion ? " NOT IN " : " IN ") + " (" + filter + ")";
    }

    /**
     * Under the dark theme setTheme(themeRes) would overwrite savedTheme through the override
     * below, so the prior value is put back afterwards; without dark theme the saved theme is
     * applied only when hasTypeSelector is false.
     */
    public void applyTheme(boolean hasTypeSelector) {
        if (Utils.applyDarkTheme(this)) {
            // keep the saved theme while the night theme is applied
            int lastSavedTheme = savedTheme;
            setTheme(themeRes);
            savedTheme = lastSavedTheme;
        } else if (!hasTypeSelector) setTheme(savedTheme);
    }

    /**
     * Chooses between a three-button dialog when a cancel listener was set and a two-button one
     * otherwise; the field keeps the shown dialog so repeated back presses do not stack copies.
     */
    private void showExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) return; // already showing
        if (hasWarningWithSaveButton) {
            exitDialog = ConfirmDialog.showCustomDialog(new ConfirmDialog.ResultListener() {
                @Override
                public boolean onDialogResult(int caller, int type, Bundle result, Dialog dialog) {
                    // Result type 0 runs the cancel listener and type 2 takes the back path; any
                    // other type just closes the dialog.
                    switch (type) {
                        case 0:
                            performCancelClick();
                            break;
                        case 2:
                            performBackClick();
                            break;
                    }
                    return true;
                }
            }, this, getString(R.string.exit_without_saving_title),
                    getString(R.string.exit_without_saving_text_smart),
                    getString(R.string.save),
                    getString(R.string.exit_without_saving_short), null,
                    R.style.Tasto_verde_pieno,
                    R.style.Tasto_rosso_pieno, 0);
        } else
            exitDialog = ConfirmDialog.showConfirmDialog(new ConfirmDialog.ResultListener() {
                @Override
                public boolean onDialogResult(int caller, int type, Bundle result, Dialog dialog) {
                    // Here only type 0 leaves, through performBackClick, which sets ignoreChanges
                    // so the next back press is not intercepted again.
                    switch (type) {
                        case 0:
                            performBackClick();
                            break;
                    }
                    return true;
                }
            }, this, getString(R.string.exit_without_saving_title),
                    getString(R.string.exit_without_saving_text_warn),
                    getString(R.string.exit_without_saving_ok),
                    R.style.Tasto_rosso_pieno);
    }

    /**
     * Leaving needs a second action: the screen only exits when the snackbar button calls
     * cleanUpAndExit.
     */
    private void confirmQuit(boolean byBackButton) {
        Utils.showSnackbar(this, null, this.getString(R.string.confirm_quit), 0,
                0, this.getString(R.string.menu_quit),
                ContextCompat.getColor(this, R.color.miocol_desaturato_rosso),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // click on Snackbar
                        cleanUpAndExit();
                    }
                }, byBackButton);
    }

    private void openSettingsPage() {
        openSettings(this, false);
    }

    /**
     * Request code 10 returns to onActivityResult, where result 1 recreates and result 2 reloads
     * or clears the sheet cache; page 2 and the expansions flag are set only when openExpansions
     * is true.
     */
    public static void openSettings(Activity activity, boolean openExpansions) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        if (openExpansions) {
            intent.putExtra("startup_page", 2);
            intent.putExtra("startup_execute_expansions", true);
        }
        activity.startActivityForResult(intent, 10);
    }

    /**
     * The tasks get the application context so they are not tied to this activity, which finishes
     * right after starting them.
     */
    private void cleanUpAndExit() { // actual finish and clean up
        new DeleteOrphanDiceTask(getApplicationContext()).execute();
        new CacheRefreshTask(getApplicationContext()).execute();
        finish();
    }

    private void openCreateCharacter() {
        Intent intent = new Intent(this, CreateCharacterActivity.class);
        intent.putExtra("homeAsUp", true);
        intent.putExtra(CreateCharacterActivity.EXTRA_TYPE,
                CreateCharacterActivity.MODE_CREATE);
        // Request code 9 comes back to onActivityResult, where results 1 to 3 pick the
        // notification extra for the new sheet.
        startActivityForResult(intent, 9);
    }

    /**
     * Slots are checked in priority order: slot 10 ends or rebuilds the screen, slot 11 reloads
     * the character, and only otherwise are slots 14 and 15 handled and any remaining URIs passed
     * to mediaListener. For example a queue holding slot 15 and one observed URI refreshes the
     * sheet with forcePartyReload, then hands only the observed URI to onUrisChanged.
     */
    private void processPendingChanges() {
        if (pendingUris.contains(SourcesLoader.slotUri(10))) {
            // Cleared before recreate or finish so the queue is empty if the method is entered
            // again.
            clearPendingUris();
            if (recreateOnExit) {
                // Rebuilding only makes sense when a usable character still exists; otherwise the
                // user is sent back to the start screen.
                if (isCharacterValid()) recreate();
                else exitInvalidCharacter();
            } else finish();
        } else if (pendingUris.contains(SourcesLoader.slotUri(11))) {
            clearPendingUris();
            // updateToolbar true refreshes the header with the reloaded name; onReset then lets
            // the screen rebuild its content.
            loadCharacter(true, false);
            if (mediaListener != null) mediaListener.onReset();
        } else { // Sheet refresh
            if (pendingUris.contains(SourcesLoader.slotUri(14))) {
                // Each slot is removed before its refresh so it is not passed on to onUrisChanged.
                removePendingUri(SourcesLoader.slotUri(14));
                refreshSheet(true, false, true);
            }
            if (pendingUris.contains(SourcesLoader.slotUri(15))) {
                removePendingUri(SourcesLoader.slotUri(15));
                refreshSheet(false, true, true);
            }
            if (mediaListener != null && pendingUris != null) mediaListener.onUrisChanged(
                    (Uri[]) pendingUris.toArray(new Uri[0]));
            clearPendingUris();
        }
    }

    private void removePendingUri(Uri uriFor) {
        pendingUris.remove(uriFor);
    }

    private void clearPendingUris() {
        pendingUris.clear();
    }

    /**
     * Has side effects: it overwrites characterKey from the stored last character, forcing -1 when
     * the database no longer has that row, and overwrites edition from the database.
     * CreateCharacterActivity passes even without a character, since it is where one is made.
     */
    private boolean isCharacterValid() {
        characterKey = settings.getInt("UltimoPgUtilizzato", -1);
        if (!database.characterExists(characterKey)) characterKey = -1;
        boolean isNonPlaying = false;

        edition = database.getEdizioneByLivello(isNonPlaying, characterKey);
        return (characterKey != -1 && edition != -1) || this instanceof CreateCharacterActivity;
    }

    /**
     * smartRest prefixes the character name to the message; the achievement grant runs 700 ms
     * later on the main thread.
     */
    private void showRestMessage(boolean smartRest) {
        Utils.showSnackbarMedium(this,
                smartRest ? characterName + " " + getString(R.string.rest_ok) : getString(
                        R.string.rest_short_ok), false);
        scheduleAchievementGrant(700);
    }

    public static void refreshTabAlpha(TabLayout tabLayout) {
        applyTabAlphaOnce(tabLayout, true);
    }

    /**
     * Selected tab icons get full alpha 255 and others 153, about 60%. When a tab has no icon yet
     * on the first pass, a second pass is posted 300 ms later with initial false so it cannot
     * schedule again.
     */
    private static void applyTabAlphaOnce(TabLayout tabLayout, boolean initial) {
        if (tabLayout == null) return;
        final int enabled = 255, disabled = 153;
        try {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                // tabLayout must be effectively final here, which it is since it is never
                // reassigned.
                if (tab.getIcon() == null && initial) // adjust color (including disabled one)
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    applyTabAlphaOnce(tabLayout, false);
                                }
                            }, 300);
                if (tab.isSelected()) tab.getIcon().setAlpha(enabled);
                else tab.getIcon().setAlpha(disabled);
            }
        } catch (Exception ignored) {
        }
    }

    private void exitInvalidCharacter() {
        Utils.logDebug("RolePlayerActivity: " + this.getLocalClassName() + " terminata: " +
                "invalida chiavepg " + characterKey + " o edizione " + edition);
        Intent intent = new Intent(this, LoadApp.class);
        // CLEAR_TOP removes the activities above an existing LoadApp instance so the user cannot
        // navigate back into the invalid sheet.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Validates first, then reads the sources filter, builds a fresh dice roller bound to the new
     * key and current eventListener, and caches the name. skipSheetUpdate lets onCreate defer the
     * sheet refresh to onResume, which always does one.
     */
    private void loadCharacter(boolean updateToolbar, boolean skipSheetUpdate) {
        if (!isCharacterValid()) {
            exitInvalidCharacter();
            return;
        } else {
            if (sourcesEnabled) loadSourcesFilter();
            diceRoller = new DiceRollFactory(this, eventListener, characterKey);
            characterName = database.getNomePersonaggio(characterKey);
        }
        if (!skipSheetUpdate) refreshSheet(false, false, false);
        if (updateToolbar && hasBottomBar) updateToolbarHeader();
        // Keeps an open character picker in sync after a reload.
        if (sheetFragment != null && sheetFragment.isShowing2())
            sheetFragment.onCharactersDeleted(false);
    }

    /**
     * Drops the three cached bundles that hold sheet state, so the next read rebuilds them.
     */
    public void clearSheetCaches() {
        clearCache("statusCacheScheda");
        clearCache("statusSkills");
        clearCache("skillsCampiModificati");
    }

    /**
     * Does nothing when the key is unchanged. Switching requires a full purchase; -1 opens
     * character creation, any other key becomes the stored last character and the current tab is
     * reopened so it loads it.
     */
    private void switchCharacter(int newCharKey) {
        if (newCharKey != characterKey) {
            if (hasFullPurchase()) {
                if (newCharKey == -1) // create new character
                    openCreateCharacter();
                else {
                    // Marking the party obsolete makes the next refreshSheet callback reload the
                    // party characters for the new one.
                    PartyEngine.savePartyObsolete(this, true);
                    saveLastCharacter(newCharKey);
                    bottomBarFragment.navigateToTab(bottomBarFragment.getSelectedTab());
                }
            } else
                initFragment();
        }
    }

    /**
     * CLEAR_TOP plus finish replace this screen with a sheet that shows which kind of creation
     * just happened.
     */
    private void showCharacterSwitchSheet(boolean createdNewChar, boolean createdCompanion) {
        Intent intent = new Intent(this, SheetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notifica", createdNewChar ? "creatoprimopg" :
                createdCompanion ? "creatocompanion" : "creato");
        startActivity(intent);
        finish();
    }

    /**
     * Falls back to the last used character the database reports; when none is left, loadCharacter
     * fails validation and sends the user to LoadApp.
     */
    private void onCharacterDeleted() {
        Integer previous = database.getLastUsedCharacter(settings);
        int message;
        if (previous != null) {
            switchCharacter(previous);
            message = R.string.delete_completed;
        } else {
            loadCharacter(false, false);
            message = R.string.character_deleted_2;
        }
        Utils.showToast(this, getString(message));
    }

    /**
     * Request codes 21 and 24 come only from crops started in CreateCharacterActivity, so the cast
     * holds there; 27 goes to the open character picker. A read failure still passes null bytes to
     * the receiver.
     */
    private void handleCropResult(int resultCode, Intent data, int requestCode) {
        CropImageView.CropResult result = CropImage.getActivityResult(data);
        switch (resultCode) {
            case RESULT_OK: // crop is successful
                Uri imageUri = result.getUri();
                byte[] imageBytes;
                try {
                    imageBytes = DirUtils.readUriBytes(this, imageUri);
                } catch (IOException e) {
                    Utils.logActivityMessage(this, "RolePlayerActivity: error converting URI to ByteArray");
                    imageBytes = null;
                }
                switch (requestCode) {
                    case 21:
                        ((CreateCharacterActivity) this).applyImage("pg_icon",
                                imageBytes);
                        break;
                    case 24:
                        ((CreateCharacterActivity) this).applyImage("pg_background",
                                imageBytes);
                        break;
                    case 27:
                        if (sheetFragment != null) sheetFragment.setNpcImage(imageBytes);
                        break;
                }
                break;
            // On a crop error the result object carries the exception; only its message is logged.
            case CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE:
                Throwable error = result.getError();
                Utils.logActivityMessage(this, "RolePlayerActivity: Error on image crop");
                Utils.logActivityMessage(this, error.getMessage());
                break;
        }
    }

    /**
     * Skipped when the user disabled sheet roll sharing; the element id maps to a stat type and
     * localized label inside the callback, once the party engine is ready.
     */
    public void sharePartySheetRoll(final String elementId, final String extra,
                                    final String resultText, final boolean blind) {
        if (!settings.getBoolean("party_share_rolls_sheet", true))
            return;
        PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
            @Override
            public void onChanged(final PartyEngine engine, final boolean success) {
                final int type = PageRecord.typeOf(elementId);
                final String name = CharacterStat.getStatLabel(RolePlayerActivity.this, elementId, false);
                engine.updateCharacterStat(type, name, extra, resultText, blind);
            }
        });
    }

    public void sharePartySpellRoll(final String spell, final String extra,
                                    final String resultText) {
        if (!settings.getBoolean("party_share_rolls_spells", true))
            return;
        PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
            @Override
            public void onChanged(final PartyEngine engine, final boolean success) {
                // 6 to 10 in these methods are the stat types the party engine uses for skills,
                // spells, feats, effects and custom rolls.
                engine.updateCharacterStat(7, spell, extra, resultText, false);
            }
        });
    }

    public void sharePartySkillRoll(final String skill, final String extra,
                                    final String resultText) {
        if (!settings.getBoolean("party_share_rolls_skills", true))
            return;
        PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
            @Override
            public void onChanged(final PartyEngine engine, final boolean success) {
                engine.updateCharacterStat(6, skill, extra, resultText, false);
            }
        });
    }

    public void sharePartyFeatRoll(final String feat, final String extra,
                                   final String resultText) {
        if (!settings.getBoolean("party_share_rolls_feats", true))
            return;
        PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
            @Override
            public void onChanged(final PartyEngine engine, final boolean success) {
                engine.updateCharacterStat(8, feat, extra, resultText, false);
            }
        });
    }

    public void sharePartyEffectRoll(final String effect, final String extra,
                                     final String resultText) {
        if (!settings.getBoolean("party_share_rolls_effects", true))
            return;
        PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
            @Override
            public void onChanged(final PartyEngine engine, final boolean success) {
                engine.updateCharacterStat(9, effect, extra, resultText, false);
            }
        });
    }

    public void sharePartyCustomRoll(final String rollName, final String extra,
                                     final String resultText) {
        if (!settings.getBoolean("party_share_rolls_custom", true))
            return;
        PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
            @Override
            public void onChanged(final PartyEngine engine, final boolean success) {
                engine.updateCharacterStat(10, rollName, extra, resultText, false);
            }
        });
    }

    /**
     * Only types 3 and 4 are forwarded, to the feat and spell sharers, each of which also checks
     * its own preference; other types are dropped.
     */
    public void sharePartyRoll(final int type, final String elementId, final String extra,
                               final String resultText) {
        if (!settings.getBoolean("party_share_rolls_effects", true))
            return;
        switch (type) {
            case 3:
                sharePartyFeatRoll(elementId, extra, resultText);
                break;
            case 4:
                sharePartySpellRoll(elementId, extra, resultText);
                break;
        }
    }

    /**
     * The first flag marks the party obsolete. The second is only considered when the first is
     * false, and it marks the chat obsolete. In the callback an obsolete party takes precedence:
     * it triggers refreshCharacters, and only otherwise does an obsolete chat trigger refreshGroup.
     */
    private void refreshSheet(final boolean forceChatReload, final boolean forcePartyReload,
                              final boolean reinit) {
        if (forceChatReload) PartyEngine.savePartyObsolete(this, true);
        else if (forcePartyReload) PartyEngine.saveChatObsolete(this, true);
        PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
            @Override
            public void onChanged(final PartyEngine engine, final boolean success) {
                // A failed engine fetch is retried through init only when reinit is true, as
                // onResume and slot notifications request.
                if (!success && reinit) engine.init(RolePlayerActivity.this, sheetFragment);
                if (PartyEngine.isPartyObsolete(settings))
                    engine.refreshCharacters(true);
                else if (PartyEngine.isChatObsolete(settings)) {
                    engine.refreshGroup(true);
                }
            }
        });
    }

    /**
     * Returns this for chaining and must follow configure(), which creates the list; URIs added
     * after onCreate are not registered, since registerObservers runs there only once.
     */
    public RolePlayerActivity addObservedUris(int... uris) {
        if (uris == null) return this;
        for (int uri : uris) observedUris.add(SourcesLoader.slotUri(uri));
        return this;
    }

    /**
     * Also hands the listener to a dice roller that already exists, since loadCharacter passes the
     * field only to rollers built later.
     */
    public RolePlayerActivity setEventListener(ValueCallback eventListener) {
        if (diceRoller != null)
            diceRoller.setListener(eventListener);
        this.eventListener = eventListener;
        return this;
    }

    public RolePlayerActivity setFabListeners(View.OnClickListener clickListener,
                                              View.OnLongClickListener longClickListener) {
        fabClickListener = clickListener;
        fabLongClickListener = longClickListener;
        return this;
    }

    public ToolbarCustom getCustomToolbar() {
        return (ToolbarCustom) toolbar;
    }

    /**
     * Must be called before onCreate: it supplies the layout, creates observedUris, stores the
     * dark theme and applies the theme before content is inflated. Returns this for chaining.
     */
    public RolePlayerActivity configure(boolean appExitReload, int layoutRes, int savedThemeId,
                                        MediaListener mediaListener,
                                        PurchaseListener purchaseListener) {
        this.layoutRes = layoutRes;
        recreateOnExit = appExitReload;
        this.mediaListener = mediaListener;
        observedUris = new ArrayList();
        this.themeRes = savedThemeId;
        applyTheme(false);
        setListener(purchaseListener);
        return this;
    }

    public RolePlayerActivity reload() {
        // Calls the base class method that disables billing; returns this for chaining.
        super.disableBilling();
        return this;
    }

    private void removeObservers() {
        getApplicationContext().getContentResolver().unregisterContentObserver(changeObserver);
    }

    /**
     * Four fixed slots are always watched, each with descendants included, followed by any
     * subclass URIs.
     */
    private void registerObservers() {
        getApplicationContext().getContentResolver().registerContentObserver(
                SourcesLoader.slotUri(10), true, changeObserver);
        getApplicationContext().getContentResolver().registerContentObserver(
                SourcesLoader.slotUri(11), true, changeObserver);
        getApplicationContext().getContentResolver().registerContentObserver(
                SourcesLoader.slotUri(14), true, changeObserver);
        getApplicationContext().getContentResolver().registerContentObserver(
                SourcesLoader.slotUri(15), true, changeObserver);
        for (Object uri : observedUris)
            getApplicationContext().getContentResolver().registerContentObserver(
                    (Uri) uri, true, changeObserver);
    }

    /**
     * apply() writes asynchronously, so callers see the new value at once in memory but disk
     * persistence may lag.
     */
    public void putBooleanPref(String settingsKey, boolean settingsValue) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(settingsKey, settingsValue);
        editor.apply();
    }

    public void putIntPref(String settingsKey, int settingsValue) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(settingsKey, settingsValue);
        editor.apply();
    }

    public void storeBundle(String name, Bundle data) {
        cacheManager.put(name, data);
    }

    // Retrieve stored data
    public Bundle getCachedBundle(String name) {
        return cacheManager.get(name);
    }

    /**
     * Empty unless sources are enabled and a non-blank filter was loaded; sourcesExcept picks NOT
     * IN over IN.
     */
    public String getSourcesClause() {
        if (sourcesEnabled && Utils.hasNonBlankText(sourcesFilter))
            return buildInClause(sourcesFilter, sourcesExcept);
        return "";
    }

    public void expandAppBar() {
        if (appBar != null)
            appBar.setExpanded(true);
        if (fab != null)
            fab.show();
    }

    /**
     * Reads the character's sources row; the note column equal to "except" turns the filter into
     * an exclusion. A null note leaves sourcesExcept at its previous value, and no row clears the
     * filter.
     */
    public void loadSourcesFilter() {
        Cursor sources = database.queryByIdAndString(characterKey, "sources_handbooks");
        if (sources.moveToFirst()) {
            sourcesFilter = sources.getString(sources.getColumnIndex("valore_stat"));
            String which = sources.getString(sources.getColumnIndex("note"));
            if (which != null) sourcesExcept = which.equals("except");
        } else {
            sourcesFilter = null;
        }
        sources.close();
    }

    /**
     * Null or an empty joined list deletes nothing. The completion callback decides whether the
     * current character survived.
     */
    private void onCharactersSelected(ArrayList selectedIds) {
        if (selectedIds == null) return;
        String list = Utils.joinIntList(selectedIds);
        if (!Utils.hasNonBlankText(list)) return;
        new DeleteDataTask(asyncFragment, new ExportListener() {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle result, Activity activity) {
                // the current character is still there: just refresh the list
                if (!selectedIds.contains(characterKey) && sheetFragment != null
                        && sheetFragment.isShowing2()) {
                    sheetFragment.onCharactersDeleted(true);
                    return;
                }
                onCharacterDeleted();
            }
        }, list);
    }

    public void saveLastCharacter(int chiavePg) {
        SharedPreferences.Editor preferenze = settings.edit();
        preferenze.putInt("UltimoPgUtilizzato", chiavePg);
        preferenze.apply();
    }

    public void clearLastCharacter() {
        SharedPreferences.Editor preferenze = settings.edit();
        preferenze.remove("UltimoPgUtilizzato");
        preferenze.apply();
    }

    public void saveCharacterColor(int chiave_pg) {
        SharedPreferences.Editor preferenze = settings.edit();
        // Stores the default color under a key built from the character id.
        preferenze.putInt("Pg_Color_" + chiave_pg, Utils.getDefaultColor(RolePlayerActivity.this));
        preferenze.apply();
    }

    public void clearCache(String cacheId) {
        cacheManager.remove(cacheId);
    }

    public boolean hasCachedKey(String key) {
        return cacheManager.contains(key);
    }

    /**
     * The host routes picker results by code: 1 switches character, 2 creates one, 3 opens
     * settings, 4 deletes the selected ids, 6 exports them and 7 opens the sources picker.
     */
    private void openSheetPicker(final boolean fromToolbar) {
        new CharacterSelectorDialog().open(new BaseDialog2.Host() {
            @Override public void onOverlayRestored(BaseDialog2 fragment, Bundle savedState) {
            }

            @Override
            public void onResult(int valueToUpdate, Bundle result, BaseDialog2 fragment,
                                 Activity activity) {
                switch (valueToUpdate) {
                    case 1:
                        switchCharacter(CharacterSelectorDialog.getCharacterIdFromBundle(result));
                        break;
                    case 2: // create new character
                        switchCharacter(-1);
                        break;
                    case 3:
                        openSettingsPage();
                        break;
                    case 4:
                        onCharactersSelected(CharacterSelectorDialog.getSelectedIdsFromBundle(result));
                        break;
                    case 6:
                        showSelectedCharacters((ArrayList) result.getSerializable("selezionati"));
                        break;
                    case 7:
                        openTemplatePicker(true);
                        break;
                }
            }

            // The fragment is stored on the activity passed in rather than this instance, so after
            // recreation the new activity gets the reference.
            @Override public void onOverlayAttached(Activity activity, BaseDialog2 fragment) {
                ((RolePlayerActivity) activity).sheetFragment = (CharacterSelectorDialog) fragment;
            }

            @Override
            public BaseDialog2 getOverlay() {
                return sheetFragment;
            }

            @Override
            public boolean onBackPressed() {
                return false;
            }

            @Override public void onOverlayShown(BaseDialog2 fragment, Bundle savedState) {
            }

            @Override
            public Bundle getOverlayState() {
                return null;
            }

            @Override public void onOverlayDismissed() {
            }
        }, getSupportFragmentManager(), characterKey, characterName, fromToolbar);
    }

    /**
     * sourcesChanged lives in the host, so several code-4 results during one opening cause a
     * single notification on dismiss.
     */
    public void openTemplatePicker(final boolean fromMenu) {
        new SourceEditorDialog().forAllSources(new BaseDialog2.Host() {
            private boolean sourcesChanged = false;

            @Override public void onOverlayRestored(BaseDialog2 fragment, Bundle savedState) {
            }

            @Override
            public void onResult(int valueToUpdate, Bundle result, BaseDialog2 fragment,
                                 Activity activity) {
                switch (valueToUpdate) {
                    case 4:
                        sourcesChanged = true;
                        break;
                }
            }

            @Override public void onOverlayAttached(Activity activity, BaseDialog2 fragment) {
                ((RolePlayerActivity) activity).pickerFragment = ((SourceEditorDialog) fragment);
            }

            @Override
            public BaseDialog2 getOverlay() {
                return pickerFragment;
            }

            @Override
            public boolean onBackPressed() {
                return false;
            }

            @Override public void onOverlayShown(BaseDialog2 fragment, Bundle savedState) {
            }

            @Override
            public Bundle getOverlayState() {
                return null;
            }

            @Override public void onOverlayDismissed() {
                // Notifying slot 11 comes back through the content observer and makes
                // processPendingChanges reload the character with the new sources.
                if (sourcesChanged) SourcesLoader.notifySlots(getApplicationContext(), 11);
            }
        }, getSupportFragmentManager(), edition);
    }

    public void hideLoading() {
        if (loadingBar != null) loadingBar.setVisibility(View.GONE);
    }

    public void showLoading() {
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
    }

    public RolePlayerActivity setCoordinatorEnabled(boolean isEnabled) {
        return configureToolbarHelper(isEnabled, null, false);
    }

    /**
     * Enabling creates the helper once and reuses it; disabling unregisters its layout listener
     * and drops it. Before initViews coordinator is null, so only the flag is stored and applied
     * later.
     */
    public RolePlayerActivity configureToolbarHelper(boolean isEnabled,
                                                     IndexCallback toolbarIndexListener,
                                                     boolean setChecked) {
        coordinatorEnabled = isEnabled;
        if (coordinator != null) {
            if (isEnabled) {
                if (toolbarHelper == null)
                    toolbarHelper = new KeyboardLayoutListener(this, coordinator, appBar);
                // A listener is optional; without one the helper keeps its current configuration.
                if (toolbarIndexListener != null)
                    toolbarHelper.configure(toolbarIndexListener, setChecked);
            } else if (!isEnabled && toolbarHelper != null) {
                toolbarHelper.unregisterLayoutListener();
                toolbarHelper = null;
            }
        }
        return this;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        hasWarning = savedInstanceState.getBoolean("hasWarning_LWS");
        hasWarningWithSaveButton = savedInstanceState.getBoolean("hasWarningWithSaveButton_LWS");
        hasChanged = savedInstanceState.getBoolean("hasChanged_LWS");
        ignoreChanges = savedInstanceState.getBoolean("ignoreChanges_LWS");
    }

    /**
     * Sets hasWarning but clears the save-button mode, so the exit warning uses the simple
     * two-button dialog.
     */
    public RolePlayerActivity disableWarning() {
        hasWarning = true;
        hasWarningWithSaveButton = false;
        return this;
    }

    /**
     * Passing a cancel listener switches the exit dialog to its three-button form; a null
     * backListener keeps any earlier one, and the default back path is used when none was ever
     * set.
     */
    public RolePlayerActivity setBackButtonListeners(View.OnClickListener cancelListener,
                                                     View.OnClickListener backListener) {
        hasWarning = true;
        if (cancelListener != null) {
            hasWarningWithSaveButton = true;
            cancelClickListener = cancelListener;
        }
        if (backListener != null) backClickListener = backListener;
        return this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("hasWarning_LWS", hasWarning);
        outState.putBoolean("hasWarningWithSaveButton_LWS", hasWarningWithSaveButton);
        outState.putBoolean("hasChanged_LWS", hasChanged);
        outState.putBoolean("ignoreChanges_LWS", ignoreChanges);
        super.onSaveInstanceState(outState);
    }

    /**
     * One-shot: the first toggle marks the screen changed and removes the listener, so later
     * toggles cost nothing.
     */
    public void trackCheckedChanges(final CompoundButton button) {
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setChanged(true);
                button.setOnCheckedChangeListener(null);
            }
        });
    }

    public void trackTextChanges(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                                                    int after) {
                // Do nothing
            }

            @Override public void onTextChanged(CharSequence sequence, int start, int before,
                                                int count) {
                setChanged(true);
                // Removing the watcher inside its own callback leaves it active for only the first
                // edit.
                editText.removeTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });
    }

    public void trackSpinner(final AutoCompleteSpinner spinner) {
        trackSpinnerDelayed(spinner, true);
    }

    /**
     * With delay true, item clicks during the first 400 ms are not tracked; the catch ignores a
     * failure while attaching the listener.
     */
    public void trackSpinnerDelayed(final AutoCompleteSpinner spinner, boolean delay) {
        int delayTime = delay ? 400 : 0;
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView parent, View view, int position,
                                                        long id) {
                                    setChanged(true);
                                    spinner.setOnItemClickListener(null);
                                }
                            });
                        } catch (Exception ignored) {
                        }
                    }
                }, delayTime);
    }

    public void markChanged() {
        setChanged(true);
    }

    public void setChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }

    /**
     * The view argument is null, so cancel listeners must not rely on it.
     */
    private void performCancelClick() {
        if (cancelClickListener != null)
            cancelClickListener.onClick(null);
    }

    /**
     * ignoreChanges is set first so that onBackPressed, when no back listener exists, skips the
     * exit dialog instead of showing it again.
     */
    private void performBackClick() {
        ignoreChanges = true;
        if (backClickListener != null)
            backClickListener.onClick(null);
        else onBackPressed();
    }

    // Show warning if data has been modified
    public boolean shouldShowExitDialog() {
        if (!ignoreChanges && hasWarning && hasChanged) {
            showExitDialog();
            return true;
        }
        return false;
    }

    @Override
    public void setTheme(int activeThemeRes) {
        this.activeTheme = activeThemeRes;
        this.savedTheme = activeTheme;
        super.setTheme(activeTheme);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 19 and 22 are only requested from CreateCharacterActivity, which the cast assumes;
        // 25 serves the character picker and 15 the party engine. An empty grant array, as on a
        // cancelled request, counts as denied.
        switch (requestCode) {
            case 19:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((CreateCharacterActivity) RolePlayerActivity.this).pickImage();
                } else
                    Utils.showSnackbarShort(this, getString(R.string.error_permission_files),
                            true);
                break;
            case 22:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((CreateCharacterActivity) RolePlayerActivity.this).pickBackground();
                } else
                    Utils.showSnackbarShort(this, getString(R.string.error_permission_files),
                            true);
                break;
            case 25:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (sheetFragment != null && sheetFragment.isShowing2())
                        sheetFragment.pickImage();
                } else {
                    // The denial message goes to the picker when it exists so it shows over the
                    // dialog.
                    if (sheetFragment != null)
                        sheetFragment.showSnackbar(getString(R.string.error_permission_files));
                    else
                        Utils.showSnackbarShort(this, getString(R.string.error_permission_files),
                                true);
                }
                break;
            case 15:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
                        @Override
                        public void onChanged(final PartyEngine engine, final boolean success) {
                            engine.onPermissionResult(true);
                        }
                    });
                else
                    PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
                        @Override
                        public void onChanged(final PartyEngine engine, final boolean success) {
                            engine.onPermissionResult(false);
                        }
                    });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pickers return with 20, 23 or 26 and are forwarded to the crop screen, whose results
        // come back as 21, 24 or 27.
        switch (requestCode) {
            case 9: // create character
                switch (resultCode) {
                    case 1:
                        showCharacterSwitchSheet(true, false);
                        break;
                    case 2:
                        showCharacterSwitchSheet(false, true);
                        break;
                    case 3:
                        showCharacterSwitchSheet(false, false);
                        break;
                }
                break;
            case 10: // call from settings activity
                switch (resultCode) {
                    case 2:
                        // SheetActivity reloads in place and returns; other screens clear the
                        // sheet cache and fall through to case 1 to recreate.
                        if (this instanceof SheetActivity) {
                            ((SheetActivity) this).reloadSheet();
                            return;
                        } else
                            clearCache("statusCacheScheda");
                    case 1: // then recreate
                        recreate();
                        break;
                }
                break;
            case 17:
                PartyEngine.getInstance(this, sheetFragment, new ChangeListener() {
                    @Override
                    public void onChanged(final PartyEngine engine, final boolean success) {
                        engine.handleSignInResult(data);
                    }
                });
                break;
            case 20:
            case 23:
            case 26:
                handleCropIntent(requestCode, resultCode, data);
                break;
            case 21:
            case 24:
            case 27:
                handleCropResult(resultCode, data, requestCode);
                break;
            case 28:
                switch (resultCode) {
                    case 2:
                        // The custom roll uses the formula and set name from the returned intent,
                        // then shares the roll's label and text with the party.
                        DiceResult roll = DiceRollFactory.rollWithDefaults(this, characterKey,
                                new String[]{data.getStringExtra("res_form")},
                                data.getStringExtra("res_set"), null);
                        sharePartyCustomRoll(data.getStringExtra("res_set"),
                                roll.getDisplayLabel(),
                                roll.getText());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Anything other than RESULT_OK, such as a cancelled picker, is ignored; missing data or a
     * crop start failure is only logged.
     */
    private void handleCropIntent(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String errorHint;
            if (data != null && data.getData() != null) {
                try {
                    Uri imageUri = data.getData();
                    startCropActivity(imageUri, requestCode);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.logActivityMessage(this, "RolePlayerActivity: Error on image crop");
                    errorHint = e.getMessage();
                }
            } else {
                errorHint = "RolePlayerActivity: Error retreiving data from URI";
            }
            Utils.logActivityMessage(this, errorHint);
        }
    }

    /**
     * Codes 20, 23 and 26 map to 21, 24 and 27. For 23 the crop is 340:220 and output 680 by 440;
     * for 20 and 26 it is a 1:1 oval, 100 by 100 at quality 90.
     */
    private void startCropActivity(Uri uri, int requestCode) {
        CropImage.ActivityBuilder cropImage = CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true)
                .setInitialCropWindowPaddingRatio(0);
        // Maps the picker request code to the request code of the crop activity
        ContentValues conversionValues = new ContentValues();
        conversionValues.put("20", 21);
        conversionValues.put("23", 24);
        conversionValues.put("26", 27);
        switch (requestCode) {
            case 23:
                cropImage.setAspectRatio(340, 220);
                cropImage.setRequestedSize(680, 440);
                break;
            case 20:
            case 26:
                cropImage.setAspectRatio(1, 1);
                cropImage.setOutputCompressQuality(90);
                cropImage.setRequestedSize(100, 100);
                cropImage.setCropShape(CropImageView.CropShape.OVAL);
                break;
        }
        // The code is looked up as a string key, for example "23" gives 24.
        startActivityForResult(cropImage.getIntent(this),
                conversionValues.getAsInteger("" +
                        requestCode));
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        database = CharacterDatabase.getInstance(this);
        if (bottomBarFragment != null) bottomBarFragment.refreshHighlight();
        processPendingChanges();
        refreshSheet(false, false, true);
        Utils.keepScreenOnIfEnabled(this);
    }

    @Override
    protected void onPause() {
        // Resetting before super drops queued snackbars that would otherwise appear over the next
        // screen.
        SnackbarQueue.getInstance().reset();
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the observer registered in onCreate on the application content resolver.
        removeObservers();
    }

    @Override
    public void onBackPressed() {
        if (asyncFragment != null && !asyncFragment.isIdle())
            return; // avoid navigation during background tasks
        BubbleFragment guestBubble = bubbleFragment;
        if (guestBubble != null && guestBubble.dismissIfShown())
            return;
        if (shouldShowExitDialog()) return;
        if (!hasBottomBar) {
            super.onBackPressed();
            return;
        }
        expandAppBar();
        confirmQuit(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        bubbleFragment = BubbleFragment.fromActivity(this);
        if (hasBottomBar) updateToolbarHeader();
        handleNotificationIntent();
    }

    // Shows the current character's name, classes and icon in the toolbar
    public void updateToolbarHeader() {
        Cursor pgQuery = database.queryCharacters("" + characterKey, null, null,
                null, null, null, false, true, false);
        if ((pgQuery != null) && pgQuery.moveToFirst()) {
            characterName = pgQuery.getString(pgQuery.getColumnIndex("nome"));
            getSupportActionBar().setTitle(characterName);
            getSupportActionBar().setSubtitle(pgQuery.getString(
                    pgQuery.getColumnIndex("classi")));
            // The stored color of the character, created when missing, is the placeholder shown
            // until the icon loads from the database.
            int pgColor = Utils.getOrCreatePrefColor(characterKey,
                    this, settings);
            toolbar.setNavigationIcon(new ColorDrawable(ContextCompat.getColor(this,
                    R.color.miocol_grigio)));
            ((ToolbarCustom) toolbar).getToolbarLoadingIcon().loader.setPlaceholder(
                    new ColorDrawable(pgColor));
            ((ToolbarCustom) toolbar).getToolbarLoadingIcon().loader.setLabel(((ToolbarCustom) toolbar).getToolbarIconTxt(), characterName);
            ((ToolbarCustom) toolbar).getToolbarLoadingIcon().loader.loadFromDatabase(
                    CharacterDatabase.buildImmagineQuery(characterKey,
                            "pg_icon", false), database,
                    4, 1,
                    2);
        }
        if (pgQuery != null) pgQuery.close();
    }

    /**
     * Implemented by screens to react to forwarded URIs and to full reloads after slot 11.
     */
    interface MediaListener {
        // Known media refresh
        void onUrisChanged(Uri... uris);

        void onReset();
    }

    /** The media listener under the name the screens implement. */
    interface CardSelectionListener extends MediaListener {}

    @Override
    public void onResult(int fragmentId, boolean dialog, String status, JSONArray response,
                         Bundle args) {
        // Do nothing
    }

    @Override
    public boolean onRestAction(int which, Bundle args) {
        switch (which) {
            case 1:
                showRestMessage(true);
                break;
            case 2:
                showRestMessage(false);
                break;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (asyncFragment != null && !asyncFragment.isIdle()) return true;
        else return super.dispatchTouchEvent(ev);
    }

    /**
     * Exceptions from the grant are swallowed so a failing achievement call cannot crash the
     * delayed runnable.
     */
    private void scheduleAchievementGrant(int delay) {
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          try {
                                              grantSleepAchievements();
                                          } catch (Exception ignored) {
                                          }
                                      }
                                  },
                delay);
    }

    private void grantSleepAchievements() {
        AchievementsEngine.incrementWithDefaultDelay(this, R.string.achievement_id_sleep_bronze);
        AchievementsEngine.incrementWithDefaultDelay(this, R.string.achievement_id_sleep_silver);
        AchievementsEngine.incrementWithDefaultDelay(this, R.string.achievement_id_sleep_gold);
    }

    /**
     * Order matters: layoutRes from configure() is inflated, views exist before the observer can
     * fire, the database is opened before any query, and the character loads last without a sheet
     * refresh, which onResume performs.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        initViews();
        showNotificationsDisabledWarning();
        openDatabaseWithRetry();
        initContentObserver();
        registerObservers();
        loadCharacter(false, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow shares the back path, so it also gets the exit dialog and the quit
            // confirmation.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A single id shows that character's name; several show the count, for example 3 followed by
     * the plural label.
     */
    private void showSelectedCharacters(ArrayList ids) {
        if (ids == null || ids.size() == 0) return;
        String pgName = ids.size() == 1 ?
                database.getNomePersonaggio((Integer) ids.get(0)) :
                ids.size() + " " + getString(R.string.characters_plural);
        new ExportBottomSheet().showSingleType(getSupportFragmentManager(), asyncFragment, false, "#characters;", ids, pgName, null, null);
    }

    /**
     * Shown until answered once: any result stores the flag so the warning does not return.
     */
    private void showNotificationsDisabledWarning() {
        if (!Utils.areNotificationsEnabled(this)
                && !warnings.getBoolean("notifiche_disabilitate", false)) {
            ConfirmDialog.showConfirmDialog(new ConfirmDialog.ResultListener() {
                @Override
                public boolean onDialogResult(int caller, int type, Bundle result, Dialog dialog) {
                    warnings.edit().putBoolean("notifiche_disabilitate", true).apply();
                    return true;
                }
            }, this, getString(R.string.notifications_disabled_title),
                    getString(R.string.notifications_disabled_text),
                    getString(R.string.ok_got_it),
                    R.style.Tasto_blu_pieno);
        }
    }

    private void handleNotificationIntent() {
        NotificationEvent info = new NotificationEvent(getIntent());
        // Opens the event screen only when the launching intent carried an event.
        if (info.hasEvent())
            startActivity(NotificationEventActivity.createIntent(this, info));
    }

    /**
     * Probes the database with one query, ignoring its result. A failure waits 500 ms and tries
     * again, up to 29 attempts, about 14.5 seconds in all, blocking the calling thread; if every
     * attempt fails the activity finishes.
     */
    private void openDatabaseWithRetry() { // retries while the database is inaccessible
        database = CharacterDatabase.getInstance(this);
        boolean available = false;
        int retryAttempts = 1;
        do {
            try {
                boolean playingCharacter = false;
                database.getEdizioneByLivello(playingCharacter, characterKey);
                available = true;
            } catch (Exception e) {
                Utils.logDebug("RolePlayerActivity DATABASE INACCESSIBILE su tentativo " + retryAttempts);
                retryAttempts++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    // Do nothing
                }
            }
        } while (!available && retryAttempts < 30);
        if (!available) {
            Utils.logDebug("Terminata RolePlayerActivity per db inaccessibile!");
            finish();
        }
    }

}
