/*
 * Models one bonus or malus row and, once bonusPgId is set, its link to a character, holding both
 * the database keys and the activation, charge and display state in one mutable object.
 * initFromRecord fills the bonus part and builds the linked DiceFormula from the bonus value,
 * while setCharacterData fills the character part. toBundle and restoreFromBundle carry the same
 * fields across saved instance state. Structural setters go through markChanged, which clears
 * boId, so the next saveToDatabase inserts a new row instead of updating the old one. activate,
 * spendOn, recharge and deactivate change counters and charges, may roll the formula through
 * resolveFormula, and then hand the object to CharacterDatabase. Many small methods return fixed
 * defaults so that subclasses can override them.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Bonus/malus (bo) ed eventuale legame con il personaggio (bo_pg).
 */
class Bonus2 implements Cloneable, Serializable {

    /**
     * Position of this bonus in its owning collection, or -1 for none; saveFormula shows it
     * one-based, so index 2 is labelled "#3".
     */
    private int collectionIndex = -1;
    /**
     * Database key of the bonus row, -1 when no row exists yet. markChanged puts it back to -1,
     * which makes saveToDatabase insert rather than update.
     */
    private int boId = -1;
    /**
     * Owner keys, -1 when unset. The saveXxx helpers at the end skip saving when given -1, and
     * isPendingSave reads ogId.
     */
    private int ogId = -1;
    private int taId = -1;
    private int formulaPk = -1;
    private int sourcePk = -1;
    private int standaloneId = -1;
    private int bonusType = -1;
    private String bonusKey = null;
    private String note = null;
    /**
     * Null means the bonus has no value: saveToDatabase then writes nothing and requiresFormula is
     * false. A negative value is turned positive before it is used as a formula key in
     * createFormula.
     */
    private Integer bonusValue = null;
    /**
     * Nullable. isAutomatic and isEligibleForActivation test for null before comparing the mode.
     */
    private Integer activationMode = null;
    private int circle = 0;
    private int classLevel = -1;
    private int settingDiff = 0;
    /**
     * Level bounds for modes 6 and 7; -1 marks an open bound, which formatRange prints specially.
     */
    private int activationModeMin = -1;
    private int activationModeMax = -1;
    private boolean daily = false;
    private boolean defaultVisibility = true;
    /**
     * Stored dice selection. saveFormula restores it into a DiceSelector, buildDisplayParts reads
     * its text, and markChanged with plUpdateDatabase true resets its id.
     */
    private PageData statusDiceSelector = null;
    /**
     * Key of the character link, -1 when the bonus is not bound to a character; hasBonusPgId and
     * isPendingSave test it.
     */
    private int bonusPgId = -1;
    private int pgId = -1;
    private int inventoryId = -1;
    private int taPgId = -1;
    private int materialId = -1;
    private int levelId = -1;
    private int remainingCharges = 0;
    /**
     * 0 means inactive. Above 1 it multiplies the precomputed value and produces the "xN" stack
     * label.
     */
    private int activationCount = 0;
    private String name = null;
    private String description = null;
    private String noteContent = null;
    private boolean visible = true;
    private boolean equipped = false;
    private boolean featCondition = false;
    /**
     * Modes 1 and 2 enable pre-resolution: the linked formula is rolled once and the result is
     * kept in preResolvedFormula.
     */
    private int resolutionMode = -1;

    // FORMULA COLLEGATA
    private DiceFormula linkedFormula = null;

    // FORMULA PRE-RISOLTA (modalità di risoluzione 1 e 2)
    private DiceFormula preResolvedFormula = null;

    // VALORE GIÀ CALCOLATO
    private int precomputedValue = 0;

    /**
     * Copia superficiale del bonus.
     */
    @Override
    protected Bonus2 clone() {
        // super.clone copies fields one by one, so the copy shares linkedFormula,
        // preResolvedFormula and statusDiceSelector with this object. On any exception the error
        // is logged and null is returned.
        Bonus2 bClone = null;
        try {
            bClone = (Bonus2) super.clone();
        } catch (Exception e) {
            Utils.logDebug("Bonus.clone() genera errore: " + e.getMessage());
        }
        return bClone;
    } // clone()

    /**
     * True for a mode 3 bonus that is formula-based and already has at least one activation.
     */
    public boolean isAutoStacking() { return this.getActivationMode() == 3 && this.usesFormula() && this.hasActivations(); } // isAutoStacking()

    /** Salva questo bonus nel database se ha un valore (dopo onSave). */
    private int saveToDatabase(AppCompatActivity aAppCompatActivity, int aPnEffectSurnameMode, String aPsEffectSurname)
    {
        // The hook runs first because a subclass may set bonusValue there, for example to a
        // formula key, before the null check below.
        this.onSave(aAppCompatActivity, aPnEffectSurnameMode, aPsEffectSurname);

        // With still no value the save is skipped and -1 signals that no row was written.
        if (bonusValue == null) {return -1;}

        // An existing row is updated in place. Otherwise a new row is inserted and its key kept in
        // boId, so a second call updates that row instead of inserting again.
        if (this.hasBoId()) { CharacterDatabase.getInstance(aAppCompatActivity).updateBonusMalus(boId, bonusType, bonusValue, circle, classLevel, daily, settingDiff, note, isDefaultVisibility(), getResolutionMode(), getActivationModeMin(), getActivationModeMax()); }
        else { boId = CharacterDatabase.getInstance(aAppCompatActivity).insertBonusMalus(ogId, taId, formulaPk, sourcePk, bonusType, bonusKey, bonusValue, circle, daily, activationMode, classLevel, settingDiff, note, isDefaultVisibility(), getResolutionMode(), getActivationModeMin(), getActivationModeMax(), false); }

        return boId;

    } // saveToDatabase()

    public static Integer getGreyColor() {
        return R.color.miocol_chiaro_grigio;
    }

    public boolean hasBoId() {
        return boId != -1;
    }

    public int getBoId() {
        return boId;
    }

    public int getSettingDiff() {
        return settingDiff;
    }

    public Integer getBonusValue() { return bonusValue; } // getBonusValue()

    /**
     * Looks up the range for bonusType through findRangeByValue; the result is null when no entry
     * matches.
     */
    public Integer[] getRangeBounds() {
        return findRangeByValue(getBonusType());
    }

    public Integer getRangeValue() {
        return getRangeBounds()[0];
    }

    /**
     * Falls back when there is no range or its first element is null; for example, a missing range
     * with fallback 5 returns 5.
     */
    public Integer getRangeValueOr(Integer aNnFallback) {
        Integer[] laRange = this.getRangeBounds();
        Integer lnRange = laRange != null ? laRange[0] : null;
        return lnRange != null ? lnRange : aNnFallback;
    }

    /** Restituisce il valore del bonus oppure un valore di scorta se è vuoto. */
    public int getValueOr(int aNnValoreDefault) { return getBonusValue() == null ? aNnValoreDefault : getBonusValue(); } // getValueOr()

    public int getActivationModeMax() {
        return activationModeMax;
    }

    public int getActivationModeMin() {
        return activationModeMin;
    }

    public int getClassLevel() {
        return classLevel;
    }

    public int getCollectionIndex() {
        return collectionIndex;
    }

    public String getDescription() {
        return description;
    }

    public int getInventoryId() {
        return inventoryId;
    }


    public boolean isDaily() {
        return daily;
    }

    public int getLevelId() {
        return levelId;
    }

    public int getMaterialId() {
        return materialId;
    }

    public String getName() {
        return name;
    }

    public int getOgId() {
        return ogId;
    }

    public int getPgId() {
        return pgId;
    }

    public int getStandaloneId() {
        return standaloneId;
    }

    public int getTaId() {
        return taId;
    }

    public int getTaPgId() {
        return taPgId;
    }

    public boolean hasCollectionIndex() {
        return collectionIndex != -1;
    }

    public boolean isEquipped() {
        return equipped;
    }

    public boolean isVisible() { return visible; } // isVisible()

    public int getBonusPgId() {
        return bonusPgId;
    }

    public String getBonusKey() {
        return bonusKey;
    }

    public int getBonusType() {
        return bonusType;
    }

    public Integer getActivationMode() {
        return activationMode;
    }

    public int getCircle() {
        return circle;
    }

    public int getActivationCount() {
        return activationCount;
    }

    public int getRemainingCharges() {
        return remainingCharges;
    }

    public boolean isDefaultVisibility() {
        return defaultVisibility;
    }

    public PageData getStatusDiceSelector() {
        return statusDiceSelector;
    }

    public void setStatusDiceSelector(PageData statusDiceSelector) {
        this.statusDiceSelector = statusDiceSelector;
    }

    public boolean hasActivations() {
        return activationCount > 0;
    }

    public boolean usesFormula() {
        return true;
    }

    public boolean usesCharges() {
        return false;
    }

    public boolean canSpendCharges() {
        return this.usesCharges() && this.getRemainingCharges() > 0;
    }

    public boolean isReadOnly() {
        return false;
    }

    /** Charge-based subclasses lock a bonus whose charges are partly spent. */
    public boolean isLocked() {
        return false;
    }

    /** Extra warning string resource shown under the bonus, or null. */
    public Integer getExtraWarning() {
        return null;
    }

    /** Default number of uses offered by the multiple-use dialog. */
    public int getDefaultLimit() {
        return 1;
    }

    /** Modes 2 and 3 are switched on by hand; every other mode applies by itself. */
    public boolean isAutomatic() {
        return this.getActivationMode() != null && this.getActivationMode() != 2 && this.getActivationMode() != 3;
    }

    /** True when several charges can be spent at once. */
    public boolean canStack() {
        return false;
    }

    public boolean isConditional() {
        return false;
    }

    public boolean isTemporary() {
        return false;
    }

    public Integer getBadgeIcon() {
        return null;
    }

    public int getSortOrder() {
        return 10;
    }

    /** Descrive la destinazione del bonus per le modalità legate al livello (6 = personaggio, 7 = classe). */
    public static String describeActivationBonus(Context context, int aNnActivationMode, int aNnActivationModeMin, int aNnActivationModeMax)
    {
        // For mode 6 with min 3 and max 5 the result is the character-level label followed by "
        // 3-5". Any mode other than 6 or 7 gives an empty string.
        if (aNnActivationMode == 6) {return context.getString(R.string.bonus_when_lvl_pg) + " " + formatRange(context, aNnActivationModeMin, aNnActivationModeMax);}

        if (aNnActivationMode == 7) {return context.getString(R.string.bonus_when_lvl_class) + " " + formatRange(context, aNnActivationModeMin, aNnActivationModeMax);}

        return "";

    } // describeActivationBonus()

    /**
     * Formattazione compatta di un range (minimo-massimo).
     */
    public static String formatRange(Context minIt, int pRangeMin, int pRangeMax)
    {
        // Minimo non definito: simbolo di tetto seguito dal massimo
        if (pRangeMin == -1) {return minIt.getString(R.string.symbol_cap) + pRangeMax;}
        // Massimo non definito o uguale al minimo: solo il minimo
        if (pRangeMax == -1 || pRangeMax == pRangeMin) {return "" + pRangeMin;}
        // Entrambi definiti
        return pRangeMin + "-" + pRangeMax;

    } // formatRange()
    /**
     * Trova il range associato al tipo di bonus.
     */
    public static Integer[] findRangeByValue(Integer pEffectType)
    {
        // A null type yields null without scanning.
        if (pEffectType == null) {return null;}
        // Linear scan over the type-id map: the first key whose id equals the type is used to
        // fetch the range array from iconResByType.
        for (Map.Entry Entry : BonusEngineList.effectTypeIds.entrySet())
        {
            if (((Integer) Entry.getValue()).equals(pEffectType))
            {
                return (Integer[]) BonusEngineList.iconResByType.get((String) Entry.getKey());
            }
        }
        return null;
    } // findRangeByValue()

    /** Calcola e memorizza il valore della formula risolta, moltiplicato per le attivazioni. */
    public void computeLevelBonus(Context context, ParamStore aPkHowBonus, CharacterSheet outerListener, String aPsWhatElement, ArrayList aLsDieBoosts) {

        // Formula-less or inactive bonuses leave precomputedValue unchanged.
        if (!this.usesFormula() || !this.hasActivations()) { return; }

        // recompute is true, so in resolution modes 1 and 2 the linked formula is rolled and
        // pre-saved if no pre-resolved one exists yet.
        DiceFormula lFormula = this.resolveFormula(true, false, context, aPkHowBonus);

        // Without any formula the cached value is forced to 0.
        if (lFormula == null) {
            this.setPrecomputedValue(0);
            return;
        }

        int lnParsedRnLastRisultato;
        // Depending on pickBySize the formula is either rolled in full, with die boosts and a
        // comma-joined label of the element and bonusPgId, or its text is read as a plain integer
        // with 0 as the fallback.
        if (lFormula.pickBySize(false, true)) {
            lnParsedRnLastRisultato = lFormula.setSink(outerListener).rollTotal(context, false, aLsDieBoosts, Utils.joinWithComma(aPsWhatElement, "" + this.getBonusPgId()), this.getPgId(), aPkHowBonus);
        } else {
            lnParsedRnLastRisultato = Utils.parseIntOr(0, lFormula.toFormulaString());
        }

        // The result is scaled by the activation count. For example, a roll of 4 with 3
        // activations stores 12, and a single activation stores 4.
        this.setPrecomputedValue(this.getActivationCount() > 1 ? lnParsedRnLastRisultato * this.getActivationCount() : lnParsedRnLastRisultato);

    } // computeLevelBonus()

    /** Aggiunge attivazioni (modalità 3) e consuma le cariche residue. */
    public void spendCharges(int aRnDieFaces)
    {
        // Mode 3 stacks: spending 2 on a bonus with 1 activation leaves 3 activations.
        if (this.getActivationMode() == 3) {setActivationCount(getActivationCount() + aRnDieFaces);}

        // In this class usesCharges is false, so charges change only in subclasses that enable
        // them.
        if (this.canSpendCharges())
        {
            // Charges never go below zero: 2 remaining minus 3 spent leaves 0.
            this.setRemainingCharges(getRemainingCharges() - aRnDieFaces);

            if (this.getRemainingCharges() < 0) {this.setRemainingCharges(0);}
        }
    } // spendCharges()

    public boolean hasBonusPgId() {
        return bonusPgId != -1;
    }

    public boolean isAvailable() {
        return isEligibleForActivation(true);
    }

    /** Vero per le modalità 2 e 3, se non già attivo (salvo modalità 3 o controllo disattivato). */
    public boolean isEligibleForActivation(boolean aPlAutoTrue)
    {
        // Mode 3 is always eligible. Mode 2 is eligible only while inactive, unless aPlAutoTrue is
        // false, which skips that check. Any other mode, including null, is not eligible.
        return this.getActivationMode() != null && (this.getActivationMode() == 2 || this.getActivationMode() == 3) && (!this.hasActivations() || this.getActivationMode() == 3 || !aPlAutoTrue);
    } // isEligibleForActivation()

    public void resetRemainingCharges() {
        // Refills the charges to the full bonus value.
        setRemainingCharges(getBonusValue());
    }

    public boolean isPassiveMode() {
        return this.getActivationMode() == 2;
    }

    public boolean isModeThree() {
        return this.getActivationMode() == 3;
    } // isModeThree()

    /** Alterna lo stato di attivazione; disattivando scarta la formula pre-risolta se necessario. */
    public void consumeActivation() {
        // Acts as a toggle: an active bonus drops to 0 activations, and an inactive one goes to
        // exactly 1.
        if (this.hasActivations()) {
            this.setActivationCount(0);

            // The pre-resolved roll is dropped only for source-bound bonuses (isPendingSave), so
            // the next activation rolls again. It is cleared in memory only, with no database
            // write.
            if (this.isPendingSave()) {this.savePreResolved(null, false, null);}

            return;
        }

        this.setActivationCount(1);
    }

    /** Consuma le cariche e applica il bonus al personaggio. */
    public TrackedItem spendOn(Context context, int aNnIdList, int aNnClassLevelDiff, ParamStore aPkHowBonus, String aPsWhatElement) {

        // 1. Aggiorna attivazioni e cariche residue del bonus
        this.spendCharges(aNnClassLevelDiff);

        // 2. Controlla la sorgente
        if (this.usesFormula()) {
            // In resolution modes 1 and 2 this rolls and pre-saves the formula before the record
            // is built, unless a pre-resolved formula already exists.
            if (this.isResolutionActive()) {
                this.resolveFormula(true, false, context, aPkHowBonus);
            }

            // Formula-based bonuses are turned into a character bonus from this record, using
            // aNnClassLevelDiff.
            return CharacterDatabase.getInstance(context).createBonusFromRecord(this, this.getBonusPgId(), aNnClassLevelDiff);

        } else {
            // Formula-less bonuses resolve with resetFirst true, so the dice state is reset before
            // the formula is passed to createClassBonus.
            final DiceFormula lFormula = this.resolveFormula(true, true, context, aPkHowBonus);

            return CharacterDatabase.getInstance(context).createClassBonus(context, this.getBoId(), aNnIdList, aNnClassLevelDiff, aPkHowBonus, aPsWhatElement, lFormula);
        }
    } // spendOn()

    /** Ripristina le cariche residue e aggiorna il bonus nel database. */
    public TrackedItem recharge(Context context) {
        this.resetRemainingCharges();
        return CharacterDatabase.getInstance(context).applyBonusById(this.getBonusPgId());
    }

    /** Alterna l'attivazione, risolve la formula se serve e salva il bonus. */
    public TrackedItem activate(Context context, ParamStore aPkHowBonus, boolean aPlAutoTrue) {

        // Toggles first, so the roll below happens only when this call switched the bonus on.
        this.consumeActivation();

        if (this.hasActivations() && this.isResolutionActive()) {
            this.resolveFormula(true, false, context, aPkHowBonus);
        }

        // The result is built after the toggle and the possible roll, so it reflects the new
        // state.
        return CharacterDatabase.getInstance(context).buildBonusResult(this, aPlAutoTrue);
    }

    /** Disattiva il bonus e ne azzera le attivazioni nel database. */
    public TrackedItem deactivate(Context context) {
        // Resets in memory first, which also drops a source-bound pre-resolved roll.
        this.resetActivationCount();
        // Writes an activation count of 0 for this character link and then commits the pending
        // database changes.
        CharacterDatabase.getInstance(context).updateBonusCharacter("" + bonusPgId, null, null, null, 0, null, pgId, null);
        CharacterDatabase.getInstance(context).commitPendingChanges();
        // The feedback text is a cross mark followed by the second part of the default display
        // parts.
        return new TrackedItem(context.getString(R.string.symbol_emoji_cross_mark) + " " + this.buildDisplayParts(context)[1]);
    }

    /**
     * Vero se il bonus ha un valore e il suo tipo usa una formula.
     */
    public boolean requiresFormula()
    {
        // Both the value and the type matter: a value of 0 still qualifies, provided the type
        // belongs to one of the two formula type lists.
        return getBonusValue() != null && (Utils.containsInt(BonusEngineIcons.BONUS_TYPES_A, getBonusType()) || Utils.containsInt(BonusEngineIcons.BONUS_TYPES_B, getBonusType()));
    } // requiresFormula()

    public Integer getDefaultColor()   {  return R.color.miocol_chiarissimo_nero; }

    /**
     * Carica la formula dal DB usando il valore assoluto del bonus.
     */
    public DiceFormula createFormula(Context minIt)
    {
        if (!this.requiresFormula()) {return null;}

        // requiresFormula has already excluded a null value, so the -1 fallback never applies
        // here. A value of -12 becomes key 12, which matches subclasses that store a formula key
        // as a negative value.
        int lnBonusValueAssoluto = this.getValueOr(-1);
        if (lnBonusValueAssoluto < 0) { lnBonusValueAssoluto *= -1; }

        DiceFormula rpFormula = new DiceFormula(CharacterDatabase.getInstance(minIt).buildSpellLabel(lnBonusValueAssoluto));
        return rpFormula;

    } // createFormula()

    public String getLevelSuffix(Context context) {
        // Solo per le modalità legate al livello (6 e 7) quando il bonus non è attivo.
        if (!this.hasActivations() && (this.getActivationMode() == 6 || this.getActivationMode() == 7))
            { return " " + formatRange(context, this.getActivationModeMin(), this.getActivationModeMax()); }
        return "";
    } // getLevelSuffix()

    public String buildNotes(boolean aPlerminoSelected, boolean pPlShowDescriptions, boolean aPlMostraTutto, String aPsSeparator) {
        // Parts are appended in a fixed order: content notes, then description, then personal
        // note. With all three flags false the result stays null.
        String lSnDescrAttiva = null;

        // 1) NOTE DEL CONTENUTO
        if (aPlMostraTutto) {
            lSnDescrAttiva = Utils.joinNonEmpty(null, this.getNoteContent(), aPsSeparator);
        }

        // 2) DESCRIZIONE
        if (pPlShowDescriptions) {
            lSnDescrAttiva = Utils.joinNonEmpty(lSnDescrAttiva, this.getDescription(), aPsSeparator);
        }

        // 3) NOTA PERSONALE
        if (aPlerminoSelected) {
            lSnDescrAttiva = Utils.joinNonEmpty(lSnDescrAttiva, this.getNote(), aPsSeparator);
        }

        return lSnDescrAttiva;
    } // buildNotes()

    // ------------------------------------------------------------------------
    //  SETTER STANDARD (Modifica + segnalazione della modifica)
    // ------------------------------------------------------------------------

    public void setActivationMode(Integer activationMode) {
        // Structural change: this clears boId so the next save inserts a fresh row.
        // plUpdateDatabase is false, so statusDiceSelector keeps its id.
        if (activationMode != this.activationMode) {
            this.markChanged(6, "" + activationMode, false);
        }
        this.activationMode = activationMode;
    }

    public void setActivationModeMax(int activationModeMax) {
        this.activationModeMax = activationModeMax;
    }

    public void setActivationModeMin(int activationModeMin) {
        this.activationModeMin = activationModeMin;
    }

    public void setCircle(int circle) {
        // Structural change; it clears boId only when the circle actually changes.
        if (circle != this.circle) {
            this.markChanged(4, "" + circle, false);
        }
        this.circle = circle;
    }


    public void setClassLevel(int classLevel) {
        this.classLevel = classLevel;
    }

    public void setCollectionIndex(int collectionIndex) {
        this.collectionIndex = collectionIndex;
    }

    public void setDaily(boolean daily) {
        // Structural change; it clears boId only when the daily flag actually changes.
        if (daily != this.daily) {
            this.markChanged(5, "" + daily, false);
        }
        this.daily = daily;
    }

    /**
     * Segnala la modifica solo se uno dei due valori non è positivo.
     */
    public Bonus2 setBonusValue(Integer bonusValue) {
        // Null-aware inequality: null to null counts as no change, and null to 5 counts as a
        // change.
        if (bonusValue == null ? this.bonusValue != null : !bonusValue.equals(this.bonusValue)) {
            // Going from 5 to 7 keeps boId, because both values are positive. Going from 5 to -3,
            // or from null to 5, calls markChanged and clears it.
            if (!(bonusValue != null && this.bonusValue != null && bonusValue > 0 && this.bonusValue > 0)) {
                this.markChanged(3, "" + bonusValue, false);
            }
        }
        this.bonusValue = bonusValue;
        return this;
    }

    public void setBonusType(int bonusType) {
        // Structural change; it clears boId only when the type actually changes.
        if (bonusType != this.bonusType) {
            this.markChanged(1, "" + bonusType, false);
        }
        this.bonusType = bonusType;
    }

    public Bonus2 setBonusKey(String pBonusKey) {
        // Compares against the stored key, so passing the same key keeps boId.
        if (!pBonusKey.equals(this.bonusKey)) {
            this.markChanged(2, "" + pBonusKey, false);
        }
        this.bonusKey = pBonusKey;
        return this;
    }



    // SETTER NON STRUTTURALI


    public void setActivationCount(int numAttivazioni) {
        // Setters from here on do not call markChanged, so they leave boId intact.
        this.activationCount = numAttivazioni;
    }

    public void setDefaultVisibility(boolean defaultVisibility) {
        this.defaultVisibility = defaultVisibility;
    }

    public void setRemainingCharges(int remainingCharges) {
        this.remainingCharges = remainingCharges;
    }

    public void setResolutionMode(int resolutionMode) {
        this.resolutionMode = resolutionMode;
    }

    public void setSettingDiff(int settingDiff) {
        this.settingDiff = settingDiff;
    }

    public Bonus2 setNote(String pNote) {
        note = pNote;
        return this;
    }

    public void setPrecomputedValue(int precomputedValue) {
        this.precomputedValue = precomputedValue;
    }

    /** Imposta i dati del legame con il personaggio. */
    public Bonus2 setCharacterData(int bonusPgId, int pgId, int inventoryId, int taPgId, int materialId, int levelId, int remainingCharges, boolean visible, int activationCount, String name, String description,
            String noteContent, String preResolvedText, boolean equipped, boolean featCondition) {
        // Plain assignments, with no change tracking and no database access.
        this.bonusPgId = bonusPgId;
        this.pgId = pgId;
        this.inventoryId = inventoryId;
        this.taPgId = taPgId;
        this.materialId = materialId;
        this.levelId = levelId;
        this.remainingCharges = remainingCharges;
        this.visible = visible;
        this.activationCount = activationCount;
        this.name = name;
        this.description = description;
        this.noteContent = noteContent;
        this.equipped = equipped;
        this.featCondition = featCondition;
        // This reads resolutionMode, so it must run after initFromRecord has set it. Otherwise the
        // saved pre-resolved text is silently ignored. save is false, so nothing is written back.
        if (this.isResolutionActive() && Utils.hasNonBlankText(preResolvedText)) {
            this.savePreResolved(new DiceFormula(preResolvedText), false, null);
        }
        return this;
    }

    /** Imposta i dati del bonus letti dal database e carica la formula collegata. */
    public Bonus2 initFromRecord(Context context, int boId, int ogId, int taId, int formulaPk, int sourcePk, int standaloneId, int bonusType, String bonusKey, int bonusValue, int circle, int classLevel,
            boolean daily, int activationMode, int settingDiff, String note, boolean defaultVisibility, int resolutionMode, int activationModeMin, int activationModeMax) {
        // Direct assignments bypass markChanged, so the loaded boId survives initialisation.
        this.boId = boId;
        this.ogId = ogId;
        this.taId = taId;
        this.formulaPk = formulaPk;
        this.sourcePk = sourcePk;
        this.standaloneId = standaloneId;
        this.bonusType = bonusType;
        this.bonusKey = bonusKey;
        this.bonusValue = bonusValue;
        this.circle = circle;
        this.classLevel = classLevel;
        this.daily = daily;
        this.activationMode = activationMode;
        this.settingDiff = settingDiff;
        setDefaultVisibility(defaultVisibility);
        setResolutionMode(resolutionMode);
        setActivationModeMin(activationModeMin);
        setActivationModeMax(activationModeMax);
        this.note = note;
        // This must come after bonusValue and bonusType are assigned, because createFormula reads
        // both; it yields null when no formula is required.
        setLinkedFormula(createFormula(context));
        return this;
    }

    /** Azzera le attivazioni e scarta la formula pre-risolta se necessario. */
    public void resetActivationCount()
    {
        // Shares its clearing rule with consumeActivation: only source-bound links lose their
        // pre-resolved roll.
        this.setActivationCount(0);

        if (this.isPendingSave()) { this.savePreResolved(null, false, null); }
    } // resetActivationCount()

    /** Marca il bonus come modificato: dovrà essere reinserito nel database. */
    public void markChanged(int paramText, String pNewValore, boolean plUpdateDatabase)
    {
        // Only boId is cleared, and paramText and pNewValore are not read. The selector id is
        // reset only when plUpdateDatabase is true.
        boId = -1;

        if (plUpdateDatabase && this.getStatusDiceSelector() != null) { this.getStatusDiceSelector().resetId(); }
    } // markChanged()

    /** Esporta tutti i campi in un Bundle. */
    public Bundle toBundle()
    {
        // The keys written here must match those read in restoreFromBundle. Nullable Integers go
        // in through putSerializable so that null survives the round trip.
        Bundle aStatusSalvataggio = new Bundle();
        aStatusSalvataggio.putInt("indexNellaCollezione", collectionIndex);
        aStatusSalvataggio.putInt("boPk", boId);
        aStatusSalvataggio.putInt("ogPk", ogId);
        aStatusSalvataggio.putInt("taPk", taId);
        aStatusSalvataggio.putInt("formulaPk", formulaPk);
        aStatusSalvataggio.putInt("sourcePk", sourcePk);
        aStatusSalvataggio.putInt("idStandalone", standaloneId);
        aStatusSalvataggio.putInt("tipoBonus", bonusType);
        aStatusSalvataggio.putString("chiaveBonus", bonusKey);
        aStatusSalvataggio.putSerializable("valoreBonus", bonusValue);
        aStatusSalvataggio.putSerializable("activationMode", activationMode);
        aStatusSalvataggio.putInt("circolo", circle);
        aStatusSalvataggio.putInt("livelloClasse", classLevel);
        aStatusSalvataggio.putBoolean("giornaliera", daily);
        aStatusSalvataggio.putBoolean("defaultVisibility", isDefaultVisibility());
        aStatusSalvataggio.putInt("resolutionMode", getResolutionMode());
        aStatusSalvataggio.putInt("activ_mode_min", getActivationModeMin());
        aStatusSalvataggio.putInt("activ_mode_max", getActivationModeMax());
        aStatusSalvataggio.putSerializable("statusDiceSelectorHow", statusDiceSelector);
        aStatusSalvataggio.putInt("boPgPk", bonusPgId);
        aStatusSalvataggio.putInt("pPk", pgId);
        aStatusSalvataggio.putInt("inPk", inventoryId);
        aStatusSalvataggio.putInt("taPgPk", taPgId);
        aStatusSalvataggio.putInt("matPk", materialId);
        aStatusSalvataggio.putInt("livPk", levelId);
        aStatusSalvataggio.putInt("caricheResidue", remainingCharges);
        aStatusSalvataggio.putInt("numAttivazioni", activationCount);
        aStatusSalvataggio.putString("nome", name);
        aStatusSalvataggio.putString("descrizione", description);
        aStatusSalvataggio.putBoolean("visibile", visible);
        aStatusSalvataggio.putBoolean("equipped", equipped);
        aStatusSalvataggio.putBoolean("featCondition", featCondition);
        aStatusSalvataggio.putInt("differenzaSet", settingDiff);
        aStatusSalvataggio.putString("note", note);
        aStatusSalvataggio.putString("noteContenuto", noteContent);
        aStatusSalvataggio.putInt("valorePrecalcolato", precomputedValue);
        aStatusSalvataggio.putSerializable("formulaCollegata", linkedFormula);
        aStatusSalvataggio.putSerializable("formulaPreRisolta", preResolvedFormula);

        return aStatusSalvataggio;
    } // toBundle()

    /** Ripristina tutti i campi da un Bundle. */
    public void restoreFromBundle(Bundle aPnStato)
    {
        // Bundle.getInt returns 0 for a missing key. Only formulaPk and sourcePk fall back to -1
        // here.
        collectionIndex = aPnStato.getInt("indexNellaCollezione");
        boId = aPnStato.getInt("boPk");
        ogId = aPnStato.getInt("ogPk");
        taId = aPnStato.getInt("taPk");
        formulaPk = aPnStato.getInt("formulaPk", -1);
        sourcePk = aPnStato.getInt("sourcePk", -1);
        standaloneId = aPnStato.getInt("idStandalone");
        bonusType = aPnStato.getInt("tipoBonus");
        bonusKey = aPnStato.getString("chiaveBonus");
        bonusValue = (Integer) aPnStato.getSerializable("valoreBonus");
        activationMode = (Integer) aPnStato.getSerializable("activationMode");
        circle = aPnStato.getInt("circolo");
        classLevel = aPnStato.getInt("livelloClasse");
        daily = aPnStato.getBoolean("giornaliera");
        statusDiceSelector = (PageData) aPnStato.getSerializable("statusDiceSelectorHow");
        bonusPgId = aPnStato.getInt("boPgPk");
        pgId = aPnStato.getInt("pPk");
        inventoryId = aPnStato.getInt("inPk");
        taPgId = aPnStato.getInt("taPgPk");
        materialId = aPnStato.getInt("matPk");
        levelId = aPnStato.getInt("livPk");
        remainingCharges = aPnStato.getInt("caricheResidue");
        activationCount = aPnStato.getInt("numAttivazioni");
        name = aPnStato.getString("nome");
        description = aPnStato.getString("descrizione");
        visible = aPnStato.getBoolean("visibile");
        equipped = aPnStato.getBoolean("equipped");
        featCondition = aPnStato.getBoolean("featCondition");
        settingDiff = aPnStato.getInt("differenzaSet");
        note = aPnStato.getString("note");
        noteContent = aPnStato.getString("noteContenuto");
        precomputedValue = aPnStato.getInt("valorePrecalcolato");
        linkedFormula = (DiceFormula) aPnStato.getSerializable("formulaCollegata");
        preResolvedFormula = (DiceFormula) aPnStato.getSerializable("formulaPreRisolta");
        // Goes through the setters so that subclass overrides of these setters also apply on
        // restore.
        setDefaultVisibility(aPnStato.getBoolean("defaultVisibility"));
        setResolutionMode(aPnStato.getInt("resolutionMode"));
        setActivationModeMin(aPnStato.getInt("activ_mode_min"));
        setActivationModeMax(aPnStato.getInt("activ_mode_max"));
    } // restoreFromBundle()

    /** Risorsa dell'avviso da mostrare per la modalità di attivazione, o null. */
    public Integer getWarningResource(boolean aPlSilent)
    {
        // The mode is unboxed here, so the bonus must have a non-null activation mode.
        int lnMode = this.getActivationMode();

        // Mode 1 depends on equipment: an unequipped item always warns, while an equipped one
        // warns "already active" unless aPlSilent is true.
        if (lnMode == 1) {
            if (this.isEquipped()) {
                return aPlSilent ? null : R.string.bonus_warning_already_active;
            }
            return R.string.bonus_warning_notequipped;
        }

        if (lnMode == 5) {
            return aPlSilent ? null : R.string.bonus_warning_already_active;
        }

        // Level modes warn about requirements while inactive; once active they behave like mode 5.
        if (lnMode == 6 || lnMode == 7) {
            if (this.hasActivations()) {
                return aPlSilent ? null : R.string.bonus_warning_already_active;
            }
            return R.string.bonus_warning_level_requirements;
        }

        return null;
    } // getWarningResource()

    public String getNoteContent() {
        return noteContent;
    }

    public DiceFormula getLinkedFormula()
    {
        return linkedFormula;
    }

    public boolean hasLinkedFormula()
    {
        return linkedFormula != null;
    }

    public void setLinkedFormula(DiceFormula linkedFormula)
    {
        this.linkedFormula = linkedFormula;
    }

    public DiceFormula getPreResolvedFormula()
    {
        return preResolvedFormula;
    }

    public boolean hasPreResolvedFormula()
    {
        return preResolvedFormula != null;
    }

    /** Vero per le modalità di risoluzione 1 e 2. */
    public boolean isResolutionActive()
    {
        // Modes 1 and 2 enable the pre-resolution path in resolveFormula, setCharacterData and
        // spendOn.
        return getResolutionMode() == 1 || getResolutionMode() == 2;
    }

    public boolean isResolutionModeTwo()
    {
        return getResolutionMode() == 2;
    }

    /** Vero se il bonus del personaggio proviene da una sorgente (non da un materiale). */
    public boolean isPendingSave()
    {
        // Order matters: a material link rules the bonus out before the ogId and levelId checks
        // can count it in. A taPg link counts only when featCondition is false.
        if (!this.hasBonusPgId()) { return false; }
        if (this.getMaterialId() > -1) { return false; }
        if (this.getOgId() > -1) { return true; }
        if (this.getLevelId() > -1) { return true; }
        if (this.getTaPgId() > -1) { return !featCondition; }
        return false;
    }

    // ------------------------------------------------------------------------
    //  GETTER INFRASTRUTTURA
    // ------------------------------------------------------------------------

    public int getPrecomputedValue() {
        return precomputedValue;
    }


    public int getResolutionMode() {
        return resolutionMode;
    }

    public String getNote() {
        return note;
    }

    public String[] buildDisplayParts(Context context)
    {
        return buildDisplayParts(context, false, true);
    }

    public String[] buildDisplayParts(Context context, boolean aPlEsportaForma, boolean aPlPassivoAttivoTag)
    {
        // True when exporting the form, when the passive/active tag is off and the mode is not 2,
        // or when the tag is on and the bonus is formula-less.
        final boolean lPlTotemAttivo = aPlEsportaForma ||
                (!aPlPassivoAttivoTag && !this.isPassiveMode()) || (aPlPassivoAttivoTag && !this.usesFormula());

        String lsStatusFormula = null;
        // With no stored selection the call throws, the exception is swallowed, and a null formula
        // text is passed on.
        try {
            lsStatusFormula = this.getStatusDiceSelector().getText();
        } catch (Exception e) {}

        // A null bonus value reaches listRecords as -1, and the visibility flag is passed
        // inverted.
        return CharacterDatabase.getInstance(context).listRecords(lPlTotemAttivo, false, this.getBonusType(), this.getBonusKey(), this.getValueOr(-1),
                this.isDaily(), this.getClassLevel(), this.getActivationMode(),
                this.getActivationModeMin(), this.getActivationModeMax(), !this.isDefaultVisibility(), this.getBonusPgId(), this.getPreResolvedFormula(),
                this.getNote(), this.getSettingDiff(), lsStatusFormula);

    } // buildDisplayParts()

    /** Chiamato prima del salvataggio nel database. */
    public void onSave(AppCompatActivity aActivity, int aPnEffectSurnameMode, String aPsEffectSurname)
    {
    } // onSave()

    /** Restituisce la formula da usare: la risolve e la pre-salva nelle modalità 1 e 2, altrimenti restituisce quella pre-risolta o collegata. */
    public DiceFormula resolveFormula(boolean recompute, boolean resetFirst, Context context, ParamStore aPkHowBonus)
    {
        // Source-bound links (isPendingSave) are not public. Formula-based bonuses are handled in
        // memory either way.
        boolean plIsPubblicoPG = !this.isPendingSave();
        boolean plGestireInRAM = this.usesFormula() || plIsPubblicoPG;

        // Rolls only once: after the pre-resolved formula has been stored, later calls take the
        // branch below until it is cleared.
        if (recompute && plGestireInRAM && this.isResolutionActive() && !this.hasPreResolvedFormula() && this.hasLinkedFormula())
        {
            // A fresh ParamStore is used when none is given, so the class level can still be
            // recorded.
            if (aPkHowBonus == null) {aPkHowBonus = new ParamStore();}

            if (this.getClassLevel() != -1)
            {
                aPkHowBonus.putLevel(false, this.getClassLevel(), context);
            }

            // Calcola la formula collegata
            int rnParsedRnLastRisultato = this.getLinkedFormula().rollTotal(context, false, null, "" + this.getBonusPgId(), this.getPgId(), aPkHowBonus);

            // Trasforma il risultato in una formula numerica
            DiceFormula rpPreResolved = new DiceFormula("" + rnParsedRnLastRisultato);

            if (plGestireInRAM)
            {
                // save is true, so the rolled formula is also written to the character link in the
                // database.
                this.savePreResolved(rpPreResolved, true, context);
            }

            return rpPreResolved;
        }

        // The stored roll is reused. resetFirst resets its dice state before returning it.
        if (isResolutionActive() && this.hasPreResolvedFormula()) {
            if (resetFirst) {
                this.getPreResolvedFormula().resetAll();
            }
            return this.getPreResolvedFormula();
        }

        // Outside modes 1 and 2, or before any roll exists, the unrolled linked formula is
        // returned, optionally reset.
        if (this.hasLinkedFormula())
        {
            if (resetFirst) {
                this.getLinkedFormula().resetAll();
            }
            return this.getLinkedFormula();
        }

        return null;

    } // resolveFormula()

    public boolean hasSpecialDice()    { return this.getLinkedFormula() != null && (this.getLinkedFormula().hasSpecialDice()); } // hasSpecialDice()

    public boolean isStaticFormula(Context context)
    {
        DiceFormula lFormula = this.getLinkedFormula();
        if (lFormula == null) { return false; }
        // No linked formula means false; otherwise this checks the formula for type 4.
        return lFormula.containsType(4);
    }

    public boolean hasDiceOfType(Context context, String... types)
    {
        DiceFormula lFormula = this.getLinkedFormula();
        if (lFormula == null) { return false; }
        // Without labels this checks the linked formula for type 2; with labels, a match on any
        // one of them is enough.
        if (types == null) { return lFormula.containsType(2); }
        return lFormula.containsAnyLabel(types);
    }

    /**
     * Shown only for character-bound, formula-based bonuses; 3 activations give "x3", and 1
     * activation gives null.
     */
    public String getStackLabel() { return this.hasBonusPgId() && this.usesFormula() && this.getActivationCount() > 1 ? "x" + this.getActivationCount() : null; }

    public void savePreResolved(DiceFormula f, boolean save, Context minIt)
    {
        // Always updated in memory. The database write needs both save set to true and a non-null
        // context, and passing null as f stores no formula.
        preResolvedFormula = f;

        if(save && minIt != null)
        {
            CharacterDatabase.getInstance(minIt).updateBonusCharacter(this.getBonusPgId() + "", null, null, null
                    , null, null, this.getPgId(), f);
        }
    }

    // SALVATAGGI COMPATTI
    public int saveOgId(AppCompatActivity aHost, int aOgId, int aPnEffectSurnameMode, String aTemData)          { this.ogId = aOgId; return aOgId == -1 ? -1 : this.saveToDatabase(aHost, aPnEffectSurnameMode, aTemData); }
    /**
     * Each of these helpers assigns its key and saves only when the key is not -1; with -1 they
     * return -1 and write nothing.
     */
    public int saveTaId(AppCompatActivity aActivity, int aTaId, int aPnEffectSurnameMode, String aPsEffectSurname)             { this.taId = aTaId; return aTaId == -1 ? -1 : this.saveToDatabase(aActivity, aPnEffectSurnameMode, aPsEffectSurname); }
    public int saveSourcePk(AppCompatActivity aHost, int aPkIdFonte, int aPnEffectSurnameMode, String aTemData)    { this.sourcePk = aPkIdFonte; return aPkIdFonte == -1 ? -1 : this.saveToDatabase(aHost, aPnEffectSurnameMode, aTemData); }
    public int saveFormulaPk(AppCompatActivity aAppCompatActivity, int bonusFormulaPk, int aPnEffectSurnameMode, String aPsEffectSurname)  {  this.formulaPk = bonusFormulaPk;   return bonusFormulaPk == -1 ? -1 : this.saveToDatabase(aAppCompatActivity, aPnEffectSurnameMode, aPsEffectSurname);  }
    public int saveFormula(AppCompatActivity aAppCompatActivity, int aPnEffectSurnameMode, String aPsEffectSurname)
    {
        // The formula label is the effect surname plus the one-based index, so "Fire" at index 2
        // becomes "Fire #3".
        String lsClassMirror = aPsEffectSurname + " #" + (this.getCollectionIndex() + 1);

        PageData rpFormula = this.getStatusDiceSelector();

        // Se c'è una selezione memorizzata, la ripristina e salva la formula
        if (rpFormula != null)
        {
            // A stored selection takes priority: it is restored into a new selector and saved
            // under the label.
            DiceSelector formulaSelector = new DiceSelector(aAppCompatActivity, null, aPnEffectSurnameMode);
            formulaSelector.restoreState(rpFormula);
            return formulaSelector.onFormulaSaved(lsClassMirror);
        } else if (!this.hasBoId()) {

            // Altrimenti ricarica la formula dal valore del bonus e la salva
            try {
                // Without a selection, the formula is rebuilt from the bonus value and saved, but
                // only for bonuses that have no row yet.
                DiceSelector formulaSelector = new DiceSelector(aAppCompatActivity, null, aPnEffectSurnameMode);
                formulaSelector.loadFormula(this.getBonusValue());
                formulaSelector.clearSelection();

                return formulaSelector.onFormulaSaved(lsClassMirror);

            } catch (Exception e) {
                Utils.logDebug("Bonus.db_saveFormula_how() errore: " + e.getMessage());
                // Any failure while rebuilding is logged and reported as -1.
                return -1;
            }
        }
        // An existing row with no stored selection saves nothing and returns -1.
        return -1;

    } // saveFormula()

} // Bonus2
