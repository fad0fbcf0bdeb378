/*
 * Shows one spell's details in an activity drawn over a dimmed background, and lets the character
 * learn, unlearn, favorite, roll, activate or cast it depending on the origin mode read from the
 * launching intent. onCreate reads the intent extras and charge counts. Each onResume reloads the
 * spell row, rebuilds the SpellBonusEditor, reloads knowledge state from the database in mode 0,
 * and refreshes the floating action button and the menu. Class knowledge is held in Bundles keyed
 * by the class id as a string; the class dialog edits them before they are written back. Casting
 * runs castSpellWithDialog, then an optional AdvancedActivationDialog, then finishCast and
 * finishWithResult, which returns code 2 and closes, while most other changes add flags to one
 * shared result intent.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.ChangeBounds;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class SpellDetailActivity extends RolePlayerActivity implements TagChipsView.TagClickListener, RolePlayerActivity.CardSelectionListener, BonusListener {

  //result intent
  private Intent resultIntent;
  /**
   * Mirrors the last code passed to setResult so it can be saved and restored with the intent.
   */
  private int resultCode;

  //view
  private NestedScrollView scrollView;
  private View toolbarContainer, overlayBackground, bonusWarningView, outsideBackground, detailContainer,
          switchOverlay, bonusContainer, bonusWarningContainer;


  /**
   * Set up in initViews; refreshMenu shows it only in origin modes 0 and 1 and picks its icon,
   * title and subtitle from the maps below.
   */
  private FabController actionButton = null;
  /**
   * Rebuilt on every onResume by initCastController, so any method that reads it after onCreate
   * sees effects freshly loaded for this spell.
   */
  private SpellBonusEditor castController;
  private SwitchCompat effectsSwitch;
  /**
   * Single slot for the popup on screen; showSpellDialog and confirmUnlearn dismiss a showing one
   * before replacing it, and the save methods dismiss it before writing.
   */
  private Dialog dialog;

  //bundle
  private Bundle learnableClasses;
  /**
   * Every magic class of the character: class id -> {name, psionic as "true"/"false"}, filled from
   * queryMagicLevels.
   */
  private Bundle spellbookClasses;
  /**
   * Pending choices from the class dialog: class id -> {circle, points, solo flag}; reset each
   * time the dialog opens.
   */
  private Bundle selectedSpells;
  /**
   * Known classes the user unchecked in the class dialog, keyed by class id with an empty value,
   * waiting for removeSelectedSpells.
   */
  private Bundle pendingUnlearn;
  /**
   * Classes in which the character already knows this spell: class id -> five int columns; index 2
   * is read as the circle, index 3 as the points, and index 4 is passed to updateSpellbookEntry.
   */
  private Bundle knownSpells;

  private InstructionsFragment instructionsFragment;
  private TagChipsView tagsView;
  private FormatEngine detailsHelper;

  //parametri intent
  public static String originKey = "origine";
  private int originMode;
  /**
   * circle comes from the intent in mode 1 and from spellLevel when initChargeArrays runs; it
   * indexes the ten-slot charge arrays.
   */
  private int spellId, spellbookId, circle;
  /**
   * -1 in each of these means none was given or found.
   */
  private int activeSpellId = -1, groupId = -1, spellbookClassId = -1;
  /**
   * Outside cast mode, castSpellWithDialog refuses to cast unless this is true.
   */
  private boolean isCharge;

  /**
   * Set as a side effect of buildSubtitle; -1 when the level text is not a number.
   */
  private int spellLevel;
  private String spellName;
  /**
   * Read from column 12 of the spell row only when that column is non-null.
   */
  private int dcPk = -1; //se -1 non tira e nasconde il menu
  /**
   * The URL menu item is shown only when this is non-empty.
   */
  private String spellUrl = "";

  /**
   * activated is saved across recreation so the activate menu item stays hidden once the spell has
   * been made ongoing.
   */
  private boolean isFavorite = false, hasBonus = false, activated = false;

  // fab title by knowledgeMode
  private static final HashMap knowledgeStringIds = new HashMap<Integer, Integer>() {{
    put(1, R.string.spell_knowledge_no);
    put(0, R.string.spell_knowledge_popup);
    put(2, R.string.spell_knowledge_yes);
    put(3, R.string.spell_cant_learn_title);
    put(4, R.string.menu_spell_cast);
    put(5, R.string.menu_spell_cast_target);
  }};
  // fab subtitle by knowledgeMode
  private static final HashMap castSubtitleIds = new HashMap<Integer, Integer>() {{
    put(4, R.string.menu_spell_cast_subtitle);
    put(5, R.string.menu_spell_cast_subtitle_effects);
  }};
  // fab icon by knowledgeState
  private static final HashMap stateIconIds = new HashMap<Integer, Integer>() {{
    put(0, R.drawable.ic_bookmark_empty_white);
    put(1, R.drawable.ic_bookmark_full_white);
    put(2, R.drawable.ic_bookmark_half_white);
    put(3, R.drawable.ic_whatshot_white_48dp);
    put(4, R.drawable.ic_target_white_48);
  }};
  private int knowledgeState; //icona
  private int knowledgeMode; //titolo del testo

  /**
   * totalClassCount counts the character's magic classes and knownClassCount those that know the
   * spell; the Learnable pair counts the same but only for classes in the spell's own list.
   */
  private byte totalClassCount, knownClassCount, totalLearnable, knownLearnable;

  /**
   * Ten entries, one per circle 0 to 9, from the CaricheCircolo and CaricheResCircolo columns, or
   * all -1 after initChargeArrays; they stay null when loadCharges finds no row.
   */
  private int[] chargesLevel, chargesResolved;
  /**
   * dClass is a class level used for dice and activation; readIntentExtras may set it three times,
   * and the active spell's level wins because loadActiveSpell runs last.
   */
  private int dClass = -1, bonusSpellId = -1;

  /**
   * Both fragment fields are reassigned in onOverlayAttached, so after recreation the callbacks
   * reach the dialog attached to the new activity.
   */
  private CharacterPickerFragment targetDialogFragment;
  private AdvancedActivationDialog castDialogFragment;


  // ANDROID ****************************************************************************************

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Hands layout and theme to the base class before super.onCreate runs.
    configure(false, R.layout.spell_detail, R.style.MioTemaSpellDetail_Scuro, this, null);
    super.onCreate(savedInstanceState);

    // Views must exist before setOverlayVisible and before updateBonusWarning touches the warning
    // container.
    initViews();
    setOverlayVisible(true);

    readIntentExtras();

    // Origin modes 2 and 3 show the spell without the instructions card.
    if (originMode==2 || originMode==3) instructionsFragment.hideCard();

    // groupId is set only by the mode-1 intent extras, so in other modes the charges are queried
    // with -1.
    loadCharges();
    loadFavoriteState();
    // A fresh start registers result 0; a restore puts back the saved extras and code so the
    // caller still receives the flags gathered before recreation.
    if (savedInstanceState == null){
      setResultCode(0);
    }else {
      setResultWithParams(savedInstanceState.getInt("resultCurrent", 0), savedInstanceState.getBundle("resultParams"));
      activated = savedInstanceState.getBoolean("appenaAggiuntaAlleAttive", false);
    }
    // Only mode 1 loads bonusSpellId, so only there can the bonus warning apply.
    if (originMode==1) updateBonusWarning(false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The items are built in onPrepareOptionsMenu instead, which runs again after every
    // invalidateOptionsMenu.
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Cleared first because this runs after every invalidation and would otherwise add the
    // inflated items again.
    menu.clear();
    getMenuInflater().inflate(R.menu.menu_spell_detail, menu);
    MenuItem menu_blank = menu.findItem(R.id.menu_blank);
    // Hidden placeholder items on the two sides; the side with fewer visible actions gets blanks
    // so both sides end up with the same count.
    MenuItem[] eo = new MenuItem[]{menu.findItem(R.id.menu_blank_dx1), menu.findItem(R.id.menu_blank_dx2), menu.findItem(R.id.menu_blank_dx3)};
    MenuItem[] cc = new MenuItem[]{menu.findItem(R.id.menu_blank_sx1), menu.findItem(R.id.menu_blank_sx2), menu.findItem(R.id.menu_blank_sx3)};
    MenuItem[] cur = eo; //menu corrente
    // visDx and visSx count visible actions on each side; the left starts at 2 when a URL item is
    // shown and at 1 otherwise.
    int visDx = 2, visSx;

    if (!spellUrl.equals("")){
      menu.findItem(R.id.menu_url).setVisible(true);
      visSx = 2;
    } else {
      visSx = 1;
    }
    // favorite items stay hidden
    MenuItem menu_favorite = isFavorite ? menu.findItem(R.id.menu_spell_favno) : menu.findItem(R.id.menu_spell_favyes);
    menu_favorite.setVisible(false);

    if (originMode==1) {
      if (activated){ //se è attivata disattivo cast
        MenuItem menu_cast = menu.findItem(R.id.menu_activate);
        menu_cast.setVisible(false);
        visDx = 1;
      }
      // The roll item needs a dice formula key, so it is shown only once loadSpellDetails has read
      // a non-null one.
      if (dcPk != -1) {
        menu.findItem(R.id.menu_roll).setVisible(true);
        visSx++;
      }
    }else if (originMode==2){ //SPELLSLIST
      if (activated) {
        MenuItem menu_activate = menu.findItem(R.id.menu_activate);
        menu_activate.setVisible(false);
      }
      MenuItem menu_edit = menu.findItem(R.id.menu_spell_edit);
      menu_edit.setVisible(false);
      menu_blank.setVisible(false);
      visDx = 0;
      visSx = 0;
    } else if (originMode == 3){ //INFOGAME
      MenuItem menu_activate = menu.findItem(R.id.menu_activate);
      menu_activate.setVisible(false);
      menu_blank.setVisible(false);
      visDx = 0;
      visSx = 0;
    } else if (originMode==0){
      if (activated){ //se è attivata disattivo cast
        MenuItem menu_cast = menu.findItem(R.id.menu_activate);
        menu_cast.setVisible(false);
        visDx = 1;
      } else {
        visDx = 2;
      }

      // The target item appears only when the SpellBonusEditor loaded effects for this spell.
      if (hasBonusEffects()){
        menu.findItem(R.id.menu_target).setVisible(true);
        visDx++;
      }

      // State 1 shows the empty-icon manual learn item and 2 the full-icon one; 0 shows neither.
      byte was = getLearnState();
      if (was==1){
        menu.findItem(R.id.menu_spell_learn_manually_empty).setVisible(true);
        visSx++;
      } else if (was==2){
        menu.findItem(R.id.menu_spell_learn_manually).setVisible(true);
        visSx++;
      }
    }

    // Example: mode 0, not activated, with effects gives visDx 3; no URL and learn state 0 gives
    // visSx 1; blankCount is 2, so the first two right-side blanks are shown.
    int blankCount;
    if (visDx > visSx){
      blankCount = visDx - visSx;
    } else if (visSx > visDx){ //sposto i blank
      blankCount = visSx - visDx;
      cur = cc;
    } else {
      cur = null;
      blankCount = 0;
    }
    // A difference above three has no blanks to fill and leaves both sides as they are.
    if (cur != null && blankCount <= cur.length){
      for (int i=0;i<blankCount;i++) cur[i].setVisible(true);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
      case R.id.menu_activate:
        activateSpell();
        return true;
      case R.id.menu_roll:
        rollSpell();
        return true;
      case R.id.menu_spell_edit:
        openEditSpell();
        return true;
      case R.id.menu_spell_favno:
      case R.id.menu_spell_favyes:
        toggleFavorite();
        return true;
      case R.id.menu_spell_learn_manually:
      case R.id.menu_spell_learn_manually_empty:
        // Both manual learn items open the class dialog for classes outside the spell's own list.
        showSpellDialog(false);
        return true;
      case R.id.menu_target:
        openTargetPicker();
        return true;
      case R.id.menu_url:
        AppUtils.openUrl(this, spellUrl, true);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume(){
    super.onResume();
    // Reloading here picks up changes made in the edit screen; true also reloads the description
    // text.
    loadSpellDetails(true);
    // Built before refreshMenu, because setupFifthCastMode and isOngoingFifthSlot read
    // castController.
    initCastController(null);
    loadBonusFlag();
    if (originMode == 0){
      // Only cast mode uses the knowledge Bundles and counters.
      loadSpellKnowledgeStateFromDb();
    }
    refreshMenu();
    invalidateOptionsMenu();
    showBottomToolbar(false);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // After onCreate this holds, because setResultCode(0) has already put an extra in the intent.
    if (resultIntent!=null && resultIntent.getExtras()!=null) {
      outState.putBundle("resultParams", resultIntent.getExtras());
      outState.putInt("resultCurrent", resultCode);
      outState.putBoolean("appenaAggiuntaAlleAttive", activated);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onBackPressed(){
    closeActivity(true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 4, the spell editor started by openEditSpell, is handled.
    if (requestCode != 4) return;
    switch (resultCode) {
      case 1:
        AppUtils.notifyToast(this, getString(R.string.edit_completed), 0, false);
        // In mode 1 the edit may have left the spellbook without a class, so checkSpellbookEmpty
        // may close the screen.
        setResultFlags(1, 8, 9, 7, 6, 12);
        if (originMode == 1){
          checkSpellbookEmpty();
        }
        break;
      case 2:
        // Result codes 2 and 3 from the editor forward its extras to this screen's caller as codes
        // 4 and 5 and close this screen.
        setResultWithParams(4, data.getExtras());
        closeActivity(true);
        break;
      case 3:
        setResultWithParams(5, data.getExtras());
        closeActivity(true);
        break;
      case 4:
        setResultFlags(3, 12);
        closeActivity(true);
        break;
    }
  }


  // INIT STUFF (LOAD) ******************************************************************************

  public void initViews(){
    // On API 21 and above the shared element enters with bounds animated over the same duration
    // used for the exit animation.
    if (AppUtils.isApiAtLeast(21)) getWindow().setSharedElementEnterTransition(new ChangeBounds().setDuration(getResources().getInteger(R.integer.transition_activity_over_dialog_time)));
    toolbarContainer = findViewById(R.id.toolbarContainer);
    scrollView = (NestedScrollView) findViewById(R.id.nested);
    detailContainer = findViewById(R.id.activity_detail_container);

    bonusWarningContainer = findViewById(R.id.spell_bonus_warning_container);
    bonusWarningView = findViewById(R.id.spell_bonus_warning);
    outsideBackground = findViewById(R.id.bg_outside);
    overlayBackground = findViewById(R.id.bg_activity_over_dialog);
    bonusContainer = findViewById(R.id.container_bonus);
    effectsSwitch = (SwitchCompat)findViewById(R.id.swEffects);
    switchOverlay = findViewById(R.id.overlay_sw);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setTitle("");
    findViewById(R.id.imgChiudiMagia).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeActivity(true);
      }
    });

    // Shows the spell's school and descriptors as chips, filled by loadSpellDetails.
    tagsView = new TagChipsView(this, (LinearLayout)findViewById(R.id.tagContainer), false);

    // Tapping the container toggles the long warning text; see setBonusWarningVisible for what is
    // stored.
    bonusWarningContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        updateBonusWarning(true);
      }
    });

    instructionsFragment = (InstructionsFragment) getSupportFragmentManager().findFragmentById(R.id.instructionsContainer);
    detailsHelper = new FormatEngine(this);

    // Tapping the dimmed area around the card closes the activity with its exit animation.
    outsideBackground.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishActivity();
      }
    });

    // Actions 1 and 4 go to onLearnPressed, 4 with effects; actions 3 and 5 go to
    // handleCastWarning, 5 for the fifth slot. The card hides itself while the scroll view
    // scrolls.
    actionButton = new FabController()
            .setBlueStyle(this, (CardView) findViewById(R.id.big_fab), R.drawable.ic_cancel_white_48, null, null, false, false)
            .setAutoHide(true, scrollView)
            .setListener(new FabController.ActionListener() {
              @Override
              public boolean onAction(int actionId, Bundle data) {
                switch (actionId){
                  case 1:
                    onLearnPressed(false);
                    return true;
                  case 3:
                    handleCastWarning(false);
                    return true;
                  case 4:
                    onLearnPressed(true);
                    return true;
                  case 5:
                    handleCastWarning(true);
                    return true;
                }
                return false;
              }
            });
  }

  public void loadSpellDetails(boolean loadDescription){
    Cursor cursor = database.getSpellDetails(spellId);
    // If the spell row no longer exists, the screen finishes at once without animation.
    if (!cursor.moveToFirst()){
      cursor.close();
      closeActivity(false);
      return;
    }

    // Column layout used below: 0 name, 1 school, 2 range, 3 target, 4 duration, 5 save, 6
    // components, 7 resistance flag, 8 cast time, 9 description, 11 URL, 12 dice formula key.
    spellUrl = cursor.getString(11);
    if (!cursor.isNull(12)) dcPk = cursor.getInt(12);
    spellName = cursor.getString(0);
    ((EditText)findViewById(R.id.txtSpellName)).setText(spellName);
    updateSubtitle();
    setFieldRow(R.id.txtSpellRange, R.id.valueRange, cursor.getString(2));
    setFieldRow(R.id.txtSpellTarget, R.id.valueTarget, cursor.getString(3));
    setFieldRow(R.id.txtSpellDuration, R.id.valueDuration, cursor.getString(4));
    setFieldRow(R.id.txtSpellSave, R.id.valueSave, cursor.getString(5));
    setFieldRow(R.id.txtSpellCastTime, R.id.valueCastTime, cursor.getString(8));
    setFieldRow(R.id.txtSpellComponents, R.id.valueComponents, SpellListLoader.getComponentsText(this, cursor.getString(6)));
    setFieldRow(R.id.txtSpellPower, R.id.valueSpellPowerCost, database.getSpellCostDescription(spellId));

    // temp2 stays empty for any value other than TRUE or FALSE in any case, and setFieldRow then
    // hides the resistance row.
    String temp = cursor.getString(7); String temp2 = ""; int i;
    if (temp.equalsIgnoreCase("FALSE")) { i = R.string.no; temp2 = getString(i); }
    else if (temp.equalsIgnoreCase("TRUE")) { i = R.string.yes; temp2 = getString(i); }
    setFieldRow(R.id.txtSpellResist, R.id.valueSpellres, temp2);

    // onKnowledgeUpdated passes false so the description view and its preview setup are not reset.
    if (loadDescription) {
      TextView description = (TextView) findViewById(R.id.valueDescription);
      description.setText(cursor.getString(9));
      detailsHelper.enablePreview(description);
    }

    temp = cursor.getString(1); //scuola
    // Descriptors are read by column name, upper-cased, and joined to the school with "|" before
    // being split into chips.
    String temp3 = cursor.getString(cursor.getColumnIndex("descrittori"));
    if (temp3 != null) temp3 = temp3.toUpperCase();
    tagsView.setItemsFromText(AppUtils.joinNonEmpty(temp, temp3, "|"));

    cursor.close();
  }

  private void updateSubtitle(){
    TextView subtitle = (TextView) findViewById(R.id.txtSpellSubtitle);
    String text = buildSubtitle();
    // A blank subtitle hides the view instead of leaving an empty line.
    if (!AppUtils.hasNonBlankText(text)){
      subtitle.setVisibility(View.GONE);
      return;
    }
    subtitle.setVisibility(View.VISIBLE);
    subtitle.setText(text);
  }

  public String buildSubtitle(){
    // Besides building the text, this stores the numeric level from the second array element into
    // spellLevel, which initChargeArrays later uses as the circle.
    String[] levelInfo = database.getSpellLevelInfo(this, spellId, "");
    String level = levelInfo[0];
    spellLevel = AppUtils.parseIntOr(-1, levelInfo[1]);
    // A non-blank level is wrapped between two symbol_dot strings after the short level label; a
    // blank one is returned as is so updateSubtitle hides the view.
    return AppUtils.hasNonBlankText(level)
            ? getString(R.string.symbol_dot) + " " + getString(R.string.spell_level_short) + " " + level + " " + getString(R.string.symbol_dot)
            : level;
  }

  private void setFieldRow(int labelId, int valueId, String value){
    View label = (TextView) findViewById(labelId);
    EditText field = (EditText) findViewById(valueId);
    // Label and value are shown or hidden together, so an empty field leaves no orphan label.
    if (AppUtils.hasNonBlankText(value)){
      label.setVisibility(View.VISIBLE);
      field.setVisibility(View.VISIBLE);
      field.setText(value);
    } else {
      label.setVisibility(View.GONE);
      field.setVisibility(View.GONE);
    }
  }

  /**
   * groupId is passed as text, so outside mode 1 the query runs with "-1".
   */
  public void loadBonusFlag(){hasBonus = database.hasBonusForTipoPg("" + groupId);}

  private void updateBonusWarning(boolean isTapped){
    // On load, the container shows only when the spell comes from a bonus, and the long text
    // starts expanded unless the preference says it was collapsed.
    if (!isTapped) {
      if (!hasBonusSpell()){
        bonusWarningContainer.setVisibility(View.GONE);
      }else{
        bonusWarningContainer.setVisibility(View.VISIBLE);
        if (isBonusExtended()) {
          bonusWarningView.setVisibility(View.VISIBLE);
        } else {
          bonusWarningView.setVisibility(View.GONE);
        }
      }
    }else{
      setBonusWarningVisible(!isBonusWarningVisible());
    }
  }

  private boolean isBonusWarningVisible(){
    return bonusWarningView.getVisibility()==View.VISIBLE;
  }

  private void setBonusWarningVisible(boolean isVisible){
    // Only collapsing writes the preference; expanding changes the view but stores nothing, so
    // later screens start collapsed after the first collapse.
    if (!isVisible) {
      bonusWarningView.setVisibility(View.GONE);
      // remember that the warning was collapsed
      SharedPreferences.Editor editor = tips.edit();
      editor.putBoolean("spellDaBonusEstesa", false);
      editor.apply();
    }
    else bonusWarningView.setVisibility(View.VISIBLE);
  }

  private boolean isBonusExtended(){
    // Defaults to true, so the text starts expanded until the user first collapses it.
    return tips.getBoolean("spellDaBonusEstesa", true);
  }

  private boolean hasBonusSpell(){
    return bonusSpellId != -1;
  }

  private void loadCharges(){
    Cursor cursor = database.getSpellCharges(characterKey, groupId);
    // With no row the arrays keep their previous value, null on first load.
    if (cursor.moveToFirst()){
      chargesLevel = new int[10];
      chargesResolved = new int[10];
      for (int i=0;i<10;i++){
        chargesLevel[i] = cursor.getInt(cursor.getColumnIndex("CaricheCircolo" + i));
        chargesResolved[i] = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo" + i));
      }
    }
    cursor.close();
  }

  private void initChargeArrays(){
    // A negative or unknown spell level casts from circle 0.
    if (spellLevel < 0) circle = 0;
    else circle = spellLevel;
    chargesLevel = new int[10];
    chargesResolved = new int[10];
    for (int i=0;i<10;i++){
      // -1 marks a circle as untracked; findFreeCharges counts untracked circles as available and
      // finishCast skips decrementing them.
      chargesLevel[i] = -1;
      chargesResolved[i] = -1;
    }
  }

  public void readIntentExtras(){
    if (getIntent().getExtras() != null) {
      originMode = getIntent().getExtras().getInt(originKey);
      spellId = getIntent().getExtras().getInt("id_magia");
      activeSpellId = getIntent().getExtras().getInt("id_magiaattiva", -1);
      // Spellbook extras exist only in mode 1; spellbookClassId must be read before the two level
      // loaders that depend on it.
      if (originMode==1){
        spellbookId = getIntent().getExtras().getInt("id_spellbook");
        groupId = getIntent().getExtras().getInt("tppkGr");
        circle = getIntent().getExtras().getInt("circolo");
        isCharge = getIntent().getExtras().getBoolean("iscarica");
        spellbookClassId = database.getSpellBookMagicId(spellbookId);
        loadSpellbookLevel();
        loadBonusFlagLevel();
      }
      // Runs last, so an active spell's stored class level overrides the spellbook or bonus level.
      loadActiveSpell();
    }
  }

  private void loadSpellbookLevel(){
    if (spellbookClassId != -1){
      int level = database.getClassLevel(characterKey, spellbookClassId);
      if (level != -1) dClass = level;
    }
  }

  private void loadBonusFlagLevel(){
    // The bonus source is looked up only when the spellbook has no magic class.
    if (spellbookClassId == -1){
      bonusSpellId = database.getBonusSpellId(spellbookId);
      if (bonusSpellId != -1){
        int level = database.getBonusClassLevel(bonusSpellId, characterKey, null);
        if (level != -1) dClass = level;
      }
    }
  }

  private void loadActiveSpell(){
    Cursor cursor;
    if (activeSpellId != -1) cursor = database.getActiveSpell(activeSpellId);
    else cursor = null;
    // When an active spell id was given but no row is found, activeSpellId keeps the intent value
    // and dClass is unchanged.
    if (cursor != null && cursor.moveToFirst()){
      activeSpellId = cursor.getInt(cursor.getColumnIndex("_id"));
      int level = cursor.getInt(cursor.getColumnIndex("liv_classe"));
      if (level != -1) dClass = level;
    }
    if (cursor != null) cursor.close();
  }

  public void loadFavoriteState(){
    isFavorite = database.isFavoriteSpell(characterKey, spellId);
  }

  private void initCastController(Bundle restore){
    // Passing null tells the editor there is no ongoing activation to bind to.
    Integer spellKey = activeSpellId != -1 ? Integer.valueOf(activeSpellId) : null;
    castController = new SpellBonusEditor(
            this, bonusContainer, null, null, this
            , spellId, spellKey,
            dClass, true);

    // The effects switch is bound only when the spell is already active in mode 1 or 3.
    if (shouldShowEffectsSwitch()) castController.bindToggle(effectsSwitch, switchOverlay, false);
    // Every call shown passes null, so the editor always loads its effects for the current
    // character and edition.
    if (restore == null) {
      castController.initWith(characterKey, edition, false, shouldShowEffectsSwitch());
    }else{
      castController.restoreState(restore);
    }
  }

  public void loadSpellKnowledgeStateFromDb(){

    //conoscenza pg
    Cursor curPgSpell = database.getSpellBookEntry(spellId, characterKey);
    // Filled first because the two later passes test class ids against it.
    knownSpells = new Bundle();
    if (curPgSpell.moveToFirst()){
      // Each row is keyed by its first column, one entry per class that knows the spell; a
      // duplicate class id overwrites the earlier entry.
      for (int i=0;i < curPgSpell.getCount();i++){
        int magSpellKey = curPgSpell.getInt(0);
        knownSpells.putStringArray("" + magSpellKey, new String[]{
                "" + curPgSpell.getInt(1),
                "" + curPgSpell.getInt(2),
                "" + curPgSpell.getInt(3),
                "" + curPgSpell.getInt(8),
                "" + curPgSpell.getInt(6)});
        curPgSpell.moveToNext();
      }
    }
    curPgSpell.close();
    //classi pg
    Cursor curPgClasses = database.queryMagicLevels(characterKey);
    totalClassCount = 0; knownClassCount = 0;
    spellbookClasses = new Bundle();
    if (curPgClasses.moveToFirst()){
      for (int i=0;i < curPgClasses.getCount();i++){
        int classTppk = curPgClasses.getInt(2);
        spellbookClasses.putStringArray("" + classTppk, new String[]{
                curPgClasses.getString(0),
                "" + (curPgClasses.getString(3).equalsIgnoreCase("TRUE")), //psionic
        });
        totalClassCount++;
        if (knownSpells.containsKey("" + classTppk)) knownClassCount++;
        curPgClasses.moveToNext();
      }
    }
    curPgClasses.close();

    // classi della magia
    Cursor curSpell = database.getSpellbookCursor(spellId);
    totalLearnable = 0; knownLearnable = 0;
    learnableClasses = new Bundle();
    if (curSpell.moveToFirst()){
      for (int i=0;i < curSpell.getCount();i++){
        int classTppk = curSpell.getInt(0);
        if (spellbookClasses.containsKey("" + classTppk)){
          learnableClasses.putStringArray("" + classTppk, new String[]{
                  "" + curSpell.getInt(1)
                  , "" + curSpell.getInt(5)
                  , "" + curSpell.getString(2)
                  , "" + (curSpell.getString(6).equalsIgnoreCase("TRUE"))
                  });
          totalLearnable++;
          if (knownSpells.containsKey("" + classTppk)) knownLearnable++;
        }
        curSpell.moveToNext();
      }
    }
    curSpell.close();
  }

  public void refreshMenu(){
    // Mode 1 always shows the cast variant of the FAB; modes other than 0 and 1 hide it and stop
    // here.
    if (originMode==1) setupFifthCastMode();
    else if (originMode !=0) {
      actionButton.hideCard();
      return;
    }else{
      computeKnowledgeState();
    }
    actionButton.showCard();
    // The map lookups assume computeKnowledgeState or setupFifthCastMode has already set both
    // fields to a key in the maps.
    actionButton.setImage((Integer) stateIconIds.get(knowledgeState));
    actionButton.setTitle((Integer) knowledgeStringIds.get(knowledgeMode));
    actionButton.setSubtitle((Integer) castSubtitleIds.get(knowledgeMode));
    // The right button appears only for a single selected effect in cast-with-effects mode.
    actionButton.setRightButtonVisible(isOngoingFifthSlot());
  }

  private void computeKnowledgeState(){
    byte total = totalLearnable;
    // No learnable class gives mode 3 and the empty icon.
    if (total == 0){
      knowledgeMode = 3;
    } else if (total == 1){
      if (knownLearnable != 0){
        knowledgeMode = 2;
        knowledgeState = 1;
        return;
      }
      knowledgeMode = 1;
    } else {
      // Several learnable classes use the dialog mode 0. Example: 3 learnable with 2 known gives
      // state 2, the half icon; 3 known gives 1; none known gives 0.
      knowledgeMode = 0;
      if (knownLearnable == total){
        knowledgeState = 1;
        return;
      }
      if (knownLearnable != 0){
        knowledgeState = 2;
        return;
      }
    }
    knowledgeState = 0;
  }

  private void setupFifthCastMode(){
    knowledgeState = 3;
    knowledgeMode = 4;
    // With effects available the FAB switches to the target icon and the effects title and
    // subtitle.
    if (castController.hasEffects()){
      knowledgeState = 4;
      knowledgeMode = 5;
    }
  }

  public byte getLearnState(){
    // Returns 0 when every character class is in the spell's list, 2 when some class outside the
    // list already knows the spell, and 1 otherwise. Example: 2 classes, 1 learnable, both known
    // counts 1 gives 1 - 1 = 0, so 1.
    if (totalLearnable < totalClassCount) {
      if (knownClassCount - knownLearnable > 0) return 2;
      else return 1;
    }
    else return 0;
  }


  // APPLICAZIONE DI REGOLE *************************************************************************

  public void handleSpellAction(){
    // Modes 4 and 5 do not reach here, because onLearnPressed calls this only in origin mode 0.
    switch (knowledgeMode){
      case 0:
        showSpellDialog(true);
        break;
      case 1:
        learnSpell();
        break;
      case 2:
        confirmUnlearn();
        break;
      case 3:
        showCantLearnHint();
        break;
    }
  }

  public void showCantLearnHint(){
    AppUtils.animateView(this, findViewById(R.id.txtSpellSubtitle), R.anim.pulse_up_twice);
    // The "more" action goes through onCastPressed, which opens the manual dialog or explains the
    // rules when the character has no magic class.
    AppUtils.showSnackbar(this, null, getString(R.string.spell_cant_learn_text), 1, 0, getString(R.string.more), ContextCompat.getColor(this, R.color.sfondoSpells), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onCastPressed();
      }
    }, true);
  }

  /**
   * Static so other activities can show the same rules dialog.
   */
  public static void showSpellcastingRules(Activity activity){
    ConfirmDialog.showConfirmDialog(null, activity, activity.getString(R.string.spellcasting_rules),
            activity.getString(R.string.spell_availability_suggestions_no_magic_class),
            activity.getString(R.string.ok_got_it), R.style.Tasto_blu_vuoto);
  }

  private void saveLastSpellLevel(){
    // A negative circle is never stored.
    if (circle<0) return;
    // Each saveLast method deletes the stat before inserting, so at most one row per key remains
    // for the character.
    database.deletePersonaggioStat(characterKey, "pgdice_last_spell_level");
    CharacterDatabase.insertCharacterStat(database.getDatabase(), characterKey, characterName, "pgdice_last_spell_level", "" + circle, 0, null, false, null);
  }

  private void saveLastSpellSlot(int circle){
    database.deletePersonaggioStat(characterKey, "pgdice_last_spell_slot");
    CharacterDatabase.insertCharacterStat(database.getDatabase(), characterKey, characterName, "pgdice_last_spell_slot", "" + circle, 0, null, false, null);
  }

  private void saveLastPowerCost(int persistentCost){
    database.deletePersonaggioStat(characterKey, "pgdice_last_power_cost");
    CharacterDatabase.insertCharacterStat(database.getDatabase(), characterKey, characterName, "pgdice_last_power_cost", "" + persistentCost, 0, null, false, null);
  }

  private void saveLastPowerConsumed(int amount){
    database.deletePersonaggioStat(characterKey, "pgdice_last_power_consumed");
    CharacterDatabase.insertCharacterStat(database.getDatabase(), characterKey, characterName, "pgdice_last_power_consumed", "" + amount, 0, null, false, null);
  }

  private void showUnderConstruction(ArrayList alCDe, boolean includePsdBonus, boolean canTargetSelf, boolean canTargetCharacters){
    AppUtils.showSnackbarShort(this, getString(R.string.under_construction), true);
  }

  private boolean shouldShowEffectsSwitch(){
    // The switch controls effects of an existing activation, so it needs an active spell id.
    return (originMode == 3 || originMode == 1) && activeSpellId != -1;
  }

  private boolean canActivateSpell(){
    // Activation on cast is allowed only with effects and only in cast mode or the mode-1 effects
    // variant.
    return castController.hasEffects() && (isCastMode() || knowledgeMode == 5);
  }

  private boolean hasBonusEffects(){
    // Null-checked because onPrepareOptionsMenu can run before onResume builds the editor.
    return castController != null && castController.hasEffects();
  }

  private boolean isOngoingFifthSlot(){
    return castController.hasSingleSelection() && knowledgeMode == 5;
  }

  private boolean isCastMode(){
    return originMode == 0;
  }

  private void onCastPressed(){
    if (totalClassCount>0) showSpellDialog(false);
    else showSpellcastingRules(this);
  }

  private void activateSpell(){
    // Guards against a second activation row; the flag is saved across recreation.
    if (activated) return;
    activated = true;
    // The new row's id replaces activeSpellId so the editor and switch bind to it.
    activeSpellId = database.addActiveSpell(characterKey, edition, spellId, spellName, groupId, dClass);
    setResultCode(10);
    // Re-binding with true lets the switch act on the newly created activation.
    if (castController != null && shouldShowEffectsSwitch()){
      castController.applySpell(true, activeSpellId, dClass);
      castController.bindToggle(effectsSwitch, switchOverlay, true);
    }
    AppUtils.showSnackbarShort(this, getString(R.string.spell_ongoing_added), true);
    // Rebuilds the menu so the activate item disappears.
    invalidateOptionsMenu();
  }

  private void castSpell(){
    castSpellWithDialog(true, false);
  }

  private void openTargetPicker(){
    openTargetDialog(true, true);
  }

  private void rollSpell(){
    // Rolls the spell's dice formula with the class level as parameter and shares the result under
    // the spell name.
    DiceResult roll = DiceRollFactory.rollFromCursor(this, characterKey, dcPk, null, new ParamStore(dClass, this));
    sharePartySpellRoll(spellName, roll.getDisplayLabel(), roll.getText());
  }

  private boolean handleCastWarning(boolean useFifthSlot){
    // In mode 1 the button only turns auto-hide back on; no message is shown.
    if (originMode == 1){
      actionButton.setAutoHide(true, scrollView);
      return true;
    }
    if (originMode == 0){
      int messageId;
      switch (knowledgeState){
        case 0:
          messageId = R.string.spell_knowledge_no;
          break;
        case 1:
          messageId = R.string.spell_knowledge_yes;
          break;
        case 2:
          messageId = R.string.spell_knowledge_popup;
          break;
        // States 3 and 4 belong to mode 1, so mode 0 shows nothing for them.
        default:
          return true;
      }
      AppUtils.showSnackbarShort(this, getString(messageId), true);
      return true;
    }
    return false;
  }

  private void openTargetDialog(boolean canTargetSelf, boolean canTargetCharacters){
    targetDialogFragment = new CharacterPickerFragment().show(new BaseDialog2.DialogListener() {
      @Override
      public void onOverlayShown(BaseDialog2 dialog, Bundle savedState) {}

      @Override
      public void onResult(int actionId, Bundle data, BaseDialog2 dialog, Activity activity) {
        // Action 1 is a pick: the self target casts with canTargetSelf as the roll flag, and any
        // other character only gets a short notice.
        if (actionId==1) {
          int targetId = (Integer) CharacterPickerFragment.getSelectedIds(data, characterKey).get(0);
          targetDialogFragment.dismiss();
          if (targetId == characterKey) {
            castSpellWithDialog(false, canTargetSelf);
            return;
          }
          showUnderConstruction(null, false, canTargetSelf, canTargetCharacters);
        } else if (actionId==2) {
          if (canTargetCharacters){
            AppUtils.showDialogMessage(targetDialogFragment.getDialog(), getString(R.string.character_target_cant_target_other), true);
          }else{
            targetDialogFragment.dismiss();
            castSpell();
          }
        }
      }

      @Override
      public void onOverlayAttached(Activity activity, BaseDialog2 dialog) {
        ((SpellDetailActivity) activity).targetDialogFragment = (CharacterPickerFragment) dialog;
      }

      @Override
      public BaseDialog2 getOverlay() {
        return targetDialogFragment;
      }

      @Override
      public boolean onBackPressed() {
        return false;
      }

      @Override
      public void onOverlayRestored(BaseDialog2 dialog, Bundle outState) {}

      @Override
      public Bundle getOverlayState() {
        return null;
      }

      @Override
      public void onOverlayDismissed() {}
    }, getSupportFragmentManager(), getString(R.string.character_target_title), getString(R.string.character_target_subtitle_one), false, characterKey, false, false, !canTargetCharacters, true);
  }


  // BOTTONE LEARN **********************************************************************************

  private void onLearnPressed(boolean withEffects){
    // Mode 0 learns; mode 1 casts, going straight to casting when there are no effects (mode 4)
    // and otherwise asking for a target first.
    if (originMode == 0){
      handleSpellAction();
    } else if (originMode == 1){
      if (knowledgeMode == 4) castSpellWithDialog(false, false);
      else openTargetDialog(withEffects, false);
    }
  }

  public void learnSpell(){
    // Reached with knowledgeMode 1, which needs exactly one learnable class, so the first key is
    // that class; its circle and points become the new entry's values.
    String[] spellbookClassArray = learnableClasses.keySet().toArray(new String[0]);
    String[] spellbookArray = learnableClasses.getStringArray(spellbookClassArray[0]);
    database.getOrInsertLibroMagia(characterKey, spellId, Integer.parseInt(spellbookClassArray[0]), Integer.parseInt(spellbookArray[0]), Integer.parseInt(spellbookArray[1]), null, true, true);
    // Counters are adjusted locally instead of reloading, which is enough for
    // computeKnowledgeState to switch to mode 2.
    knownLearnable++;
    knownClassCount++;
    invalidateOptionsMenu();
    refreshMenu();
    AppUtils.showSnackbarShort(this, getString(R.string.spell_learned), true);
    setResultFlags(1, 7);
  }

  public void confirmUnlearn(){
    // Reached with knowledgeMode 2, so the single learnable class is the one that knows the spell.
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    dialog = ConfirmDialog.showConfirmDialog(new ConfirmDialog.DialogListener() {
      @Override
      public boolean onDialogResult(int actionId, int via, Bundle outState, Dialog dialog) {
        unlearnSpell();
        return true;
      }
    }, this, getString(R.string.spell_confirm_unlearn_title), getString(R.string.spell_confirm_unlearn_text), getString(R.string.ok), R.style.Tasto_rosso_pieno);
  }

  public void unlearnSpell(){
    String[] spellbookClassArray = learnableClasses.keySet().toArray(new String[0]);
    // Removes the spell from the single learnable class and reverses the counters that learnSpell
    // raised.
    database.removeSpellFromBook(characterKey, spellId, Integer.parseInt(spellbookClassArray[0]), true);
    knownClassCount--;
    knownLearnable--;
    invalidateOptionsMenu();
    refreshMenu();
    AppUtils.showSnackbarShort(this, getString(R.string.spell_unlearned), true);
    setResultFlags(1, 7);
  }

  private void onKnowledgeUpdated(boolean reloadDetails){
    AppUtils.notifyToast(this, getString(R.string.spell_knowledge_updated_single), 0, false);
    // Reloads everything from the database, because the dialog saves may touch several classes at
    // once.
    loadSpellKnowledgeStateFromDb();
    // When new spellbook entries were made the spell row is reloaded too, since its cost row comes
    // from the database; the description is left alone.
    if (reloadDetails){
      loadSpellDetails(false);
      setResultFlags(1, 8, 7);
    } else {
      setResultFlags(1, 7);
    }
    invalidateOptionsMenu();
    refreshMenu();
  }

  public void showSpellDialog(boolean forLearning){
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    dialog = new Dialog(this, R.style.MioDialog);
    dialog.setContentView(R.layout.popup_std_recycler);
    dialog.show();
    AppUtils.closeDialog(dialog);
    final View saveButton = dialog.findViewById(R.id.imgSave);
    TextView txt = (TextView) dialog.findViewById(R.id.txt1);
    TextView subtitle = (TextView) dialog.findViewById(R.id.txt3);
    final RecyclerView list = (RecyclerView) dialog.findViewById(R.id.popup_lista);
    // Fresh Bundles so choices from an earlier dialog are never saved again.
    selectedSpells = new Bundle();
    pendingUnlearn = new Bundle();
    subtitle.setVisibility(View.VISIBLE);

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (forLearning) saveClassKnowledge(true); else saveManualKnowledge(true, list);
      }
    });

    // One row per class in the column names SpellListAdapter reads; numbers and flags are stored
    // as text.
    MatrixCursor mce = new MatrixCursor(new String[]{"_id", "conosciuta", "nome", "circolo", "punti", "classe_psionica", "solo_questo_pg", "recycler_tipo_gruppo_o_figlio"});
    String title, subtitleText;
    if (forLearning){
      title = getString(R.string.spell_knowledge);
      subtitleText = getString(R.string.select_class_know_spell);
      String[] k = learnableClasses.keySet().toArray(new String[0]);
      // Learning variant: one row per learnable class with the spell list's circle and points;
      // solo is always "false".
      for (String classKey : k){
        String[] us = learnableClasses.getStringArray(classKey);
        int clkey = Integer.parseInt(classKey);
        int circleLevel = Integer.parseInt(us[0]);
        int point = Integer.parseInt(us[1]);
        String spellbookAs = us[2];
        String psionic = us[3];
        boolean known = knownSpells.containsKey(classKey);
        mce.addRow(new String[]{"" + clkey, "" + known, spellbookAs, "" + circleLevel, "" + point, psionic, "false", "0"});
      }
    }else{
      title = getString(R.string.spell_learn_manually_title);
      subtitleText = getString(R.string.spell_learn_manually_text);
      String[] k = spellbookClasses.keySet().toArray(new String[0]);
      // Manual variant: only character classes outside the spell's list; known ones show their
      // stored circle and points and are marked solo, unknown ones start at 0.
      for (String classKey : k){
        if (learnableClasses.containsKey(classKey)) continue;
        int clkey = Integer.parseInt(classKey);
        String spellbookAs = spellbookClasses.getStringArray(classKey)[0];
        String psionic = spellbookClasses.getStringArray(classKey)[1];
        int circleLevel, point;
        boolean known, solo;
        if (knownSpells.containsKey(classKey)){
          String[] usd = knownSpells.getStringArray(classKey);
          circleLevel = Integer.parseInt(usd[2]);
          point = Integer.parseInt(usd[3]);
          known = true;
          solo = true;
        }else {
          known = false;
          solo = false;
          circleLevel = 0;
          point = 0;
        }
        mce.addRow(new String[]{"" + clkey, "" + known, spellbookAs, "" + circleLevel, "" + point, psionic, "" + solo, "0"});
      }
      ImageView infoimg = (ImageView)dialog.findViewById(R.id.imgHelp);
      View vs = dialog.findViewById(R.id.scrollTxtOver);
      ((TextView)dialog.findViewById(R.id.txtOver)).setText(R.string.spell_learn_manually_hint);
      AppUtils.setupToggle(this, infoimg, vs);
      infoimg.setVisibility(View.VISIBLE);
    }

    txt.setText(title);
    subtitle.setText(subtitleText);

    //recycler
    SpellListAdapter adapter = new SpellListAdapter(this, mce);
    adapter.setItemListener(new InventoryItemListener() {
      @Override
      public void onItemBound(int actionId, View view, RecyclerEngine.RecyclerHolder holder) {
        // Action 1 is the checkbox; actions 2 to 4 are edits to the row's fields, which overwrite
        // the pending selection.
        if (actionId == 1){ // CHECK
          SpellListAdapter.SpellViewHolder row = (SpellListAdapter.SpellViewHolder) holder;
          if (row.knownCheck.isChecked()){
            onRowLearned(row, saveButton);
          }else{
            onRowUnselected(row, saveButton);
          }
        }else if (actionId == 2 || actionId == 3 || actionId == 4){ // TEXTCHANGED
          onRowEdited((SpellListAdapter.SpellViewHolder) holder, saveButton);
        }
      }

      @Override
      public boolean onItemLongClick(View anchor, RecyclerEngine.RecyclerHolder holder) {
        return false;
      }

      @Override
      public void onItemClick(View anchor, RecyclerEngine.RecyclerHolder holder) {}
    });

    list.setLayoutManager(new LinearLayoutManager(this));
    list.setAdapter(adapter);
    if (!forLearning) adapter.addKeptIds(1);
  }

  private void onRowLearned(SpellListAdapter.SpellViewHolder row, View save){
    String circle = row.circleField.getText().toString();
    String points = row.pointsField.getText().toString();
    boolean solo = row.soloCheck.isChecked();
    // Empty or non-numeric fields count as 0.
    storeSpellSelection(true, (int)row.getItemId(), AppUtils.parseIntOr(0, circle), AppUtils.parseIntOr(0, points), solo);
    updateSectionVisibility(save);
  }

  private void onRowUnselected(SpellListAdapter.SpellViewHolder row, View save){
    markSpellUnset((int)row.getItemId());
    updateSectionVisibility(save);
  }

  private void onRowEdited(SpellListAdapter.SpellViewHolder row, View save){
    String circle = row.circleField.getText().toString();
    String points = row.pointsField.getText().toString();
    boolean solo = row.soloCheck.isChecked();
    storeSpellSelection(false, (int)row.getItemId(), AppUtils.parseIntOr(0, circle), AppUtils.parseIntOr(0, points), solo);
    updateSectionVisibility(save);
  }

  private void updateSectionVisibility(View save){
    // Save is visible only while there is at least one pending addition, change or removal.
    if (selectedSpells.size() <= 0 && pendingUnlearn.size() <= 0){
      save.setVisibility(View.GONE);
    } else {
      save.setVisibility(View.VISIBLE);
      save.requestLayout();
    }
  }

  public void storeSpellSelection(boolean justLearned, int id_class, int circleLevel, int points, boolean solo){
    // Any selection cancels a pending removal of the same class.
    if (pendingUnlearn.containsKey("" + id_class)) pendingUnlearn.remove("" + id_class);
    // Checking a class that is already known or selected keeps the stored entry; only field edits
    // overwrite it. Example: rechecking known class 5 just clears its pending removal.
    if (justLearned && (knownSpells.containsKey("" + id_class) || selectedSpells.containsKey("" + id_class))) return;
    selectedSpells.putStringArray("" + id_class, new String[]{"" + circleLevel, "" + points, "" + solo});
  }

  public void markSpellUnset(int id_class){
    if (selectedSpells.containsKey("" + id_class)) selectedSpells.remove("" + id_class);
    // Unchecking drops the selection, and only a class that already knows the spell is queued for
    // removal.
    if (knownSpells.containsKey("" + id_class) && !pendingUnlearn.containsKey("" + id_class)) pendingUnlearn.putString("" + id_class, "");
  }

  public boolean allChargesValid(){
    int circleLevel;
    String[] keys = selectedSpells.keySet().toArray(new String[0]);
    if (keys.length > 0){
      for (String key : keys) {
        circleLevel = AppUtils.parseIntOr(-1, selectedSpells.getStringArray(key)[0]);
        // Circles must lie in 0 to 9; non-numeric text parses to -1 and fails, as does 12.
        if (circleLevel > 9 || circleLevel < 0) return false;
      }
    }
    return true;
  }

  private void saveManualKnowledge(boolean confirmUnlearn, View anchor){
    // On a bad circle the dialog shakes, shows the error and stays open.
    if (!allChargesValid()){
      try {
        AppUtils.animateView(this, dialog.getWindow().getDecorView(), R.anim.agita_orizz);
        AppUtils.showDialogMessage(dialog, getString(R.string.error_circle_range), true);
        AppUtils.animateView(this, anchor, R.anim.pulse_down_twice);
      } catch (Exception ignored) {}
      return;
    }
    dialog.dismiss();
    // Removals need a second confirmation; confirming re-enters this method with false so the
    // question is not asked again.
    if (confirmUnlearn && pendingUnlearn.keySet().toArray(new String[0]).length > 0){
      ConfirmDialog.showConfirmDialog(new ConfirmDialog.DialogListener() {
        @Override
        public boolean onDialogResult(int actionId, int via, Bundle outState, Dialog dialog) {
          saveManualKnowledge(false, anchor);
          return true;
        }
      }, this, getString(R.string.spell_confirm_unlearn_title), getString(R.string.spell_confirm_unlearn_text), getString(R.string.ok), R.style.Tasto_rosso_pieno);
      return;
    }
    // Removals run first, then changes to known classes, then new classes; the screen refreshes
    // once if any of them wrote.
    boolean removed = removeSelectedSpells(false);
    boolean updated = applySelectedChanges(false);
    boolean added = learnInNewClasses(false, true);
    if (removed || updated || added) onKnowledgeUpdated(true);
  }

  public void saveClassKnowledge(boolean confirmUnlearn){
    dialog.dismiss();
    // Same confirmation step as saveManualKnowledge, without the circle range check.
    if (confirmUnlearn && pendingUnlearn.keySet().toArray(new String[0]).length > 0){
      ConfirmDialog.showConfirmDialog(new ConfirmDialog.DialogListener() {
        @Override
        public boolean onDialogResult(int actionId, int via, Bundle outState, Dialog dialog) {
          saveClassKnowledge(false);
          return true;
        }
      }, this, getString(R.string.spell_confirm_unlearn_title), getString(R.string.spell_confirm_unlearn_text), getString(R.string.ok), R.style.Tasto_rosso_pieno);
      return;
    }
    boolean removed = removeSelectedSpells(false);
    boolean added = learnInNewClasses(false, false);
    if (removed || added) onKnowledgeUpdated(false);
  }

  public boolean removeSelectedSpells(boolean onlyOne){
    String[] keys = pendingUnlearn.keySet().toArray(new String[0]);
    if (keys.length > 0){
      for (int i=0;i < keys.length; i++){
        // The last argument is true only for the first class removed.
        database.removeSpellFromBook(characterKey, spellId, Integer.parseInt(keys[i]), i == 0);
      }
      if (onlyOne) onKnowledgeUpdated(false);
      return true;
    }
    return false;
  }

  public boolean learnInNewClasses(boolean notify, boolean checkBook){
    boolean hasNewClass = false, hasNewBook = false;
    String[] mle = selectedSpells.keySet().toArray(new String[0]);
    if (mle.length > 0){
      String sfspl = "";
      for (String key : mle){
        // Only classes that do not yet know the spell are added here; applySelectedChanges handles
        // known ones.
        if (!knownSpells.containsKey(key)) {
          String[] selection = selectedSpells.getStringArray(key);
          // classes whose book doesn't hold the spell yet get it first
          if (checkBook && selection[2].equalsIgnoreCase("FALSE")) {
            database.insertClassSpell(spellId, Integer.parseInt(key), AppUtils.parseIntOr(0, selection[0]), AppUtils.parseIntOr(0, selection[1]), false);
            // Classes that got the spell added to their own list are gathered in a comma-joined
            // string for insertSpellBook. Example: keys 5 with solo false and 7 with solo true add
            // the spell to class 5's list only, then create entries for both.
            sfspl = AppUtils.joinWithComma(sfspl, key);
            hasNewBook = true;
          }
          database.getOrInsertLibroMagia(characterKey, spellId, Integer.parseInt(key), AppUtils.parseIntOr(0, selection[0]), AppUtils.parseIntOr(0, selection[1]), null, false, false);
          hasNewClass = true;
        }
      }
      if (hasNewClass) {
        database.markTableModified("Personaggi", "" + characterKey);
        if (hasNewBook){
          // The cost and book refreshes run only when a class list changed; the bonus flags are
          // refreshed in both cases.
          database.refreshSpellPowerCost(false);
          database.insertSpellBook(false, null, sfspl, "" + spellId);
          database.refreshBonusFlags(false, true, true);
        }
        else database.refreshBonusFlags(false, false, true);
        if (notify) onKnowledgeUpdated(hasNewBook);
      }
    }
    return hasNewClass;
  }

  public boolean applySelectedChanges(boolean notify){
    boolean hasNewClass = false, hasNewBook = false;
    String[] mle = selectedSpells.keySet().toArray(new String[0]);
    if (mle.length > 0){
      String sfspl = "";
      for (String key : mle) {
        if (knownSpells.containsKey(key)) {
          //classe known
          String[] selection = selectedSpells.getStringArray(key);
          String[] known = knownSpells.getStringArray(key);
          // For a known class, solo false adds the spell to that class's list; solo true updates
          // the existing entry's circle and points.
          if (selection[2].equalsIgnoreCase("FALSE")) {
            database.insertClassSpell(spellId, Integer.parseInt(key), AppUtils.parseIntOr(0, selection[0]), AppUtils.parseIntOr(0, selection[1]), false);
            sfspl = AppUtils.joinWithComma(sfspl, key);
            hasNewBook = true;
          } else
            database.updateSpellbookEntry(Integer.parseInt(known[4]), null, null, AppUtils.parseIntOr(0, selection[0]), AppUtils.parseIntOr(0, selection[1]), true);
          hasNewClass = true;
        }
      }
      if (hasNewClass) {
        if (hasNewBook) {
          database.refreshSpellPowerCost(false);
          database.insertSpellBook(false, null, sfspl, "" + spellId);
          database.refreshBonusFlags(false, true, true);
        }
        else database.refreshBonusFlags(true, true, true);
        if (notify) onKnowledgeUpdated(hasNewBook);
      }
    }
    return hasNewClass;
  }

  public void toggleFavorite(){
    if (isFavorite){
      isFavorite = false;
      database.removeFavoriteSpell(characterKey, "" + spellId);
      AppUtils.showSnackbarShort(this, getString(R.string.spell_favorite_ko), true);
      // Both directions set flag 6 with code 1.
      setResultFlags(1, 6);
    } else {
      isFavorite = true;
      database.addFavoriteSpell(characterKey, spellId);
      AppUtils.showSnackbarShort(this, getString(R.string.spell_favorite_ok), true);
      setResultFlags(1, 6);
    }
    invalidateOptionsMenu();
  }

  public void setResultCode(int code){
    // The code doubles as a flag: setResultCode(10) returns 10 and sets "agg_10".
    setResultFlags(code, code);
  }

  public void setResultFlags(int code, int... agg){
    if (resultIntent == null) resultIntent = new Intent();
    // Flags only accumulate; only the code is replaced. Example: setResultFlags(1, 6) then
    // setResultFlags(1, 7) leaves both "agg_6" and "agg_7" true.
    for (int agg1 : agg) {
      resultIntent.putExtra("agg_" + agg1, true);
    }
    resultCode = code;
    setResult(code, resultIntent);
  }

  public void setResultWithParams(int resultCode, Bundle params){
    if (resultIntent == null) resultIntent = new Intent();
    // Merges the given extras into the same intent, so flags set earlier are kept unless a key is
    // overwritten.
    if (params != null) resultIntent.putExtras(params);
    this.resultCode = resultCode;
    setResult(resultCode, resultIntent);
  }

  public void openEditSpell(){
    Intent startSpell = new Intent(this, CreateSpellActivity.class);
    startSpell.putExtra(CreateSpellActivity.MODE_EXTRA_KEY, CreateSpellActivity.MODE_EDIT);
    startSpell.putExtra(CreateSpellActivity.ID_EXTRA_KEY, spellId);
    // Request code 4 is the one onActivityResult handles.
    startActivityForResult(startSpell, 4);
  }

  public void checkSpellbookEmpty() {
    // After an edit the spellbook may no longer belong to a class; the screen then reports flag 11
    // and closes without animation.
    if (database.getSpellbookClassId(spellbookId) == -1) {
      setResultFlags(1, 11);
      closeActivity(false);
    }
  }


  // CAST *******************************************************************************************

  private int[] findFreeCharges(){
    // Counts circles from circle to 9 that still have charges or are untracked, and returns the
    // lowest such circle and the count. Example: circle 2, tracked, with remaining charges
    // 0,1,0,2,0... from circle 2 gives {3, 2}; after initChargeArrays with circle 3 it gives {3,
    // 7}.
    int count = 0;
    int first = -1;
    for (int i=0;i<10;i++){
      if (i >= circle && (chargesResolved[i] > 0 || chargesLevel[i] == -1)){
        if (first == -1) first = i;
        count++;
      }
    }
    return new int[]{first, count};
  }

  private void castSpellWithDialog(boolean forCast, boolean forRoll){
    // Outside cast mode a spell must be a charge to be cast.
    if (!isCastMode() && !isCharge) {
      AppUtils.showSnackbarShort(this, getString(R.string.spell_cast_nocharges), true);
      return;
    }
    // The power dialog is needed when a bonus applies or the editor says power is spent.
    boolean needDialog = hasBonus || castController.isPowerConsumed(true);
    int reducShow, infinityShow, basicShow;
    if (needDialog) {
      // Cast mode shows the spell's minimum cost with both limits fixed at 100; otherwise the
      // limit is current power plus base power and the reduction value is chargesLevel[0].
      if (isCastMode()) {
        basicShow = database.getMinSpellCost(spellId);
        reducShow = 100;
        infinityShow = 100;
      } else {
        int rest = database.computeRemainingCharges(characterKey, "current_power", false, null, null, null);
        infinityShow = database.computeRemainingCharges(characterKey, "power", false, null, null, null) + rest;
        reducShow = chargesLevel[0];
        basicShow = database.getSpellCost(spellId, spellbookClassId, spellbookId);
      }
    } else {
      basicShow = 0;
      reducShow = 0;
      infinityShow = 0;
    }

    boolean slotActive;
    int castCircle;
    // Slot choice applies only to edition 1 spells not coming from a bonus; cast mode first resets
    // the charges to untracked from the spell's level.
    if (!hasBonusSpell() && edition == 1){
      boolean slotConsumed;
      if (isCastMode()) {
        initChargeArrays();
        slotConsumed = castController.isSlotConsumed(true);
      } else {
        slotConsumed = false;
      }
      int[] slotresolved = findFreeCharges();
      castCircle = slotresolved[0];
      int remainingSlot = slotresolved[1];
      // No free circle at or above the spell's circle stops the cast.
      if (remainingSlot == 0){
        AppUtils.showSnackbarShort(this, getString(R.string.spell_cast_nocharges), true);
        return;
      }
      // More than one free circle always lets the user pick; with exactly one, picking depends on
      // whether slots are consumed.
      slotActive = remainingSlot > 1 ? true : slotConsumed;
    } else {
      castCircle = circle;
      slotActive = false;
    }

    // A single selected effect is passed on only when not casting plainly and when rolling or in
    // cast mode.
    boolean withSelection = !forCast && (forRoll || isCastMode()) && castController.hasSingleSelection();
    SpellBonusEditor current = withSelection ? castController : null;
    ParamStore diepool = !forCast && forRoll ? castController.buildRequestParams(true, true) : new ParamStore();

    // With nothing to choose, the cast finishes at once with zero cost at the computed circle,
    // with the class level added to the dice parameters.
    if (!needDialog && !slotActive && !withSelection && !diepool.hasEntries()){
      diepool.putLevel(true, dClass, this);
      finishCast(0, 0, castCircle, forCast, false, false, diepool, null);
      return;
    }

    final int circleApply = castCircle;
    final int showRemainingPoint = infinityShow;
    final int persistentKey = basicShow;
    new AdvancedActivationDialog().createPsionDialog(new BaseDialog2.DialogListener() {
      @Override
      public void onOverlayShown(BaseDialog2 dialog, Bundle outState) {}

      @Override
      public void onResult(int id, Bundle data, BaseDialog2 dialog, Activity activity) {
        if (id == 1){
          String effects = AdvancedActivationDialog.readSelectedEffects(data);
          int foundCircle = AdvancedActivationDialog.readSlotPosition(data);
          // -1 from the dialog means no slot was picked, so the precomputed circle is used.
          if (foundCircle == -1) foundCircle = circleApply;
          int foundInfinity = AdvancedActivationDialog.readPower(data);
          // Spent power is capped at what was shown as available. Example: 12 entered with 9
          // available gives 9.
          if (foundInfinity > showRemainingPoint) foundInfinity = showRemainingPoint;
          boolean powerDecrease = AdvancedActivationDialog.readShowPower(data);
          boolean slotDecrease = AdvancedActivationDialog.readShowSlot(data);
          ParamStore selected = AdvancedActivationDialog.readFormulaParamsFor(data, dClass, activity);
          castDialogFragment.dismiss();
          finishCast(foundInfinity, persistentKey, foundCircle, forCast, powerDecrease, slotDecrease, selected, effects);
        }
      }

      @Override
      public void onOverlayAttached(Activity activity, BaseDialog2 dialog) {
        ((SpellDetailActivity) activity).castDialogFragment = (AdvancedActivationDialog) dialog;
      }

      @Override
      public BaseDialog2 getOverlay() {
        return castDialogFragment;
      }

      @Override
      public boolean onBackPressed() {
        return false;
      }

      @Override
      public void onOverlayRestored(BaseDialog2 dialog, Bundle outState) {}

      @Override
      public Bundle getOverlayState() {
        return null;
      }

      @Override
      public void onOverlayDismissed() {}
    }, getSupportFragmentManager(), needDialog, basicShow, reducShow, infinityShow, slotActive, circle, castCircle, chargesLevel, chargesResolved, isCastMode(), current, diepool);
  }

  private void finishCast(int cost, int persistentCost, int castCircle, boolean forCast, boolean showPower, boolean showSlot, ParamStore diepool, String effect){
    ParamStore source = diepool == null ? new ParamStore(dClass, this) : diepool;

    boolean fifthslot;
    // Cast mode only records the last level, cost, power and slot, and reports circle 0.
    if (isCastMode()) {
      saveLastSpellLevel();
      saveLastPowerCost(persistentCost);
      if (showPower) saveLastPowerConsumed(cost);
      if (showSlot) saveLastSpellSlot(castCircle);
      fifthslot = false;
      castCircle = 0;
    } else if (groupId == -1){
      if (!hasBonusSpell()){
        AppUtils.reportBug(this, 3, "cast magia con tppk " + groupId + " | " + spellbookClassId + " da bonus " + bonusSpellId);
        return;
      }
      database.createBonusFromRecord(null, bonusSpellId, 1);
      saveLastSpellLevel();
      fifthslot = false;
      castCircle = -1;
    } else if (hasBonus){
      // Subtracts the spent power from the stored current power. Example: current "15" and cost 4
      // store 11.
      int currentPower = AppUtils.parseIntOr(0, database.queryStringArray(characterKey, "current_power")[0]) - cost;
      database.setCurrentPower(characterKey, currentPower);
      saveLastPowerCost(persistentCost);
      saveLastPowerConsumed(cost);
      saveLastSpellLevel();
      fifthslot = false;
      castCircle = -1;
    } else if (edition == 0){
      if (chargesLevel[circle] != -1){
        if (database.hasSpellcasting(groupId)) database.decrementCircleResidue(characterKey, groupId, circle);
        else database.decrementSpellMemory(characterKey, spellbookId);
      }
      saveLastSpellLevel();
      fifthslot = false;
      castCircle = -1;
    } else if (edition == 1){
      if (chargesLevel[castCircle] != -1) database.decrementCircleResidue(characterKey, groupId, castCircle);
      saveLastSpellSlot(castCircle);
      saveLastSpellLevel();
      fifthslot = true;
    } else return;

    // Editions other than 0 and 1 return above without setting a result.
    finishWithResult(fifthslot, castCircle, source, forCast, effect);
  }

  private void finishWithResult(boolean displaySlot, int castCircle, ParamStore diepool, boolean forCast, String effect){
    boolean activating = false;
    TrackedItem[] notifications = new TrackedItem[0];
    int levelB = diepool.getLevelB(dClass);
    // Activation is created only for a non-plain cast of a spell that can be activated; its bonus
    // notifications travel back in the result.
    if (!forCast && canActivateSpell()){
      activeSpellId = database.addActiveSpell(characterKey, edition, spellId, spellName, groupId, levelB);
      notifications = buildBonusNotifications(false, diepool, effect);
      activating = true;
    }
    String resultMessage = getString(R.string.symbol_emoji_sparkles) + " " + getString(R.string.activated_spell) + " " + spellName;
    if (displaySlot){
      // The message names the slot circle, using the spell's circle when the cast circle is -1.
      if (castCircle != -1) resultMessage += " (" + getString(R.string.spell_cast_fifth_slot_level) + " " + castCircle + ")";
      else resultMessage += " (" + getString(R.string.spell_cast_fifth_slot_level) + " " + circle + ")";
    }
    Intent result = new Intent();
    result.putExtra("messaggio", resultMessage);
    result.putExtra("notifiche_bonus", notifications);
    result.putExtra("dc_pk", dcPk);
    result.putExtra("nomeMagia", spellName);
    result.putExtra("id_spellbook", spellbookId);
    result.putExtra("livClassePerDadi", levelB);
    result.putExtra("attivazAutomatica", activating);
    result.putExtra("tppkGr", groupId);
    result.putExtra("id_magia", spellId);
    // Code 2 carries the cast details and replaces any result set earlier on this screen.
    setResult(2, result);
    closeActivity(true);
  }

  private TrackedItem[] buildBonusNotifications(boolean show, ParamStore diepool, String effect){
    TrackedItem[] notifications = CacheBonuses.loadActivationBonuses(this, characterKey, edition, spellId, activeSpellId, diepool, 1, spellName, effect);
    // Every call shown passes false, so the notifications are only built and returned to the
    // caller.
    if (show) BonusEngineList.showResultsOrToast(castController, this, notifications);
    return notifications;
  }


  // VIEW *******************************************************************************************

  private void showBottomToolbar(boolean animate){
    // Already visible means nothing to do, so a repeated onResume does not restart the animation.
    if (toolbarContainer.getVisibility() == View.VISIBLE) return;
    toolbarContainer.setVisibility(View.VISIBLE);
    toolbarContainer.setTranslationY(0.0F);
    if (animate) {
      AppUtils.startAnimationWithDuration(this, toolbarContainer, R.anim.enter_slide_from_bottom_simple,
              getResources().getInteger(R.integer.transition_activity_over_dialog_time));
    }
  }

  private void setOverlayVisible(boolean visible){
    if (visible) {
      overlayBackground.setVisibility(View.VISIBLE);
    } else {
      // Fades the overlay and makes it invisible once the animation's returned duration has
      // passed.
      int duration = AppUtils.animateView(this, overlayBackground, R.anim.exit_alpha);
      try {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            overlayBackground.setVisibility(View.INVISIBLE);
          }
        }, duration);
      } catch (Exception ignored) {}
    }
  }

  private void finishActivity(){
    closeActivity(true);
  }

  /**
   * Without animation the screen finishes at once; with it the toolbar slides out, the content
   * hides, the overlay fades, and API 21+ runs the shared element return.
   */
  private void closeActivity(boolean animate){
    if (!animate){
      finish();
      return;
    }
    AppUtils.animateView(this, toolbarContainer, R.anim.exit_slide_to_bottom_simple);
    detailContainer.setVisibility(View.INVISIBLE);
    setOverlayVisible(false);
    if (AppUtils.isApiAtLeast(21)) finishAfterTransition();
    else finish();
  }


  // LISTENER ***************************************************************************************

  @Override
  public void onBonusChanged(Bonus2 actionItem, int actionId, TrackedItem effects){
    // For actions 1, 2 and 4 the flag is set when the bonus type is 3; for any other action only
    // when the action is 10. Example: action 10 sets it, action 2 with type 1 does not.
    if (actionId != 1 && actionId != 2 && actionId != 4 ? actionId == 10 : actionItem.getBonusType() == 3) {
      setResultCode(12);
    }
  }

  @Override
  public void onBonusOpened(){}

  @Override
  public void onBonusDismissed() {}

  @Override
  public void onReset() {
    // A reset closes the screen without animation.
    closeActivity(false);
  }

  @Override
  public void onUrisChanged(Uri... uriTuples){}

  @Override
  public void onBonusMessage(String filter) {}

  @Override
  public String getListTitle() {
    // The editor's list is titled with the spell name.
    return spellName;
  }

  @Override
  public void onItemClick(TagChipsView.TagChip chip, int position) {}

}
