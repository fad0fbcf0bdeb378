/*
 * Drives a bonus-editing panel that lives inside a container view supplied by the host. It finds
 * the panel's widgets and lets subclasses declare which activation types they support. It keeps a
 * working Bonus2 in step with three horizontal RecyclerView selectors and a DiceSelector. The
 * constructor fixes the call order: it creates or clones a bonus, finds the views, binds the
 * buttons, loads the cursors and builds the lists. On save, syncBonusFromViews copies widget state
 * into the bonus, validateBonus normalises it, and the host's ListActionListener receives it as an
 * add or a replacement. Closing starts a fresh bonus, hides the container and reports onCancel.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseFragment implements CompoundButton.OnCheckedChangeListener, ValueCallback {
  private CheckBox hiddenCheckBox;
  private DiceSelector diceSelector;
  private TextView header1View;
  private TextView header2View;
  private TextView whenTextView;
  private TextView whatTextView;
  private TextView howTextView;
  private TextView circleAvailableTextView;
  private TextView overTextView;
  private EditText notesEditText;
  private EditText circleEditText;
  private EditText classLevelEditText;
  private EditText whatValueEditText;
  private BonusEngineList configuratorHost;
  private View colorView;
  private ImageView iconView;
  private AutoCompleteSpinner whatSpinner;
  private RecyclerView effectsActivationRecycler;
  private RecyclerView effectsResolutionRecycler;
  private RecyclerView effectsParamsRecycler;
  /**
   * The three selector adapters are created lazily by the setup methods on first use. The params
   * adapter exists only after setFieldsVisible has run with midVisible true, so the setEffectMode,
   * pulse and is...Selected methods need that call first.
   */
  private BonusEditorFragment effectsActivationAdapter;
  private BonusModeSelector effectsResolutionAdapter;
  private BonusPickerItem effectsParamsAdapter;
  private Cursor activationCursor;
  private Cursor resolutionCursor;
  private Cursor paramsCursor;
  private View containerView;
  private View saveAndNewButton;
  private View saveButton;
  private View backButton;
  private View bonusLayoutContainer;
  private View helpImageView;
  private View circleLayout;
  private View helpTextScrollView;
  private View howLayout;
  private View howDivider;
  private View whatLayout;
  private View whatDivider;
  /**
   * True for a freshly created bonus and false for a cloned existing one; setSpellAvailability
   * pre-fills the circle field only while it is true.
   */
  private boolean firstOpen;
  /**
   * Set through setSavingFlag and read by isSaving; while it is true, onBonusChosen starts a new
   * bonus instead of showing the panel.
   */
  private boolean overrideFlag = false;
  private Bonus2 currentBonus;
  private ListActionListener listener;
  /**
   * Maps a CompoundButton to the View[] it shows or hides in onCheckedChanged. It is created in
   * updateSaveButtonText, so that method must run before any checked change arrives.
   */
  private HashMap visibilityMap;
  private String hostTitle;
  private View whenDivider;
  private int buttonsSpan;
  private View pgLevelDivider;
  private View classLevelDivider;
  private View whenLayout;

  public BaseFragment(BonusEngineList host, String dialogTitle, Bonus2 existingBonus) {
    this.configuratorHost = host;
    this.listener = host;
    this.hostTitle = dialogTitle;
    // A null bonus starts a new one with default modes. Otherwise a clone is edited, and that
    // clone is what the listener receives on save.
    if (existingBonus == null) {
      createNewBonus();
    } else {
      this.currentBonus = existingBonus.clone();
      this.firstOpen = false;
    }
    // Views must be found before the button text, listeners and lists are set up, because those
    // steps dereference them. The bonus must already exist, because updateSaveButtonText calls
    // isNewBonus.
    findViews();
    updateSaveButtonText();
    resetState();
    bindListeners();
    initEmpty();
    loadCursors();
    // Building the activation list here creates its adapter before resetFields runs; the range
    // sync inside resetFields silently does nothing while that adapter is null.
    refreshEffectsView();
    resetFields();
  }

  private void setCheckedSafe(CompoundButton checkBox, boolean checked) {
    checkBox.setChecked(checked);
  }

  /**
   * Picks the first type that the host enables and this editor supports, checked in the order 1,
   * 2, 5, 3, 7, 6. For example, a host that is not editable but is selectable, with type two
   * supported, gives 2. With no match a bug report is filed and -1 is returned.
   */
  private int resolveDefaultType(BonusEngineList host, BaseFragment fragment) {
    if (host.isEditable() && fragment.isTypeOneSupported()) {
      return 1;
    } else if (host.isSelectable() && fragment.isTypeTwoSupported()) {
      return 2;
    } else if (host.isTrue() && fragment.isTypeFiveSupported()) {
      return 5;
    } else if (host.isEnabled() && fragment.isTypeThreeSupported()) {
      return 3;
    } else if (host.isDetailed() && fragment.isTypeSevenSupported()) {
      return 7;
    } else if (host.isEnabledFlag() && fragment.isTypeSixSupported()) {
      return 6;
    } else {
      AppUtils.reportBug(getContext(), 17, null);
      return -1;
    }
  }

  /**
   * Does nothing while the panel is hidden, returning true. For range modes 6 and 7 it normalises
   * the bounds: both -1 means no range, so the mode falls back to 5, and min 8 with max 3 is
   * swapped to min 3, max 8. A bonus type of -1 closes the panel and rejects the save.
   */
  public boolean validateBonus() {
    if (isContainerVisible()) {
      int mode = getBonus().getActivationMode();
      if (mode == 6 || mode == 7) {
        int min = getBonus().getActivationModeMin();
        int max = getBonus().getActivationModeMax();
        if (min == -1 && max == -1) {
          getBonus().setActivationMode(5);
        } else if (min != -1 && max != -1 && min > max) {
          getBonus().setActivationModeMin(max);
          getBonus().setActivationModeMax(min);
        }
      }
      if (getBonus().getBonusType() == -1) {
        closeAndNotify();
        AppUtils.logDebug("BaseFragment ha trovato tipo bonus -1??");
        return false;
      }
    }
    return true;
  }

  /**
   * While a save is flagged through setSavingFlag, only a fresh bonus is started. Otherwise the
   * panel is shown and the listener is told to remove the chosen bonus.
   */
  public void onBonusChosen(Bonus2 bonus) {
    if (!isSaving()) {
      showContainer();
      if (listener != null) {
        listener.onRemove(bonus);
      }
    } else {
      createNewBonus();
    }
  }

  /**
   * A tracked call made while the panel is already hidden does nothing. An untracked call resets
   * to a new bonus and closes the panel even when it is hidden.
   */
  public void dismissBonus(boolean isTracked) {
    if (isTracked && !isContainerVisible()) {
      return;
    }
    createNewBonus();
    closeAndNotify();
  }

  /**
   * Shows or hides the how section; when midVisible is false the method stops there and leaves the
   * inner controls as they were. Each setViewVisibilityFlag call also empties plain EditTexts, so
   * the notes and circle fields come back blank. The params list is reset to index 0 with no range
   * or charge.
   */
  public void setFieldsVisible(boolean midVisible, boolean subVisible,
                               boolean grandTwoVisible, boolean grandThreeVisible,
                               boolean parentVisible, boolean grandFiveVisible, boolean grandFiveOptional,
                               boolean grandSevenVisible, boolean rangeVisible, boolean conditionVisible,
                               boolean camposVisibili, String hintText, String valueText) {
    setViewVisibilityFlag(howLayout, true, midVisible);
    setViewVisibilityFlag(howDivider, true, midVisible);
    setViewVisibilityFlag(howTextView, true, midVisible);
    if (!midVisible) {
      return;
    }
    // The hint is set before the notes field is toggled; the toggle clears the field's text but
    // not its hint.
    setNotesHint(valueText);
    setViewVisibilityFlag(notesEditText, true, camposVisibili);
    diceSelector.setVisibleState(subVisible, true);
    setViewVisibilityFlag(circleLayout, true, rangeVisible);
    setViewVisibilityFlag(circleEditText, true, rangeVisible);
    setViewVisibilityFlag(circleAvailableTextView, true, rangeVisible);
    setViewVisibilityFlag(bonusLayoutContainer, true, conditionVisible);
    setupParamsList(0, null, null, null, grandTwoVisible, grandThreeVisible, parentVisible, grandFiveVisible, grandFiveOptional, grandSevenVisible);
    refreshWhatList();
  }

  private int getSelectedSpinnerId() {
    return configuratorHost.getDefaultActivationType();
  }

  /**
   * Same pattern as setFieldsVisible for the what section: the value field is touched only when
   * the section is visible.
   */
  public void setResolutionVisibility(boolean midVisible, boolean valueVisible) {
    setViewVisibilityFlag(whatLayout, true, midVisible);
    setViewVisibilityFlag(whatDivider, true, midVisible);
    setViewVisibilityFlag(whatTextView, true, midVisible);
    if (!midVisible) {
      return;
    }
    setViewVisibilityFlag(whatValueEditText, true, valueVisible);
  }

  /**
   * getDefaultType returns the host's default activation type unless a subclass overrides it. The
   * resulting order is the overridden default, then the host default, then the first enabled type
   * from resolveDefaultType.
   */
  private int computeDefaultType() {
    int spinnerValue = getSelectedSpinnerId();
    int defaultType = getDefaultType();
    if (isTypeActive(defaultType)) {
      return defaultType;
    } else if (isTypeActive(spinnerValue)) {
      return spinnerValue;
    } else {
      return resolveDefaultType(configuratorHost, this);
    }
  }

  private void showContainer() {
    containerView.setVisibility(View.VISIBLE);
  }

  private void hideContainer() {
    containerView.setVisibility(View.GONE);
  }

  /**
   * The help text is folded with its animated toggle before the listener hears onCancel, so the
   * next opening starts with help collapsed.
   */
  private void closeAndNotify() {
    hideContainer();
    if (helpTextScrollView != null && helpTextScrollView.getVisibility() == View.VISIBLE) {
      AppUtils.toggleVisibilityAnimated(getContext(), (ImageView) helpImageView, helpTextScrollView, true);
    }
    if (listener != null) {
      listener.onCancel();
    }
  }

  public boolean isContainerVisible() {
    return containerView.getVisibility() == View.VISIBLE;
  }

  private boolean isTypeActive(int type) {
    return isTypeEnabled(type, configuratorHost, this);
  }

  /**
   * Uses the same host-switch and subclass-support pairs as resolveDefaultType; type 4, and any
   * value not listed, returns false.
   */
  private boolean isTypeEnabled(int type, BonusEngineList host, BaseFragment fragment) {
    switch (type) {
      case 1: {
        return host.isEditable() && fragment.isTypeOneSupported();
      }
      case 2: {
        return host.isSelectable() && fragment.isTypeTwoSupported();
      }
      case 3: {
        return host.isEnabled() && fragment.isTypeThreeSupported();
      }
      case 5: {
        return host.isTrue() && fragment.isTypeFiveSupported();
      }
      case 6: {
        return host.isEnabledFlag() && fragment.isTypeSixSupported();
      }
      case 7: {
        return host.isDetailed() && fragment.isTypeSevenSupported();
      }
    }
    return false;
  }

  /**
   * Empty or unparsable text counts as circle 0.
   */
  public int getCircleValue() {
    return AppUtils.parseIntOr(0, circleEditText.getText().toString());
  }

  /**
   * Empty text reads as -1, the same value that setClassLevelText turns back into an empty field.
   */
  public int getClassLevel() {
    return AppUtils.parseIntOr(-1, classLevelEditText.getText().toString());
  }

  /**
   * A positive circle selects charge type 6 carrying the circle, so 3 becomes setCharges(6, null,
   * null, 3); zero or less selects type 5.
   */
  public void setCircleValueFrom(int circle) {
    if (circle > 0) {
      setTypeSix(circle);
    } else {
      setTypeFive();
    }
  }

  public int getDefaultType() {
    return getSelectedSpinnerId();
  }

  public int getDefaultWhatIndex() {
    return configuratorHost.getDefaultSpan();
  }

  public void setEffectModeOne(Integer startIncantesimo) {
    effectsParamsAdapter.setCharges(1,
      startIncantesimo, null, null);
  }

  /**
   * -1 means no stored resolution mode, so the host's default span is used. allowParams is true
   * here, so the index is kept even when the formula has no special dice.
   */
  public void refreshWithType(int defaultIndex) {
    refreshEffectsParams(defaultIndex == -1 ? getDefaultWhatIndex() : defaultIndex, true);
  }

  public void setNotesText(String text) {
    text = text == null ? "" : text;
    notesEditText.setText(text);
  }

  /**
   * Views are copied into the bonus first, so callers get the current edits; a hidden panel yields
   * null.
   */
  public Bonus2 getBonusIfVisible() {
    if (isContainerVisible()) {
      syncBonusFromViews();
      return getBonus();
    }
    return null;
  }

  /**
   * Missing header strings fall back to empty text, and the over text falls back to null before
   * the hints are appended. The icon and colour are set only once a bonus exists.
   */
  public void setHeaders(int resourceId, int resourceId2, int resourceId3) {
    String v1 = AppUtils.getStringOrDefault(configuratorHost.getActivity(), resourceId, "");
    String v2 = AppUtils.getStringOrDefault(configuratorHost.getActivity(), resourceId2, "");

    header1View.setText(v1);
    header2View.setText(v2);
    setOverText(AppUtils.getStringOrDefault(configuratorHost.getActivity(), resourceId3, null));
    if (getBonus() != null) {
      AppUtils.setIconAttr(getContext(), iconView, getBonus().getRangeValue());
      colorView.setBackgroundColor(ContextCompat.getColor(getContext(), getBonus().getDefaultColor()));
    }
  }

  private void updateRangeFields(int activationMode, Integer min, Integer max) {
    if (effectsActivationAdapter != null) {
      effectsActivationAdapter.setRange(activationMode, min, max);
    }
  }

  /**
   * Flow by case: an existing bonus goes to onSelectionChanged, which replaces it at its index. A
   * new one goes to onAdd. With save-and-new on a new bonus, a clone is taken before onAdd so the
   * next entry starts from the saved values. Failed validation notifies nobody.
   */
  public void onSaveClicked(final boolean multiEditor) {
    // The bonus must be filled from the views before validation, because validateBonus reads the
    // activation mode and range from it.
    syncBonusFromViews();
    if (validateBonus()) {
      if (listener != null) {
        if (!isNewBonus()) {
          listener.onSelectionChanged(getBonus(), multiEditor);
          if (multiEditor) {
            animateContainerSwap();
          }
        } else if (!multiEditor) {
          listener.onAdd(getBonus());
        } else {
          final Bonus2 nextBonus = getBonus().clone();
          listener.onAdd(getBonus());
          listener.onFilter(getStringRes(R.string.bonus_saved_and_new));
          // The clone becomes the working bonus, so the panel stays on the saved values for the
          // next entry.
          setPendingBonus(nextBonus);
          resetState();
          animateContainerSwap();
        }
      }

      // Only a plain save ends editing; multiEditor leaves the panel open.
      if (!multiEditor) {
        createNewBonus();
        closeAndNotify();
      }
    }
  }

  /**
   * The enter animation is posted after the duration returned by the exit animation, so the
   * container slides out and then back in. Any exception in the delayed run is swallowed.
   */
  private void animateContainerSwap() {
    int animationDuration = AppUtils.animateView(getContext(),
      containerView, R.anim.exit_slide_rotate_to_bottom);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          AppUtils.animateView(getContext(),
            containerView, R.anim.enter_slide_rotate_from_bottom);
        } catch (Exception ignored) {}
      }
    }, animationDuration);
  }

  /**
   * A bonus without a collection index is treated as new. That choice selects onAdd over
   * onSelectionChanged and the save-and-new label over save-and-next.
   */
  private boolean isNewBonus() {
    return !getBonus().hasCollectionIndex();
  }

  /**
   * Clears the what item listener, then loads the range, hidden state and resolution index from
   * the current bonus. The hidden box is checked when the bonus's default visibility is false.
   */
  public void resetFields() {
    setWhatItemClickListener(null);
    if (getBonus() != null) {
      syncSpinnerRange();
      setHiddenCheckedState(!getBonus().isDefaultVisibility());
      refreshWithType(getBonus().getResolutionMode());
    }
  }

  /**
   * Keeps the current resolution selection, or uses the host's default span when there is none.
   * allowParams is false, so the list gets -1 when the formula has no special dice.
   */
  private void refreshWhatList() {
    int currentId = effectsResolutionAdapter != null ? effectsResolutionAdapter.getSelectedId() : -1;
    refreshEffectsParams(currentId == -1 ? getDefaultWhatIndex() : currentId, false);
  }

  public void setDiceExpanded(boolean hideDice) {
    diceSelector.initTexts(false, hideDice);
  }

  public void setFormulaTexts(String s) {
    diceSelector.setTexts(s, null, false);
  }

  public void setResolutionIndex(int i) {
    diceSelector.loadFormula(i);
    refreshWhatList();
  }

  public String getTag() {
    return hostTitle;
  }

  /**
   * -1 shows an empty field, matching the fallback in getClassLevel.
   */
  public void setClassLevelText(int classLevel) {
    if (classLevel == -1) {
      classLevelEditText.setText("");
    } else {
      classLevelEditText.setText(classLevel + "");
    }
  }

  public DiceFormula getEffectsTypeParams() {
    return diceSelector.getFormula();
  }

  /**
   * An empty or unparsable selection text gives null instead of -1.
   */
  public Integer getSelectedItemIdOrNull() {
    int value = AppUtils.parseIntOr(-1, effectsParamsAdapter.getSelectedFirstText());
    return value == -1 ? null : value;
  }

  public String getNotesText() {
    return notesEditText.getText().toString();
  }

  public void setCircleText(int circle) {
    circleEditText.setText(circle + "");
  }

  /**
   * Entry 0 of the looked-up info is the spell name and entry 1 its circle. A blank name shows the
   * unavailable text. Otherwise the name is shown and, only for a new bonus, the circle field is
   * filled, so an edited bonus keeps its stored circle.
   */
  public void setSpellAvailability(int tag) {
    String[] items = CharacterDatabase.getInstance(getContext())
      .getSpellLevelInfo(getContext(), tag, "");
    String spellName = items[0];
    int circle = AppUtils.parseIntOr(-1, items[1]);
    if (!AppUtils.hasNonBlankText(spellName)) {
      circleAvailableTextView.setText(getStringRes(R.string.bonus_spell_currently_unavailable));
    } else {
      circleAvailableTextView.setText(getStringRes(R.string.bonus_spell_currently_available) + " " + spellName);
      if (firstOpen) {
        setCircleText(circle);
      }
    }
  }

  public int getEffectsAdapterValue() {
    return AppUtils.parseIntOr(-1, effectsActivationAdapter.getSelectedSecondText());
  }

  public void setHiddenCheckedState(boolean checked) {
    setCheckedSafe(hiddenCheckBox, checked);
  }

  /**
   * A bonus without an activation mode uses computeDefaultType. Bounds are sent only for modes 6
   * and 7, with -1 turned into null for no bound; for example, min 2 and max -1 become 2 and null.
   */
  public void syncSpinnerRange() {
    Integer mode = getBonus().getActivationMode();
    if (mode == null) {
      mode = computeDefaultType();
    }
    Integer min = null, max = null;
    if (mode == 6 || mode == 7) {
      min = getBonus().getActivationModeMin();
      max = getBonus().getActivationModeMax();

      if (min.intValue() == -1) {
        min = null;
      }
      if (max.intValue() == -1) {
        max = null;
      }
    }
    updateRangeFields(mode, min, max);
  }

  public void setWhatCursorItems(FilterQueryProvider provider, String column, Integer selectedId) {
    whatSpinner.setAdapterDefault(getContext(), getDialog(), false, provider, column);
    if (selectedId != null) {
      whatSpinner.selectItemId(selectedId);
    }
  }

  /**
   * Ids are list positions 0 to n-1, so selectedIndex is a position in items.
   */
  public void setWhatItems(ArrayList items, int selectedIndex) {
    int[] ids = new int[items.size()];
    for (int i = 0; i < items.size(); i++) {
      ids[i] = i;
    }
    whatSpinner.setItems(getContext(), getDialog(), false, ids, items);
    whatSpinner.selectItemId(selectedIndex);
  }

  public void setEffectModeTwo(int incantesimi) {
    effectsParamsAdapter.setCharges(2,
      null, incantesimi, null);
  }

  public int getEffectsAdapterValueResolution() {
    return AppUtils.parseIntOr(-1, effectsActivationAdapter.getSelectedFirstText());
  }

  public int getResolutionIndex() {
    return AppUtils.parseIntOr(0, effectsParamsAdapter.getSelectedFirstText());
  }

  private int getSelectedIndex() {
    return effectsActivationAdapter.getSelectedId();
  }

  private Dialog getDialog() {
    return configuratorHost != null ? configuratorHost.getDialog() : null;
  }

  /**
   * The adapter and its horizontal layout manager are created once; later calls only reconfigure
   * the existing adapter.
   */
  private void setupActivationList(int defaultIndex, Integer min, Integer max, boolean grandOne,
                                   boolean grandTwo, boolean grandThree, boolean grandFive,
                                   boolean grandSix, boolean grandSeven) {
    if (effectsActivationAdapter == null) {
      effectsActivationAdapter = new BonusEditorFragment(getContext(),
        defaultIndex, min, max, grandOne, grandTwo, grandThree, grandFive, grandSix, grandSeven);

      effectsActivationRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
      effectsActivationRecycler.setAdapter(effectsActivationAdapter);
    } else {
      effectsActivationAdapter.setBonusOptions(defaultIndex, grandOne, grandTwo, grandThree, grandFive, grandSix, grandSeven, min, max);
    }
  }

  /**
   * The long-press hint follows the header text after two line breaks. The conditional hint is
   * added the same way, only when the host is a header item and the subclass allows conditions.
   */
  private void setOverText(String v3) {
    String res = getContext().getString(R.string.bonus_hints_long_press_for_more);
    String cond = getContext().getString(R.string.bonus_hints_conditional);

    v3 = appendText(v3, res, true, true);
    if (hasConditionHint()) {
      v3 = appendText(v3, cond, true, true);
    }

    overTextView.setText(v3);
  }

  private void setPendingBonus(Bonus2 item) {
    currentBonus = item;
  }

  /**
   * Each cursor is filtered by the host's edition and by this editor's tag, which is the dialog
   * title passed to the constructor.
   */
  private void loadCursors() {
    activationCursor = CharacterDatabase.getInstance(getContext()).getAbilityCursorByEdition(getStyleId(), null, getTag());
    resolutionCursor = CharacterDatabase.getInstance(getContext()).searchTalenti(getStyleId(), null, getTag());
    paramsCursor = CharacterDatabase.getInstance(getContext()).searchSpellsByName(getStyleId(), null, getTag());
  }

  public int getStyleId() {
    return configuratorHost.getPgEdition();
  }

  public Cursor getActivationCursor() {
    return activationCursor;
  }

  public Cursor getResolutionCursorRaw() {
    return resolutionCursor;
  }

  /**
   * Returns the spell search cursor, not the cursor returned by getResolutionCursorRaw.
   */
  public Cursor getResolutionCursor() {
    return paramsCursor;
  }

  /**
   * No selection (-1) maps to index 0.
   */
  public int getBonusTypeIndex() {
    int mode = effectsResolutionAdapter.getSelectedId();
    return mode == -1 ? 0 : mode;
  }

  public boolean isTypeTwoSelected() {
    return effectsParamsAdapter.getSelectedId() == 2;
  }

  public boolean isTypeThreeSupported() {
    return true;
  }

  public void activateTypeTwo() {
    effectsParamsAdapter.pulseItem(2);
  }

  private void setupParamsList(int defaultIndex, Integer min, Integer max, Integer charge,
                               boolean grandTwo, boolean grandThree, boolean parent, boolean grandFive, boolean grandFiveOptional, boolean someting) {
    if (effectsParamsAdapter == null) {
      effectsParamsAdapter = new BonusPickerItem(getContext(),
        defaultIndex, min, max, charge, grandTwo, grandThree, parent, grandFive, grandFiveOptional, someting);

      effectsParamsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
      effectsParamsRecycler.setAdapter(effectsParamsAdapter);
    } else {
      effectsParamsAdapter.setAllBonuses(defaultIndex, min, max, charge, grandTwo, grandThree, parent, grandFive, grandFiveOptional, someting);
    }
  }

  public void setSaveAndNewVisible(boolean visible) {
    saveAndNewButton.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public boolean isTypeFourSelected() {
    return effectsParamsAdapter.getSelectedId() == 4;
  }

  public void openCircleDialog() {
    GplusAnimator animator = new GplusAnimator(getContext());
    animator.animateNormal(containerView, circleEditText);
  }

  private void resetState() {
  }

  private void setupResolutionList(int paramsType, boolean isCircle) {
    if (effectsResolutionAdapter == null) {
      effectsResolutionAdapter = new BonusModeSelector(getContext(), paramsType, isCircle);

      effectsResolutionRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
      effectsResolutionRecycler.setAdapter(effectsResolutionAdapter);
    } else {
      effectsResolutionAdapter.setState(paramsType, isCircle);
    }
  }

  public void refreshEffectsView() {
    refreshEffects();
  }

  /**
   * Each activation type is offered only when the subclass supports it and the host enables it.
   * The hidden checkbox shows only for a header item with conditions allowed. The when section is
   * made visible and enabled on every call.
   */
  public void refreshEffects() {
    boolean typeTwo = isTypeTwoSupported() && configuratorHost.isSelectable();
    boolean typeThree = isTypeThreeSupported() && configuratorHost.isEnabled();
    boolean typeOne = isTypeOneSupported() && configuratorHost.isEditable();
    boolean typeFive = isTypeFiveSupported() && configuratorHost.isTrue();
    boolean typeSix = isTypeSixSupported() && configuratorHost.isEnabledFlag();
    boolean typeSeven = isTypeSevenSupported() && configuratorHost.isDetailed();
    boolean conditional = allowsConditional() && configuratorHost.isHeaderItem();

    setViewVisibilityFlag(whenLayout, true, true);
    setViewVisibilityFlag(whenDivider, true, true);
    setViewVisibilityFlag(whenTextView, true, true);
    setupActivationList(getDefaultType(), null, null, typeOne, typeTwo, typeThree, typeFive, typeSix, typeSeven);
    setViewVisibilityFlag(hiddenCheckBox, true, conditional);
    // Set on each refresh, replacing the previous long-click listener.
    hiddenCheckBox.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        String title = hiddenCheckBox.getText().toString().toUpperCase();
        ConfirmDialog.showSimpleDialog(null, getContext(), title, getStringRes(R.string.bonus_hints_conditional));
        // Returning true consumes the long click so the checkbox is not toggled.
        return true;
      }
    });
  }

  public void openParamsDialog() {
    GplusAnimator animator = new GplusAnimator(getContext());
    animator.animateBig(containerView, diceSelector.getView());
  }

  public boolean isNotHidden() {
    return !isHiddenChecked();
  }

  public boolean isTypeFiveSelected() {
    return effectsParamsAdapter.getSelectedId() == 5;
  }

  /**
   * The resolution list is rebuilt after the reset because its content depends on whether the
   * formula has special dice.
   */
  public void setHiddenFlag(boolean defaultVisibility) {
    diceSelector.reset(defaultVisibility);
    refreshWhatList();
  }

  private void initEmpty() {
  }

  /**
   * Every view is looked up in the host's configurator view, so the host must provide it before
   * construction. The DiceSelector is built with this object as its value callback and the host's
   * key as its column count.
   */
  private void findViews() {
    containerView = configuratorHost.getConfiguratorView();
    backButton = containerView.findViewById(R.id.btnBonusBack);
    saveButton = containerView.findViewById(R.id.btnBonusSave);
    saveAndNewButton = containerView.findViewById(R.id.btnBonusSaveAndNew);
    helpImageView = containerView.findViewById(R.id.imgHelpBonus);
    helpTextScrollView = containerView.findViewById(R.id.scrollTxtOver);
    overTextView = (TextView) containerView.findViewById(R.id.txtOver);
    whenDivider = containerView.findViewById(R.id.div_bonus_when);
    pgLevelDivider = containerView.findViewById(R.id.v_bonus_when_lvl_pg_divider);
    classLevelDivider = containerView.findViewById(R.id.v_bonus_when_lvl_class_divider);
    whenLayout = containerView.findViewById(R.id.lay_bonus_when);
    whatDivider = containerView.findViewById(R.id.div_bonus_what);
    whatLayout = containerView.findViewById(R.id.lay_bonus_what);
    howDivider = containerView.findViewById(R.id.div_bonus_how);
    howLayout = containerView.findViewById(R.id.lay_bonus_how);
    circleLayout = containerView.findViewById(R.id.lay_bonus_how_circle);
    bonusLayoutContainer = containerView.findViewById(R.id.lay_bonus_how_class_level);
    effectsActivationRecycler = (RecyclerView) containerView.findViewById(R.id.recycler_effects_activation);
    effectsResolutionRecycler = (RecyclerView) containerView.findViewById(R.id.recycler_effects_resolution);
    effectsParamsRecycler = (RecyclerView) containerView.findViewById(R.id.recycler_effects_params);
    hiddenCheckBox = (CheckBox) containerView.findViewById(R.id.cb_bonus_hidden);
    colorView = containerView.findViewById(R.id.vBonusColor);
    iconView = (ImageView) containerView.findViewById(R.id.imgBonusIcon);
    whatSpinner = (AutoCompleteSpinner) containerView.findViewById(R.id.sp_bonus_what_key);
    diceSelector = new DiceSelector(getContext(), this, containerView.findViewById(R.id.diceSelector), false, getColumnCount());
    whatValueEditText = (EditText) containerView.findViewById(R.id.et_bonus_what_value_string);
    circleEditText = (EditText) containerView.findViewById(R.id.et_bonus_how_circle);
    classLevelEditText = (EditText) containerView.findViewById(R.id.et_bonus_how_class_level);
    notesEditText = (EditText) containerView.findViewById(R.id.et_bonus_how_notes);
    header1View = (TextView) containerView.findViewById(R.id.txt1Header);
    header2View = (TextView) containerView.findViewById(R.id.txt2Header);
    whenTextView = (TextView) containerView.findViewById(R.id.txt_bonus_when);
    whatTextView = (TextView) containerView.findViewById(R.id.txt_bonus_what);
    howTextView = (TextView) containerView.findViewById(R.id.txt_bonus_how);
    circleAvailableTextView = (TextView) containerView.findViewById(R.id.txt_bonus_how_circle_avail);
  }

  private void bindListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A tracked dismiss is ignored once the panel is hidden, so a second tap cannot dismiss
        // twice while the listener stays bound for later openings.
        dismissBonus(true);
      }
    });
    AppUtils.setupToggle(getContext(), (ImageView) helpImageView, helpTextScrollView);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onSaveClicked(false);
      }
    });
    saveAndNewButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onSaveClicked(true);
      }
    });
  }

  /**
   * Visible maps to VISIBLE and hidden to GONE.
   */
  private void setViewVisibilityFlag(View view, boolean clearText, boolean isVisible) {
    setViewState(view, clearText, !isVisible ? View.GONE : View.VISIBLE);
  }

  /**
   * The clearText argument goes to setEnabled. Plain EditTexts, excluding AutoCompleteSpinner, are
   * emptied on every call, whatever the state.
   */
  private void setViewState(View view, boolean clearText, int state) {
    view.setEnabled(clearText);
    view.setVisibility(state);
    if (view instanceof EditText && !(view instanceof AutoCompleteSpinner)) {
      ((EditText) view).setText("");
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    // Only buttons registered in visibilityMap act; checked shows and enables their views.
    if (visibilityMap.containsKey(compoundButton)) {
      int visibilityState = View.INVISIBLE;
      // Unchecking hides the linked views, keeping those already gone as gone
      for (View v : (View[]) visibilityMap.get(compoundButton)) {
        setViewState(v, b, b ? View.VISIBLE : (v.getVisibility() == View.GONE ? View.GONE : visibilityState));
      }
    }
  }

  public String getStringRes(int resourceId) {
    return getContext().getString(resourceId);
  }

  /**
   * Content reaches the listener's onFilter only when saving is true and content is non-null.
   */
  public void setSavingFlag(boolean saving, String content) {
    overrideFlag = saving;
    if (saving) {
      if (content != null) {
        if (listener != null) {
          listener.onFilter(content);
        }
      }
    }
  }

  public int getSpinnerSelectedId() {
    return whatSpinner.getSelectedItemId();
  }

  /**
   * Nothing is appended when extra is blank; each flag adds one newline before the extra text.
   */
  private String appendText(String source, String extra, boolean clip1, boolean clip2) {
    if (AppUtils.hasNonBlankText(extra)) {
      if (clip1) {
        source = AppUtils.appendNewline(source);
      }
      if (clip2) {
        source = AppUtils.appendNewline(source);
      }
      source = source + extra;
    }
    return source;
  }

  /**
   * The label depends on isNewBonus: save-and-new for a new bonus, save-and-next for an existing
   * one.
   */
  private void updateSaveButtonText() {
    visibilityMap = new HashMap<>();
    ((Button) saveAndNewButton).setText(isNewBonus() ? R.string.saveAndNew : R.string.saveAndNext);
  }

  public void restoreDiceState(PageData savedState) {
    diceSelector.restoreState(savedState);
    refreshWhatList();
  }

  public void setWhatItemClickListener(AdapterView.OnItemClickListener listener) {
    whatSpinner.setOnItemClickListener(listener);
  }

  /**
   * The activation mode comes from the activation adapter's selected id. Min is parsed from that
   * adapter's first text and max from its second, each -1 when unparsable; validateBonus treats -1
   * as a missing bound. The formula is stored only when hasValidParams holds; otherwise the
   * previous one stays.
   */
  public void syncBonusFromViews() {
    getBonus().setActivationMode(getSelectedIndex());

    getBonus().setDefaultVisibility(isNotHidden());
    getBonus().setResolutionMode(getBonusTypeIndex());
    getBonus().setActivationModeMin(getEffectsAdapterValueResolution());
    getBonus().setActivationModeMax(getEffectsAdapterValue());
    if (hasValidParams()) {
      getBonus().setLinkedFormula(getEffectsTypeParams());
    }
  }

  public boolean applyAllowed(boolean roll, boolean save, boolean delete) {
    return diceSelector.setAllowed(roll, save, delete);
  }

  /**
   * The subclass decides the bonus type. Activation and resolution modes start from
   * computeDefaultType and the host's default span. firstOpen is set so that setSpellAvailability
   * may fill the circle.
   */
  public void createNewBonus() {
    currentBonus = new BonusFactory().createBonus(getBonusType());
    currentBonus.setActivationMode(computeDefaultType());
    currentBonus.setResolutionMode(getDefaultWhatIndex());
    buttonsSpan = getContext().getResources().
        getInteger(R.integer.span_colonne_effects_configurator_buttons);
    firstOpen = true;
  }

  public abstract int getBonusType();

  public boolean hasValidParams() {
    return diceSelector.getFormula() != null && diceSelector.getFormula().pickBySize(true, true);
  }

  public boolean isAllAllowed() {
    return diceSelector.allowAll();
  }

  public Bonus2 getBonus() {
    return currentBonus;
  }

  public boolean allowsConditional() {
    return false;
  }

  /**
   * -1 selects charge type 4 and 0 selects type 3. Any other value is carried as type 2 when
   * combined is allowed, or as type 1 otherwise; for example, 4 with allowCombined gives
   * setCharges(2, null, 4, null).
   */
  public void applyEffectChoice(int valueIndex, boolean allowCombined) {
    switch (valueIndex) {
      case -1:
        setEffectModeFour();
        break;
      case 0:
        setEffectModeThree();
        break;
      default:
        if (allowCombined) {
          setEffectModeTwo(valueIndex);
        } else {
          setEffectModeOne(valueIndex);
        }
        break;
    }
  }

  public int getColumnCount() {
    return configuratorHost.getPgKey();
  }

  public void setEffectModeThree() {
    effectsParamsAdapter.setCharges(3,
      null, null, null);
  }

  /**
   * Resources, strings and adapters all use the host's activity, so they need the host attached.
   */
  public AppCompatActivity getContext() {
    return configuratorHost.getActivity();
  }

  public void setEffectModeFour() {
    effectsParamsAdapter.setCharges(4,
      null, null, null);
  }

  public boolean isTypeTwoSupported() {
    return true;
  }

  public boolean isEffectEnabled() {
    return true;
  }

  public boolean isSaving() {
    return overrideFlag;
  }

  public boolean isTypeOneSupported() {
    return true;
  }

  public boolean isTypeFiveSupported() {
    return true;
  }

  /**
   * Resolution options are shown only when effects are enabled here and on the host, and the
   * formula has special dice. When they are not shown, allowParams true keeps defaultIndex and
   * false passes -1.
   */
  private void refreshEffectsParams(int defaultIndex, boolean allowParams) {
    DiceFormula params = getEffectsTypeParams();
    boolean effectEnabled = isEffectEnabled() && configuratorHost.isResolutionEnabled();
    boolean paramsValid = params != null && params.hasSpecialDice();
    boolean showResolution = effectEnabled && paramsValid;

    setupResolutionList(!showResolution && !allowParams ? -1 : defaultIndex, showResolution);
  }

  public void setTypeFive() {
    updateChargesRange(5, null, null, null);
  }

  public void setTypeSix(int circle) {
    updateChargesRange(6, null, null, circle);
  }

  public boolean isActivationTypeSelected() {
    return effectsParamsAdapter.getSelectedId() == 1;
  }

  public boolean isTypeSevenSupported() {
    return true;
  }

  public void activateTypeOne() {
    effectsParamsAdapter.pulseItem(1);
  }

  /**
   * When label2 is true, the dice selector state is stored on the bonus before the list is
   * rebuilt.
   */
  public void setSpellAndSync(DiceFormula params, boolean label,
                              boolean label2) {
    diceSelector.setFormulaAndEditing(params, label);
    if (label2) {
      getBonus().setStatusDiceSelector(getEffectsParamsBonus());
    }
    refreshWhatList();
  }

  public PageData getEffectsParamsBonus() {
    return diceSelector.getState();
  }

  public ListActionListener getListener() {
    return listener;
  }

  public boolean isResolutionTypeSelected() {
    return effectsParamsAdapter.getSelectedId() == 3;
  }

  public boolean isTypeSixSupported() {
    return true;
  }

  /**
   * Uses AppUtils.isCheckedAndVisible, so a checked box that is not visible leaves isNotHidden
   * true.
   */
  public boolean isHiddenChecked() {
    return AppUtils.isCheckedAndVisible(hiddenCheckBox);
  }

  private boolean hasConditionHint() {
    return isEnabledForBonus(configuratorHost, this);
  }

  private boolean isEnabledForBonus(BonusEngineList host, BaseFragment fragment) {
    return host.isHeaderItem() && fragment.allowsConditional();
  }

  public void setNotesHint(String content) {
    if (content != null) {
      notesEditText.setHint(content);
    } else {
      notesEditText.setHint(getStringRes(R.string.type_or_note));
    }
  }

  /**
   * The resolution list is refreshed before the host sees the change; the call is then forwarded
   * when a host is set.
   */
  @Override
  public void onValueSet(int index, Integer value, DiceFormula formula) {
    refreshWhatList();
    BonusEngineList host = configuratorHost;
    if (host != null) {
      host.onValueSet(index, value, formula);
    }
  }

  /**
   * These package-level accessors expose private views to other classes in the same package.
   */
  static CheckBox getHiddenCheckBox(BaseFragment fragment) {
    return fragment.hiddenCheckBox;
  }

  static View getBackButton(BaseFragment fragment) {
    return fragment.backButton;
  }

  static View getContainerView(BaseFragment fragment) {
    return fragment.containerView;
  }

  /**
   * Does nothing until the params adapter exists, unlike the setEffectMode methods, which need it.
   */
  private void updateChargesRange(int charges, Integer min, Integer max, Integer mode) {
    if (effectsParamsAdapter != null) {
      effectsParamsAdapter.setCharges(charges, min, max, mode);
    }
  }
}
