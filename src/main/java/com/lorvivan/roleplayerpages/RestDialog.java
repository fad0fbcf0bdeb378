/*
 * Shows a two-page rest dialog for one character and applies the chosen full or short rest to the
 * character database when the floating action button is pressed. showDialog stores the character,
 * rules edition and listeners, and onOverlayShown then builds the pager, binds the cards and wires
 * each switch so that toggling a section enables and checks its options. The short-rest page is
 * only built when the rules edition is 1, and in that case it also changes full-page defaults. The
 * last page the user saw is kept in shared preferences and picks the page that opens first next
 * time. All BaseDialog2 callbacks are passed on to the outer listener when one is set.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class RestDialog extends BaseDialog2 implements BaseDialog2.DialogListener {

    /**
     * Opened in initPreferences; it holds the remembered rest page and the option that shows the
     * hit-dice reset button.
     */
    SharedPreferences preferences;
    private int characterId;
    /**
     * Edition 1 is the only value that builds the short-rest page and lets performRest take the
     * short-rest path.
     */
    private int ruleEdition;
    private View fullRestView;
    private View shortRestView;
    private ViewPager pager;
    private TabLayout tabLayout;
    private ImageView helpImage;

    private View sheetCard;
    private View spellsCard;
    private View effectsCard;
    private CompoundButton sheetSwitch;
    private TextView sheetText;
    private CompoundButton lifeCheck;
    private CompoundButton lifeLevelCheck;
    private CompoundButton featsCheck;
    private CompoundButton hitDiceCheck;
    private CompoundButton powerCheck;
    private CompoundButton spellbookSwitch;
    private TextView spellbookText;
    private CompoundButton trickCheck;
    private CompoundButton firstLevelCheck;
    private CompoundButton secondLevelCheck;
    private CompoundButton thirdLevelCheck;
    private CompoundButton fourthLevelCheck;
    private CompoundButton fifthLevelCheck;
    private CompoundButton sixthLevelCheck;
    private CompoundButton seventhLevelCheck;
    private CompoundButton eighthLevelCheck;
    private CompoundButton ninthLevelCheck;
    private CompoundButton firstRadio;
    private CompoundButton secondRadio;
    private CompoundButton effectsSwitch;
    private TextView effectsText;
    private CompoundButton dailyCheck;
    private CompoundButton fixedCheck;
    private View shortSpellsCard;

    private View hitDiceCard;
    private View featsCard;
    private View powerCard;
    /**
     * The hit-dice formulas below are filled in setupShortRestViews from the stored hit_dice
     * values: the total, the total minus the used dice, the used dice, and a finalized copy of the
     * total used when a full rest clears used dice.
     */
    private DiceFormula totalDice;
    private DiceFormula combinedDice;
    private DiceFormula usedDice;
    private DiceFormula maxDice;
    private CompoundButton hitDiceSwitch;
    private TextView hitDiceText;
    private CompoundButton shortRestDiceCheck;
    private CompoundButton addValueCheck;
    private CompoundButton applyCurrentCheck;
    private CompoundButton applyMalusCheck;
    private EditText valueInput;
    private TextView featsShortText;
    private TextView powerShortText;
    private TextView spellShortText;
    private CompoundButton featsSwitch;
    private CompoundButton powerSwitch;
    /**
     * Value from the database that prefills the bonus field and is restored whenever the add-value
     * box is checked again.
     */
    private int constitution;
    private CompoundButton fifthSpellbookSwitch;
    private RestDialog.RestListener restListener;
    private BaseDialog2.DialogListener listener;
    /**
     * Dice picker on the short-rest page; it is only created when that page exists, so the
     * short-rest code is the only code that uses it.
     */
    private DicePanel restController;

    /**
     * Stores which page is active under one preference key, so onOverlayShown and showRestMessage
     * can read it back later.
     */
    private void saveRestMode(boolean shortRest) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastfiftheditionrestmode",
                shortRest ? "fifth_shortrest" : "fifth_longrest");
        editor.apply();
    }

    /**
     * Page 1 exists only when the short-rest page was added, so in other editions this is always
     * false.
     */
    private boolean isShortRestPageSelected() {
        return pager.getCurrentItem() == 1;
    }

    /**
     * Applies every active short-rest section in a fixed order and returns false without changing
     * anything if validation fails. Example hit-dice trace: current life -12 and a roll of 5 with
     * only "apply current" checked gives -7; a current life of -3 gives 2, which is clamped to 0.
     * The table is marked modified at the end so that the change is seen as pending.
     */
    private boolean applyShortRest() {
        // The party-sheet share and the spell charges editor both need the hosting activity, so
        // any other host is reported and nothing is applied.
        if (!(getContext() instanceof RolePlayerActivity)) {
            AppUtils.reportBug(getContext(), 24, "ShortRest outside RPActivity");
            return false;
        }
        RolePlayerActivity activity = (RolePlayerActivity) getContext();
        if (!validateShortRest()) {
            return false;
        }
        if (isButtonActive(shortRestView.findViewById(R.id.switchSpellbook_fifth))) {
            ConfirmDialog.showSpellChargesEditor(activity, characterId);
        }
        // The used-dice slot is written before the flat bonus is added, so padding dice never
        // count as spent hit dice.
        if (isButtonActive(shortRestView.findViewById(R.id.switchHitDice))) {
            // The used dice are combined with the dice picked for this roll and saved to the third
            // value of hit_dice, the slot that setupShortRestViews reads back as the used dice.
            DiceFormula remainingMax = new DiceFormula(usedDice);
            DiceFormula rollFormula = restController.getFormula(true);
            remainingMax.addAllDistinct(rollFormula);
            CharacterDatabase.getInstance(getContext()).updateTipoMagiaBooleans(characterId, "hit_dice", null, null, remainingMax.toFormulaString(), null, null, false);

            if (isButtonActive(shortRestDiceCheck)) {
                if (isButtonActive(addValueCheck)) {
                    // A blank or non-numeric field gives 0, and values of 0 or below add nothing
                    // to the roll.
                    int padValue = AppUtils.parseIntOr(0, this.valueInput.getText().toString());
                    if (padValue > 0) {
                        rollFormula.padWithDice(padValue);
                    }
                }

                // The suffixes are added to the roll description so the shared result states where
                // the total was applied.
                String appliedText = "";
                if (isButtonActive(applyCurrentCheck)) appliedText += getString(R.string.rest_short_result_added_current);
                if (isButtonActive(applyMalusCheck)) appliedText += getString(R.string.rest_short_result_added_malus);

                DiceResult dr = DiceRollFactory.rollWithDefaults(getContext(), characterId, new String[]{rollFormula.toFormulaString()}, getString(R.string.hit_dice), appliedText);
                int rollTotal = dr.getValue();
                activity.sharePartySheetRoll("hit_dice", rollTotal + "", dr.getText(), false);

                if (isButtonActive(applyCurrentCheck)) {
                    // The value is read again from the database and not cached, because the malus
                    // block below must see this update.
                    String[] vitaAttuale = CharacterDatabase.getInstance(getContext()).queryStringArray(characterId, "current_life");
                    int hpFuture = 0;
                    hpFuture += AppUtils.parseIntOr(0, vitaAttuale[0]);
                    hpFuture += rollTotal;
                    // The stored current-life value is kept at 0 or below, so healing beyond the
                    // full amount is lost. Example: -3 plus 8 gives 0.
                    hpFuture = hpFuture > 0 ? 0 : hpFuture;
                    CharacterDatabase.getInstance(getContext()).updateTipoMagiaBooleans(characterId, "current_life", hpFuture + "", null, null, null, null, true);
                }

                // This box can only be checked while "apply current" is checked, so in that case
                // the roll total is added to current life twice: once above and once here.
                if (isButtonActive(applyMalusCheck)) {
                    // Index 1 holds the maximum, which is lowered by the roll. Index 2 holds the
                    // bonus or malus text, which gets a "-<roll>" entry added in front of it.
                    String[] vitaPrecedente = CharacterDatabase.getInstance(getContext()).queryStringArray(characterId, "life");
                    int newMaxHp = 0;
                    newMaxHp += AppUtils.parseIntOr(0, vitaPrecedente[1]);
                    newMaxHp -= rollTotal;
                    String bonusMalus = vitaPrecedente[2];
                    CharacterDatabase.getInstance(getContext()).updateTipoMagiaBooleans(characterId, "life", null, newMaxHp + "", "-" + rollTotal + " " + getString(R.string.rest_short_temp_modifier) + bonusMalus, null, null, true);
                    // Read again so that it includes the change made by the "apply current" block.
                    String[] attualeModificato = CharacterDatabase.getInstance(getContext()).queryStringArray(characterId, "current_life");
                    int newCurrentHp = 0;
                    newCurrentHp += AppUtils.parseIntOr(0, attualeModificato[0]);
                    newCurrentHp += rollTotal;
                    newCurrentHp = newCurrentHp > 0 ? 0 : newCurrentHp;
                    CharacterDatabase.getInstance(getContext()).updateTipoMagiaBooleans(characterId, "current_life", newCurrentHp + "", null, null, null, null, true);
                }

            }
        }

        if (isButtonActive(shortRestView.findViewById(R.id.switchFeats))) {
            CharacterDatabase.getInstance(getContext()).shortRestTalentCharges(characterId);
        }
        if (isButtonActive(shortRestView.findViewById(R.id.switchPower))) {
            // Only the power flag is set, so this restores power and leaves life alone.
            CharacterDatabase.getInstance(getContext()).resetLifeAndPower(characterId, false, false, true);
        }
        CharacterDatabase.getInstance(getContext()).markTableModified("Personaggi", characterId + "");
        return true;
    }

    /**
     * Applies each active full-rest section after validateFullRest passes. Hidden options count as
     * off because of isButtonActive, so the hit-dice option only has an effect in edition 1, where
     * setupShortRestViews makes it visible.
     */
    private boolean applyFullRest() {
        if (!validateFullRest()) {
            return false;
        }

        if (isButtonActive(sheetSwitch)) {
            CharacterDatabase.getInstance(getContext()).resetLifeAndPower(characterId,
                    isButtonActive(lifeCheck),
                    isButtonActive(lifeLevelCheck),
                    isButtonActive(powerCheck));
            if (isButtonActive(featsCheck)) {
                CharacterDatabase.getInstance(getContext()).resetTalentCharges(characterId);
            }
            if (isButtonActive(hitDiceCheck)) {
                // Removes the finalized total from the used dice and writes the result back to the
                // used-dice slot, which frees the spent hit dice.
                DiceFormula remainingMax = new DiceFormula(usedDice);
                remainingMax.removeMatching(maxDice);
                CharacterDatabase.getInstance(getContext()).updateTipoMagiaBooleans(characterId, "hit_dice", null, null, remainingMax.toFormulaString(), null, null, false);
            }
        }

        if (isButtonActive(spellbookSwitch)) {
            // The array order is cantrips first and then levels one to nine, index 0 to 9. The
            // first radio button picks the reset mode that is passed as the boolean.
            CharacterDatabase.getInstance(getContext()).resetSpellSlots(characterId, isButtonActive(firstRadio), new boolean[]{
                    isButtonActive(trickCheck), isButtonActive(firstLevelCheck), isButtonActive(secondLevelCheck), isButtonActive(thirdLevelCheck),
                    isButtonActive(fourthLevelCheck), isButtonActive(fifthLevelCheck), isButtonActive(sixthLevelCheck), isButtonActive(seventhLevelCheck),
                    isButtonActive(eighthLevelCheck), isButtonActive(ninthLevelCheck)
            });
        }

        if (isButtonActive(effectsSwitch)) {
            // Daily and fixed bonus resources are restored by separate calls, so either one or
            // both can run.
            if (isButtonActive(dailyCheck)) {
                CharacterDatabase.getInstance(getContext()).restoreBonusResources(characterId, true);
            }
            if (isButtonActive(fixedCheck)) {
                CharacterDatabase.getInstance(getContext()).restoreBonusResources(characterId, false);
            }
        }
        CharacterDatabase.getInstance(getContext()).markTableModified("Personaggi", characterId + "");
        return true;
    }

    /**
     * An option counts only if it exists, is visible and is checked, so a checked but hidden box
     * such as the life-per-level box in edition 1 is ignored.
     */
    private boolean isButtonActive(CompoundButton button) {
        return button != null && button.getVisibility() == View.VISIBLE && button.isChecked();
    }

    /**
     * Rejects a full rest when any enabled section has none of its options checked, and pulses
     * that card twice. If no section is enabled at all, it pulses the three cards one after
     * another, 180 ms apart, and shows a second message.
     */
    private boolean validateFullRest() {
        boolean restActive = false;

        // The checks stop at the first enabled section that has nothing selected, so only that
        // card is pulsed.
        if (isButtonActive(sheetSwitch)) {
            if (!(
                    isButtonActive(lifeCheck) ||
                            isButtonActive(powerCheck) ||
                            isButtonActive(lifeLevelCheck) ||
                            isButtonActive(hitDiceCheck) ||
                            isButtonActive(featsCheck))) {
                AppUtils.animateView(getContext(), sheetCard, R.anim.pulse_down_twice);
                showSnackbar(getString(R.string.rest_error_nothing));
                return false;
            } else {
                restActive = true;
            }
        }

        if (isButtonActive(spellbookSwitch)) {
            if (!(
                    isButtonActive(trickCheck) ||
                            isButtonActive(firstLevelCheck) ||
                            isButtonActive(secondLevelCheck) ||
                            isButtonActive(thirdLevelCheck) ||
                            isButtonActive(fourthLevelCheck) ||
                            isButtonActive(fifthLevelCheck) ||
                            isButtonActive(sixthLevelCheck) ||
                            isButtonActive(seventhLevelCheck) ||
                            isButtonActive(eighthLevelCheck) ||
                            isButtonActive(ninthLevelCheck))) {
                AppUtils.animateView(getContext(), spellsCard, R.anim.pulse_down_twice);
                showSnackbar(getString(R.string.rest_error_nothing));
                return false;
            } else {
                restActive = true;
            }
        }

        if (isButtonActive(effectsSwitch)) {
            if (!(
                    isButtonActive(dailyCheck) ||
                            isButtonActive(fixedCheck))) {
                AppUtils.animateView(getContext(), effectsCard, R.anim.pulse_down_twice);
                showSnackbar(getString(R.string.rest_error_nothing));
                return false;
            } else {
                restActive = true;
            }
        }

        if (!restActive) {
            AppUtils.animateView(getContext(), sheetCard, R.anim.pulse_down);
            AppUtils.animateWithDelay(getContext(), spellsCard, R.anim.pulse_down, 180);
            AppUtils.animateWithDelay(getContext(), effectsCard, R.anim.pulse_down, 360);
            showSnackbar(getString(R.string.rest_error_nothing_2));
            return false;
        }
        return true;
    }

    /**
     * Accepts a short rest when at least one of its four switches is on. If the hit-dice switch is
     * on, at least one die must also be picked, otherwise that card is pulsed.
     */
    private boolean validateShortRest() {
        boolean restActive = false;

        if (isButtonActive(hitDiceSwitch)) {
            restActive = true;
            if(!AppUtils.hasNonBlankText(restController.getFormulaText(true))) {
                AppUtils.animateView(getContext(), hitDiceCard, R.anim.pulse_down_twice);
                showSnackbar(getString(R.string.rest_short_no_die_selected));
                return false;
            }
        }
        if (isButtonActive(featsSwitch)) restActive = true;
        if (isButtonActive(powerSwitch)) restActive = true;
        if (isButtonActive(fifthSpellbookSwitch)) restActive = true;

        // Nothing selected: the four cards pulse in turn at 0, 180, 360 and 540 ms.
        if (!restActive) {
            AppUtils.animateView(getContext(), hitDiceCard, R.anim.pulse_down);
            AppUtils.animateWithDelay(getContext(), featsCard, R.anim.pulse_down, 180);
            AppUtils.animateWithDelay(getContext(), powerCard, R.anim.pulse_down, 360);
            AppUtils.animateWithDelay(getContext(), shortSpellsCard, R.anim.pulse_down, 540);
            showSnackbar(getString(R.string.rest_error_nothing_2));
            return false;
        }
        return true;
    }

    /**
     * Caches the option views from both pages. It must run after setupPager, which inflates the
     * page views, and the short-rest views are only looked up when that page was built.
     */
    private void bindCardViews() {
        sheetCard = fullRestView.findViewById(R.id.card_sheet);
        spellsCard = fullRestView.findViewById(R.id.card_spells);
        effectsCard = fullRestView.findViewById(R.id.card_effects);

        sheetSwitch = sheetCard.findViewById(R.id.switchSheet);
        sheetText = sheetCard.findViewById(R.id.txtSheet);
        lifeCheck = sheetCard.findViewById(R.id.cbLife);
        featsCheck = sheetCard.findViewById(R.id.cbFeats);
        hitDiceCheck = sheetCard.findViewById(R.id.cbHitDice);
        lifeLevelCheck = sheetCard.findViewById(R.id.cbLifeLvl);
        powerCheck = sheetCard.findViewById(R.id.cbPower);

        spellbookSwitch = spellsCard.findViewById(R.id.switchSpellbook);
        spellbookText = spellsCard.findViewById(R.id.txtSpellbook);
        trickCheck = spellsCard.findViewById(R.id.cbTricks);
        firstLevelCheck = spellsCard.findViewById(R.id.cbFirst);
        secondLevelCheck = spellsCard.findViewById(R.id.cbSecond);
        thirdLevelCheck = spellsCard.findViewById(R.id.cbThird);
        fourthLevelCheck = spellsCard.findViewById(R.id.cbFourth);
        fifthLevelCheck = spellsCard.findViewById(R.id.cbFifth);
        sixthLevelCheck = spellsCard.findViewById(R.id.cbSixth);
        seventhLevelCheck = spellsCard.findViewById(R.id.cbSeventh);
        eighthLevelCheck = spellsCard.findViewById(R.id.cbEighth);
        ninthLevelCheck = spellsCard.findViewById(R.id.cbNinth);
        firstRadio = spellsCard.findViewById(R.id.radioButton1);
        secondRadio = spellsCard.findViewById(R.id.radioButton2);

        effectsSwitch = effectsCard.findViewById(R.id.switchEffects);
        effectsText = effectsCard.findViewById(R.id.txtEffects);
        dailyCheck = effectsCard.findViewById(R.id.cbDaily);
        fixedCheck = effectsCard.findViewById(R.id.cbFixed);

        if (shortRestView != null) {
            hitDiceCard = shortRestView.findViewById(R.id.card_hitdice);
            featsCard = shortRestView.findViewById(R.id.card_feats);
            powerCard = shortRestView.findViewById(R.id.card_power);
            shortSpellsCard = shortRestView.findViewById(R.id.card_short_spells);

            hitDiceSwitch = hitDiceCard.findViewById(R.id.switchHitDice);
            hitDiceText = hitDiceCard.findViewById(R.id.txtHitDice);
            shortRestDiceCheck = hitDiceCard.findViewById(R.id.cb_shortrest_dice);
            addValueCheck = hitDiceCard.findViewById(R.id.cb_shortrest_add_val);
            applyCurrentCheck = hitDiceCard.findViewById(R.id.cb_shortrest_apply1);
            applyMalusCheck = hitDiceCard.findViewById(R.id.cb_shortrest_apply2);
            valueInput = hitDiceCard.findViewById(R.id.edtxtValFissoRiposo);

            featsSwitch = featsCard.findViewById(R.id.switchFeats);
            featsShortText = featsCard.findViewById(R.id.txtFeatsShort);

            powerSwitch = powerCard.findViewById(R.id.switchPower);
            powerShortText = powerCard.findViewById(R.id.txtPowerShort);

            fifthSpellbookSwitch = shortSpellsCard.findViewById(R.id.switchSpellbook_fifth);
            spellShortText = shortSpellsCard.findViewById(R.id.txtSpellShort);
        }
    }

    /**
     * Fills the pager with the full page and, only when rest5 is set, the short page. The
     * page-change listener keeps the tab strip in step and saves the rest mode on each page
     * change.
     */
    private void setupPager(boolean rest5, int selectedPage) {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getContext(), pager);
        pager.setAdapter(pagerAdapter);
        pagerAdapter.addTitle(0, getString(R.string.rest_full_title));
        pagerAdapter.addTitle(1, getString(R.string.rest_short_title));

        fullRestView = getLayoutInflater().inflate(R.layout.popup_rest_page_full, null);
        pagerAdapter.addView(fullRestView);
        if (rest5) {
            shortRestView = getLayoutInflater().inflate(R.layout.popup_rest_page_short, null);
            pagerAdapter.addView(shortRestView);
        }
        pagerAdapter.notifyDataSetChanged();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                // The tab is selected from the page position so that swiping and tapping stay in
                // step with the tab listener set in bindViews.
                tabLayout.selectTab(tabLayout.getTabAt(position));
                switch (position) {
                    case 0:
                        saveRestMode(false);
                        break;
                    case 1:
                        saveRestMode(true);
                        break;
                }
            }
        });

        // Set after the listener is added, so moving to page 1 here also saves the short-rest
        // mode.
        pager.setCurrentItem(selectedPage);
    }

    /**
     * Picks the help text from the saved rest mode, which the page listener keeps in step with the
     * visible page. Editions other than 1 always get the generic full-rest text.
     */
    private void showRestMessage() {
        String messageText = getString(R.string.rest_full_text);
        boolean rest5 = ruleEdition == 1;
        boolean shortRest = preferences.getString("lastfiftheditionrestmode", "fifth_longrest").equals("fifth_shortrest");
        if (rest5) {
            messageText = shortRest ? getString(R.string.rest_short_text) : getString(R.string.rest_full_text_fifth);
        }
        showInfoWithOk(messageText, true);
    }

    private void initPreferences() {
        // Mode 0 is the private mode. setupFab is called afterwards because it needs the dialog's
        // views, which exist by the time this runs.
        preferences = getContext().getSharedPreferences("MieImpostazioni", 0);
        setupFab();
    }

    /**
     * Wires the tab strip and the help icon. Tapping a tab moves the pager to it, and both
     * selecting and deselecting a tab refresh the tab transparency.
     */
    private void bindViews(View view) {
        tabLayout = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);
        helpImage = view.findViewById(R.id.imgHelp);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                RolePlayerActivity.refreshTabAlpha(tabLayout);
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                RolePlayerActivity.refreshTabAlpha(tabLayout);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRestMessage();
            }
        });
    }

    private void restoreState(Bundle savedInstanceState) {

    }

    /**
     * Enabling an option also checks it, and disabling it also unchecks it. The section toggles
     * use this so that a section turned on starts with all of its options selected.
     */
    private void setButtonState(CompoundButton button, boolean state) {
        button.setEnabled(state);
        button.setChecked(state);
    }

    /**
     * The bundle is passed as null by performRest.
     */
    public interface RestListener {
        boolean onRestAction(int action, Bundle bundle);
    }

    /**
     * Attaches the "rest now" button. On phones it auto-hides using the overlay inside the dialog,
     * while on tablets auto-hide is off and no overlay is passed. Command 1 starts the rest and
     * any other command is left unhandled.
     */
    private void setupFab() {
        View overlayInside = null;
        if(!AppUtils.isTablet(getContext())) {
            overlayInside = getView().findViewById(R.id.lay_overlay_inside_dialog);
        }
        extraOverlay = new FabController().setBlueStyle(getContext(),
                (CardView) getDialog().findViewById(R.id.big_fab),
                R.drawable.ic_sleep_white_48dp,
                R.string.rest_now,
                null, true, false)
                .setAutoHide(!AppUtils.isTablet(getContext()), overlayInside)
                .setListener(new FabController.ActionListener() {
            @Override
            public boolean onAction(int cmdId, Bundle bundle) {
                switch (cmdId) {
                    case 1:
                        performRest(ruleEdition);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Takes the short path only in edition 1 with the short page showing. The dialog closes and
     * the listener is told only when the rest was applied. A failed validation leaves the dialog
     * open with its feedback shown.
     */
    private void performRest(int ruleEdition) {
        boolean result = ruleEdition == 1 && isShortRestPageSelected() ? applyShortRest() : applyFullRest();

        if (result) {
            // action 2 reports a short rest, 1 a full rest
            restListener.onRestAction(isShortRestPageSelected() ? 2 : 1, null);
            dismiss();
        }
    }

    /**
     * Turning the section on checks exactly one of the two life options: the per-level box if it
     * is visible, otherwise the full-life box. Turning it off clears both.
     */
    private void setSheetSectionEnabled(boolean enabled) {
        sheetCard.setEnabled(enabled);
        setSectionEnabled(sheetCard, enabled);

        lifeCheck.setEnabled(enabled);
        lifeLevelCheck.setEnabled(enabled);
        if (enabled) {
            (lifeLevelCheck.getVisibility() == View.VISIBLE ? lifeLevelCheck : lifeCheck).setChecked(true);
        } else {
            lifeLevelCheck.setChecked(false);
            lifeCheck.setChecked(false);
        }

        setButtonState(powerCheck, enabled);
        setButtonState(featsCheck, enabled);
        setButtonState(hitDiceCheck, enabled);

        sheetText.setEnabled(enabled);
    }

    /**
     * When the section is turned on, all ten spell levels are checked and the first reset mode is
     * selected. When it is turned off, the radio buttons are only disabled and keep their last
     * choice.
     */
    private void setSpellbookSectionEnabled(boolean enabled) {
        spellsCard.setEnabled(enabled);
        setSectionEnabled(spellsCard, enabled);

        CompoundButton[] levelButtons = {
                trickCheck, firstLevelCheck, secondLevelCheck, thirdLevelCheck,
                fourthLevelCheck, fifthLevelCheck, sixthLevelCheck, seventhLevelCheck,
                eighthLevelCheck, ninthLevelCheck
        };
        for (CompoundButton btn : levelButtons) {
            setButtonState(btn, enabled);
        }

        firstRadio.setEnabled(enabled);
        secondRadio.setEnabled(enabled);

        spellbookText.setEnabled(enabled);
        if (enabled) firstRadio.setChecked(enabled);
    }

    /**
     * Daily resources are checked when the section is turned on, but fixed resources are only
     * enabled, never checked automatically, and are cleared when the section is turned off.
     */
    private void setEffectsSectionEnabled(boolean enabled) {
        effectsCard.setEnabled(enabled);
        setSectionEnabled(effectsCard, enabled);

        effectsText.setEnabled(enabled);

        setButtonState(dailyCheck, enabled);

        fixedCheck.setEnabled(enabled);
        if (!enabled) fixedCheck.setChecked(enabled);
    }

    /**
     * Wires the full-page switches and sets its defaults: life restored per level, and the
     * hit-dice option hidden. setupShortRestViews changes these defaults afterwards in edition 1.
     */
    private void setupFullRestViews() {
        CheckBox lifeBox = fullRestView.findViewById(R.id.cbLife);
        CheckBox lifeLvlBox = fullRestView.findViewById(R.id.cbLifeLvl);
        CheckBox hitDiceBox = fullRestView.findViewById(R.id.cbHitDice);
        SwitchCompat effectsSwitch = fullRestView.findViewById(R.id.switchEffects);
        effectsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEffectsSectionEnabled(isChecked);
            }
        });
        SwitchCompat sheetSwitch = fullRestView.findViewById(R.id.switchSheet);
        sheetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSheetSectionEnabled(isChecked);
            }
        });
        SwitchCompat spellBookSwitch = fullRestView.findViewById(R.id.switchSpellbook);
        spellBookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSpellbookSectionEnabled(isChecked);
            }
        });

        // The two life boxes exclude each other only on user clicks. Checking one unchecks the
        // other, but unchecking one does not check the other, so both can end up off.
        lifeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean otherBoxChecked = lifeBox.isChecked();
                if (otherBoxChecked) {
                    lifeLvlBox.setChecked(!otherBoxChecked);
                }
            }
        });
        lifeLvlBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean otherBoxChecked = lifeLvlBox.isChecked();
                if (otherBoxChecked) {
                    lifeBox.setChecked(!otherBoxChecked);
                }
            }
        });
        AppUtils.marqueeText(sheetText);
        AppUtils.marqueeText(spellbookText);
        AppUtils.marqueeText(effectsText);
        lifeLvlBox.setChecked(true);
        lifeBox.setChecked(false);
        lifeLvlBox.setVisibility(View.VISIBLE);
        hitDiceBox.setVisibility(View.GONE);
        hitDiceBox.setChecked(false);

        // The returned number is shown in parentheses after the per-level life label.
        int characterLevel = CharacterDatabase.getInstance(getContext()).lookupLocalId(characterId);
        lifeBox.setText(lifeBox.getText() + " (" + getString(R.string.rest_life_tot) + ")");
        lifeLvlBox.setText(lifeLvlBox.getText() + " (" + characterLevel + ")");

    }

    /**
     * Builds the short-rest page from the stored hit dice and the spellbook, and switches the full
     * page to its edition-1 layout, where full life and hit dice are restored and the per-level
     * life option is hidden. A failure while parsing the dice is only logged.
     */
    private void setupShortRestViews() {
        AppUtils.marqueeText(hitDiceText);
        AppUtils.marqueeText(featsShortText);
        AppUtils.marqueeText(powerShortText);
        AppUtils.marqueeText(spellShortText);

        try {
            String[] dadiVita = CharacterDatabase.getInstance(getContext()).queryStringArray(characterId, "hit_dice");

            // Index 0 is the total pool and index 2 is the dice already used. The available dice
            // are the total with the used dice removed.
            totalDice = new DiceFormula(dadiVita[0]);
            usedDice = new DiceFormula(dadiVita[2]);
            combinedDice = new DiceFormula(totalDice);
            combinedDice.removeMatching(usedDice);
            maxDice = new DiceFormula(totalDice);
            maxDice.finalizeSlices();
        } catch (Exception e) {
            if (getContext() instanceof RolePlayerActivity) {
                AppUtils.logActivityMessage((RolePlayerActivity) getContext(), e.toString());
            }
        }

        // In edition 1 a full rest restores total life and hit dice, so the per-level life box is
        // hidden and its checked state is then ignored.
        hitDiceCheck.setVisibility(View.VISIBLE);
        hitDiceCheck.setChecked(true);
        lifeCheck.setChecked(true);
        lifeLevelCheck.setVisibility(View.GONE);

        hitDiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setHitDiceSectionEnabled(isChecked);
            }
        });
        featsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFeatsSectionEnabled(isChecked);
            }
        });
        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPowerSectionEnabled(isChecked);
            }
        });

        Cursor levelCursor = CharacterDatabase.getInstance(getContext()).querySpellbookLevels(characterId);
        // With no spellbook levels the short spell section is disabled along with its switch, and
        // a hint is shown instead.
        if (levelCursor.moveToFirst()) {
            fifthSpellbookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setShortSpellsSectionEnabled(isChecked);
                }
            });
        } else {
            shortRestView.findViewById(R.id.txtSpellHint).setVisibility(View.VISIBLE);
            setShortSpellsSectionEnabled(false);
            fifthSpellbookSwitch.setEnabled(false);
        }

        levelCursor.close();
        // Request codes 23 and 24 show one of two hint texts, depending on whether the picked
        // formula is blank.
        restController = new DicePanel(((androidx.appcompat.app.AppCompatActivity) getContext()), ruleEdition, new ValueCallback() {
            @Override
            public void onValueSet(int requestCode, Integer value, DiceFormula formula) {
                switch (requestCode) {
                    case 24:
                    case 23:
                        if (formula != null && AppUtils.hasNonBlankText(formula.toFormulaString())) {
                            shortRestView.findViewById(R.id.txt10).setVisibility(View.VISIBLE);
                            shortRestView.findViewById(R.id.txt12).setVisibility(View.GONE);
                        } else {
                            shortRestView.findViewById(R.id.txt12).setVisibility(View.VISIBLE);
                            shortRestView.findViewById(R.id.txt10).setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }, getDialog(), shortRestView, false, null, false, false, false, false, false);
        // The picker starts with the dice that are still available, not the full pool.
        restController.setFormula(combinedDice, false);

        View buttonRefresh = shortRestView.findViewById(R.id.imgRefresh);
        // This option shows a button that reloads the full pool into the picker, ignoring the used
        // dice.
        if (preferences.getBoolean("valorinegativihitdice", false)) {
            buttonRefresh.setVisibility(View.VISIBLE);
            buttonRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restController.setFormula(totalDice, false);
                }
            });
        }
        ((TextView) shortRestView.findViewById(R.id.txt9)).setText(getString(R.string.rest_short_maximum) + " " + totalDice.toDisplayString(getContext()));
        String usedDiceText = usedDice.toDisplayString(getContext());
        if (AppUtils.hasNonBlankText(usedDiceText)) {
            ((TextView) shortRestView.findViewById(R.id.txt13)).setText(getString(R.string.rest_short_used) + " " + usedDiceText);
        } else {
            ((TextView) shortRestView.findViewById(R.id.txt13)).setText(getString(R.string.rest_short_used) + " 0");
        }
        constitution = CharacterDatabase.getInstance(getContext()).computeRemainingCharges(characterId, "constitution", true, null, null, null);
        // The constitution modifier is the default amount added to the roll.
        valueInput.setText(constitution + "");

        // Turning the roll off clears and disables every option that depends on it. Turning it on
        // checks the bonus and apply-current boxes but only enables the malus box.
        shortRestDiceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setButtonState(addValueCheck, isChecked);
                setButtonState(applyCurrentCheck, isChecked);
                applyMalusCheck.setEnabled(isChecked);
                if (!isChecked) applyMalusCheck.setChecked(isChecked);
            }
        });
        // The malus option depends on "apply current", so unchecking that clears the malus as
        // well.
        applyCurrentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyMalusCheck.setEnabled(isChecked);
                if (!isChecked) applyMalusCheck.setChecked(isChecked);
            }
        });
        // Unchecking empties the field, which then parses as 0 and adds nothing to the roll.
        addValueCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                valueInput.setEnabled(isChecked);
                valueInput.setText(isChecked ? constitution + "" : "");
            }
        });
    }

    /**
     * The roll box goes through setButtonState, so its own listener also cascades to the dependent
     * boxes. Turning the section on again resets the picker to the available dice and drops any
     * earlier selection.
     */
    private void setHitDiceSectionEnabled(boolean enabled) {
        hitDiceText.setEnabled(enabled);
        hitDiceCard.setEnabled(enabled);
        setSectionEnabled(hitDiceCard, enabled);

        setButtonState(shortRestDiceCheck, enabled);
        addValueCheck.setEnabled(enabled);
        applyCurrentCheck.setEnabled(enabled);
        applyMalusCheck.setEnabled(enabled);
        if (enabled) {
            hitDiceCard.findViewById(R.id.container_dice).setVisibility(View.VISIBLE);
            restController.setFormula(combinedDice, false);
        } else {
            hitDiceCard.findViewById(R.id.container_dice).setVisibility(View.GONE);
        }
    }

    private void setShortSpellsSectionEnabled(boolean enabled) {
        spellShortText.setEnabled(enabled);
        shortSpellsCard.setEnabled(enabled);
        setSectionEnabled(shortSpellsCard, enabled);
    }

    private void setFeatsSectionEnabled(boolean enabled) {
        featsShortText.setEnabled(enabled);
        featsCard.setEnabled(enabled);
        setSectionEnabled(featsCard, enabled);
    }

    private void setPowerSectionEnabled(boolean enabled) {
        powerShortText.setEnabled(enabled);
        powerCard.setEnabled(enabled);
        setSectionEnabled(powerCard, enabled);
    }

    private void setSectionEnabled(View target, boolean enabled) {
    }

    /**
     * The values are stored before the base class shows the dialog because onOverlayShown reads
     * all of them. Returns this so the caller can keep a reference.
     */
    public RestDialog showDialog(BaseDialog2.DialogListener dialogListener, androidx.fragment.app.FragmentManager parentFragmentManager, RestDialog.RestListener restListener, int characterId, int rulesEdition) {
        this.characterId = characterId;
        this.ruleEdition = rulesEdition;
        this.restListener = restListener;
        this.listener = dialogListener;

        super.showDialog(
                this,
                R.style.MioDialogRiposo,
                R.layout.popup_rest,
                parentFragmentManager,
                getClass().getSimpleName(),
                false);
        return this;
    }

    /**
     * The order matters: the views are bound before the button is set up, the pager inflates the
     * pages before the cards are bound, and the full page is set up before the short page changes
     * its defaults. Without a short page the second tab is removed and the first is given the
     * full-rest title.
     */
    @Override
    public void onOverlayShown(BaseDialog2 dialogHandler, Bundle inState) {
        bindViews(dialogHandler.getView());
        initPreferences();

        if (inState != null) restoreState(inState);

        boolean shortRestPage = false;
        int desiredPage = 0;
        if (ruleEdition == 1) {
            if (preferences.getString("lastfiftheditionrestmode", "fifth_longrest").equals("fifth_shortrest")) {
                desiredPage = 1;
            }
            shortRestPage = true;
        }
        tabLayout.selectTab(tabLayout.getTabAt(desiredPage));
        setupPager(shortRestPage, desiredPage);
        bindCardViews();
        setupFullRestViews();
        if (shortRestPage) {
            setupShortRestViews();
        } else {
            tabLayout.removeTabAt(1);
            tabLayout.getTabAt(0).setText(getString(R.string.rest_full_title));
        }
        // Saved again here so that the preference matches the page that actually opened, including
        // page 0 when the pager fired no page change.
        saveRestMode(desiredPage == 1);

        if (listener != null) {
            listener.onOverlayShown(dialogHandler, inState);
        }
    }

    @Override
    public void onResult(int requestCode, Bundle resultData, BaseDialog2 dialog, Activity ownerActivity) {
        if (listener != null) listener.onResult(requestCode, resultData, dialog, ownerActivity);
    }

    @Override
    public void onOverlayAttached(Activity ownerActivity, BaseDialog2 dialog) {
        if (listener != null) listener.onOverlayAttached(ownerActivity, dialog);
    }

    @Override
    public BaseDialog2 getOverlay() {
        return listener != null ? listener.getOverlay() : null;
    }

    /**
     * An open info panel is closed first and uses up the back press. Otherwise the outer listener
     * decides, and without one the press is not handled.
     */
    @Override
    public boolean onBackPressed() {
        if (hideInfoAnimated()) return true;
        return listener != null && listener.onBackPressed();
    }

    @Override
    public void onOverlayRestored(BaseDialog2 dialog, Bundle state) {
        if (listener != null) listener.onOverlayRestored(dialog, state);
    }

    /**
     * Never returns null: without a listener, or when the listener has no state, an empty bundle
     * is returned.
     */
    @Override
    public Bundle getOverlayState() {
        Bundle state = listener != null ? listener.getOverlayState() : null;
        if (state == null) state = new Bundle();
        return state;
    }

    @Override
    public void onOverlayDismissed() {
        if (listener != null) listener.onOverlayDismissed();
    }
}
