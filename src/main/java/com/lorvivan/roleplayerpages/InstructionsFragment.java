package com.lorvivan.roleplayerpages;

import android.animation.AnimatorSet;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Shows a card with hints for the host screen. Which hints were seen is stored per screen and hint
 * index in the "Tips_instructions" preferences.
 */
public class InstructionsFragment extends Fragment implements View.OnClickListener {
    // To help keep track of the current hint being shown
    private String screenName;
    /**
     * -1 means no hint from the built groups is shown. Custom hints also leave it at -1, so they
     * are never recorded as seen.
     */
    private int currentHintIndex;

    // Preferences
    private SharedPreferences tipsPrefs;
    private SharedPreferences settingsPrefs;

    // Various views
    private View cardView;
    private View background;
    private View okButton, nextButton;
    private TextView textView;
    private ImageView topRightArrow, bottomMiddleArrow;

    // Entrance animation
    private AnimatorSet animator = null;

    // Hints mapping
    private ContentValues hintIndexByActivity;
    /**
     * Holds String[] groups. hintIndexByActivity maps a simple class name to the position of its
     * group here, and screenName must equal one of those names for any hint to be found.
     */
    private ArrayList hintGroups;

    // Determines whether the entrance animation is played
    private boolean autoShow = true;

    // Visibility of the hint arrows and buttons
    private boolean topRightArrowVisible = false;
    /**
     * These flags reach the views only through updateArrows and updateButtons, which showHint
     * calls; setting them alone changes nothing on screen.
     */
    private boolean bottomMiddleArrowVisible = false;
    private boolean okButtonVisible = false;
    private boolean nextButtonVisible = false;

    // Layout used for the instruction card; subclasses may override it.
    public int getLayoutResId() {
        return R.layout.instructions_card;
    }

    /**
     * Updates the visibility of the arrows.
     */
    private void updateArrows() {
        // Set up the arrows
        if (topRightArrowVisible) topRightArrow.setVisibility(View.VISIBLE);
        else topRightArrow.setVisibility(View.GONE);

        if (bottomMiddleArrowVisible) bottomMiddleArrow.setVisibility(View.VISIBLE);
        else bottomMiddleArrow.setVisibility(View.GONE);
    }

    /**
     * Updates the status of the ok and next buttons.
     */
    private void updateButtons() {
        // A hidden button also loses its listener, so onClick only hears buttons currently shown.
        if (okButtonVisible) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(this);
        } else {
            okButton.setVisibility(View.GONE);
            okButton.setOnClickListener(null);
        }

        if (nextButtonVisible) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(this);
        } else {
            nextButton.setVisibility(View.GONE);
            nextButton.setOnClickListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the returned view is attached by the framework.
        cardView = inflater.inflate(getLayoutResId(), container, false);

        okButton = cardView.findViewById(R.id.istruzioni_ok);
        nextButton = cardView.findViewById(R.id.hint_next);
        textView = cardView.findViewById(R.id.txtInstructionsText);
        topRightArrow = cardView.findViewById(R.id.InstructionArrowTR);
        bottomMiddleArrow = cardView.findViewById(R.id.InstructionArrowBM);

        return cardView;
    }

    /**
     * Initializes the various states used by the instructions fragment.
     */
    private void initState() {
        // Get the app preferences
        tipsPrefs = getActivity().getSharedPreferences("Tips_instructions", 0);
        settingsPrefs = getActivity().getSharedPreferences("MieImpostazioni", 0);

        // Initialize hint data
        screenName = getActivity().getLocalClassName();
        clearCurrentHint();

        // Initialize various views
        okButton.setOnClickListener(this);
        // The background view belongs to the host screen and may be absent; null turns
        // setBackgroundVisible into a no-op.
        try {
            background = getActivity().findViewById(R.id.instructionsBackground);
        } catch (Exception ex) { background = null; }

        // Look for any tags that might disable the auto-show
        checkDisableTag();
    }

    /**
     * Disables auto-show if the instruction card carries the hidden exclusion tag.
     */
    private void checkDisableTag() {
        // Any failure, including a card with no tag, leaves autoShow unchanged.
        try {
            Object tag = cardView.getTag();
            String value = tag.toString();
            if (AppUtils.hasNonBlankText(value))
                if (value.contains("$$exclude-breathe!"))
                    // A hidden tag that disables auto show
                    disableAutoShow();
        } catch (Exception ex) { }
    }

    /**
     * Disables the automatic entrance animation.
     */
    public void disableAutoShow() { this.autoShow = false; }

    /**
     * Returns the index of the hint currently shown by this fragment for the
     * current screen.
     * @return The index of the hint being shown, or -1 if there is no hint
     * being shown by this fragment.
     */
    public int getCurrentHintIndex() {
        return currentHintIndex;
    }

    /**
     * Returns whether or not the current class should show hints.
     * @return Returns true to show hints, or false to hide hints for this
     * particular class.
     */
    public boolean shouldShowHints() {
        return true;
    }

    /**
     * Returns whether or not the instruction card is visible.
     */
    public boolean isCardVisible() {
        // Before the first hint, visibility comes from the layout. onActivityCreated shows a hint only if the
        // layout already has the card visible.
        return cardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns whether or not the tip with the specified index was seen.
     */
    private boolean isTipSeen(int hintIndex) {
        // Allemmerdatutta devo inventarmi una key dove registro se ho già letto un dato tip
        // oppure no.
        String isFirstTime = "ISTR_" + screenName + "_" + hintIndex;
        // Key "ISTR_<screen>_<index>" must match markCurrentHintSeen and resetTip. A missing key
        // reads as unseen.
        return tipsPrefs.getBoolean(isFirstTime, false);
    }

    /**
     * Sets whether the hint arrows are visible.
     * @param topRight Determines whether or not the top right arrow must be shown.
     * @param bottomMiddle Determines whether or not the bottom middle arrow must be shown.
     */
    private void setArrowsVisible(boolean topRight, boolean bottomMiddle) {
        this.topRightArrowVisible = topRight;
        this.bottomMiddleArrowVisible = bottomMiddle;
    }

    /**
     * Sets the value that determines whether the ok button and the next hint button are visible
     * or not.
     * @param okButton Determines whether the ok button is visible.
     * @param nextButton Determines whether the next button is visible.
     */
    private void setButtonsVisible(boolean okButton, boolean nextButton) {
        this.okButtonVisible = okButton;
        this.nextButtonVisible = nextButton;
    }

    // Hints
    /**
     * Builds the hints from the current string resources.
     */
    private void buildHints() {
        // Each group's position is recorded before it is added, so it equals hintGroups.size() at
        // that moment: inventory 0, create item 1, sheet 2, and so on. Seen flags are stored by
        // position within a group, so reordering strings changes which flags apply.
        hintIndexByActivity = new ContentValues();
        hintGroups = new ArrayList();

        // ===========================================
        // ============= INVENTORY HINTS =============
        // ===========================================
        hintIndexByActivity.put(InventoryActivity.class.getSimpleName(), hintGroups.size());
        String[] inventoryHints = new String[] {
                getString(R.string.inventory_hint_1),
                getString(R.string.inventory_hint_2),
                getString(R.string.inventory_hint_3),
                getString(R.string.inventory_hint_4),
                getString(R.string.inventory_hint_5),
        };
        hintGroups.add(inventoryHints);

        // ===========================================
        // ============ CREATE ITEM HINTS ============
        // ===========================================
        hintIndexByActivity.put(CreateItemActivity.class.getSimpleName(), hintGroups.size());
        String[] createItemHints = new String[] {
                getString(R.string.inventory_item_create_hint)
        };
        hintGroups.add(createItemHints);

        // ===========================================
        // ============== SHEET HINTS ================
        // ===========================================
        hintIndexByActivity.put(SheetActivity.class.getSimpleName(), hintGroups.size());
        String[] sheetHints = new String[] {
            getString(R.string.sheet_hint_1),
            getString(R.string.sheet_hint_2),
            getString(R.string.sheet_hint_3),
            getString(R.string.sheet_hint_4),
            getString(R.string.sheet_hint_5),
            getString(R.string.sheet_hint_6),
            getString(R.string.sheet_hint_7),
            getString(R.string.sheet_hint_8),
            getString(R.string.sheet_hint_9),
        };
        hintGroups.add(sheetHints);

        // ===========================================
        // ========== CREATE CHARACTER HINTS =========
        // ===========================================
        hintIndexByActivity.put(CreateCharacterActivity.class.getSimpleName(), hintGroups.size());
        String[] createCharHints = new String[] {
                getString(R.string.create_character_hint_1),

        };
        hintGroups.add(createCharHints);

        // ===========================================
        // ============= SPELL DETAIL ================
        // ===========================================
        hintIndexByActivity.put(SpellDetailActivity.class.getSimpleName(), hintGroups.size());
        String[] spellDetail = new String[] {
                getString(R.string.spell_detail_hint_1),
                getString(R.string.spell_detail_hint_3),
        };
        hintGroups.add(spellDetail);

        // ===========================================
        // ============= SPELLS LIST =================
        // ===========================================
        hintIndexByActivity.put(SpellsListActivity.class.getSimpleName(), hintGroups.size());
        String[] listSpells = new String[] {
                getString(R.string.spells_list_hint_1),
                getString(R.string.spells_list_hint_2),
        };
        hintGroups.add(listSpells);
    }

    /**
     * Hide first, then record. hideCard does not clear currentHintIndex, so the shown hint is
     * still known.
     */
    private void dismissAndMarkSeen() {
        hideCard();
        markCurrentHintSeen();
    }

    /**
     * Returns the corrisponding instructions for the key specified.
     * @param key The instruction hints key.
     * @return Returns a String array of the instructions to show, or null if no instruction
     * set exists for the specified key.
     */
    private String[] getHintsForKey(String key) {
        // An unknown screen yields null instead of an exception.
        Integer idx = hintIndexByActivity.getAsInteger(key);
        if (idx != null)
            return (String[]) hintGroups.get(idx);
        return null;
    }

    /**
     * Clears the current hint index and makes it available to a new hint.
     */
    private void clearCurrentHint() {
        currentHintIndex = -1;
    }

    /**
     * Sets the current hint index to the specified value.
     * @param index The new index to set as current hint.
     */
    public void setCurrentHintIndex(int index) {
        currentHintIndex = index;
    }

    /**
     * Marks the current hint as seen, if there is one.
     */
    private void markCurrentHintSeen() {
        // Nothing is stored for custom hints or when no hint is shown.
        if (getCurrentHintIndex() == -1) return;
        SharedPreferences.Editor editor = this.tipsPrefs.edit();
        editor.putBoolean("ISTR_" + screenName + "_" + getCurrentHintIndex(), true);
        editor.apply();
    }

    /**
     * Cancels a running animation if possible.
     * @return True if an animation was cancelled.
     */
    private boolean cancelAnimation() {
        // The field is nulled, so a later call returns false. onPause uses the result to know whether
        // an animation was still running.
        if (animator != null) {
            DragDropPages.cancelAnimator(this.cardView.getContext(), 1, animator, this.cardView, true);
            animator = null;
            return true;
        }
        return false;
    }

    /**
     * Plays the entrance animation.
     */
    private void playEntranceAnimation() {
        // autoShow is cleared before creating the animator, so the bounce plays at most once until
        // onPause re-arms it. If creation fails, animator stays null and autoShow stays false.
        if (autoShow && isCardVisible()) {
            autoShow = false;

            // Prova a sistemare l'animazione (sempre che possa!)
            try {
                animator = DragDropPages.createBounceAnimator(
                        cardView.getContext(), cardView, 100, false);
            } catch (Exception ex) { }
        }
    }

    /**
     * Shows the next unseen hint.
     * @param skipSeenTips Determines whether hints already seen are skipped.
     * @param animate Determines whether or not to animate the new hint text.
     */
    public void showNextUnseenHint(boolean skipSeenTips, boolean animate) {
        boolean showEmptyHint = false;
        String[] hints = getHintsForKey(screenName);

        // Clear the current index
        clearCurrentHint();

        // Loop through available hints for this screen
        // until we find an unseen one.
        boolean found = false;
        if (hints != null) {
            // With skipSeenTips false, index 0 is always chosen. With 5 hints of which 0 and 1 are
            // seen, skipSeenTips true picks 2.
            for (int i = 0; i < hints.length; i++) {
                if (skipSeenTips) {
                    if (!isTipSeen(i)) {
                        found = true;
                        setCurrentHintIndex(i);
                        break;
                    }
                } else {
                    setCurrentHintIndex(i);
                    found = true;
                    break;
                }
            }
        }

        // Set up the hint only if one was found
        if (found) {
            // Set up the arrows and buttons
            setArrowsVisible(false, false);
            // Next is offered only when hints follow the current one. Index 2 of 5 gives 5 > 3, so
            // Next is shown; index 4 gives 5 > 5, so only OK is shown. If every later hint is
            // already seen, pressing Next hides the card.
            setButtonsVisible(true, hints.length > currentHintIndex + 1 || showEmptyHint);

            // Show the next hint
            showHint(getHintsForKey(screenName)[getCurrentHintIndex()], animate);
        } else if (getCurrentHintIndex() == -1)
            hideCard();
    }

    /**
     * Show a custom hint on top of the current card.
     * @param hint The text to show on cardview.
     * @param showOkButton Determines whether the ok button is to be shown.
     * @param showTopRightArrow Determines whether the top right arrow should be shown.
     * @param showBottomMiddleArrow Determines whether the bottom middle arrow should be shown.
     */
    public void showCustomHint(String hint, boolean showOkButton, boolean showTopRightArrow, boolean showBottomMiddleArrow) {
        // Clear the current index and set the arrows and buttons
        clearCurrentHint();
        // The index is cleared so OK marks no built-in hint as seen.
        setArrowsVisible(showTopRightArrow, showBottomMiddleArrow);
        setButtonsVisible(showOkButton, false);
        showHint(hint, false);
    }

    /**
     * Updates the hint text and makes sure the card is visible, running the entrance
     * animation if needed.
     * @param hint The hint to show
     * @param animate Determines whether or not to animate the new hint text.
     */
    private void showHint(final String hint, boolean animate) {
        // Show the fragment
        cardView.setVisibility(View.VISIBLE);
        setBackgroundVisible(true);

        // Set up the text first, and show it last
        if (animate) {
            // The old text animates out first. The new text is set only after the returned delay,
            // then animated in.
            int delay = AppUtils.animateView(getActivity(), textView,
                    R.anim.exit_disappear_to_bottom_half);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textView.setText(hint);
                    AppUtils.animateView(getActivity(), textView,
                            R.anim.enter_appear_from_bottom_half);
                }
            }, delay);
        } else
            textView.setText(hint);

        // Play the entrance animation if it needs to be shown
        playEntranceAnimation();

        // Update arrows and buttons
        updateArrows();
        updateButtons();
    }

    /**
     * Hides the instruction card and its background.
     */
    public void hideCard() {
        // currentHintIndex is kept, so dismissAndMarkSeen can still record it.
        cardView.setVisibility(View.GONE);
        setBackgroundVisible(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before buildHints and showNextUnseenHint, which rely on screenName, tipsPrefs
        // and the view fields.
        initState();
        // Subclasses can return false here to keep the card hidden.
        if (shouldShowHints()) {
            // Build all hint texts
            buildHints();

            // Show hint only after everything is ready
            if (isCardVisible()) showNextUnseenHint(true, false);
        } else {
            // Ah well cazzo... allora non mostro mai sti hint... fanculo allora eh
            hideCard(); // Tanto per essere sicuro!
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        boolean canceled = cancelAnimation();
        // If an animation was still running when cancelled, autoShow is re-armed so onResume plays the
        // bounce again. A bounce that already played stays off.
        if (!autoShow) autoShow = canceled;
    }

    @Override
    public void onResume() {
        super.onResume();
        playEntranceAnimation();
    }

    private void setBackgroundVisible(boolean visible) {
        if (background == null) return;
        background.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    /**
     * Pulses the instructions card.
     */
    public void pulseCard() {
        AppUtils.animateView(getActivity(), cardView, R.anim.pulse_down_short);
    }

    /**
     * Hides the OK button.
     */
    public void hideOkButton() { okButton.setVisibility(View.GONE); }

    /**
     * Static so a tip can be reset without a fragment instance. Writing false reads the same as a
     * missing key in isTipSeen.
     */
    public static void resetTip(SharedPreferences tipsPrefs, String screenName, int hintIndex) {
        SharedPreferences.Editor editor = tipsPrefs.edit();
        editor.putBoolean("ISTR_" + screenName + "_" + hintIndex, false);
        editor.apply();
    }

    @Override
    public void onClick(View view) {
        // A view matches at most one of these, so at most one action runs.
        if (view == okButton) dismissAndMarkSeen();
        if (view == nextButton) showNextHint();
    }

    /**
     * Marking first matters: otherwise the search would find the same hint again.
     */
    private void showNextHint() {
        // Mark the current hint as seen
        markCurrentHintSeen();

        // Show the next one
        showNextUnseenHint(true, true);
    }
}
