package com.lorvivan.roleplayerpages;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Bonus di rigenerazione delle statistiche (vita, potere, esperienza corrente).
 */
class RegenBonus extends Bonus2
{

    // Chiavi delle statistiche rigenerabili.
    public static ArrayList getResourceKeys()     { return resourceKeys; }
    /**
     * Positions are fixed, and the labels follow the same order.
     */
    private final static ArrayList resourceKeys = new ArrayList() {{
        add(0, "life");
        add(1, "power");
        add(2, "exp_cur");
    }};

    // Etichette delle statistiche rigenerabili.
    public static ArrayList getResourceLabels(Context context) { return CharacterStat.getStatLabels(context, getResourceKeys()); } // getResourceLabels()

    RegenBonus()                                                { super(); this.setBonusType(5); } //RegenBonus()

    // Secondo valore del range associato al tipo di bonus.
    @Override
    public Integer getRangeValue()
    {

        return super.getRangeBounds()[1];

    } //getRangeValue()

    // Salva la formula e ne memorizza la chiave come valore negativo del bonus.
    @Override
    public void onSave(AppCompatActivity aActivity, int aPnEffectSurnameMode, String aPsEffectSurname)
    {
        int lnFormulaPk = this.saveFormula(aActivity, aPnEffectSurnameMode, aPsEffectSurname);
        if (lnFormulaPk != -1) {
            // The formula key is stored negated, so key 12 becomes -12 and createFormula recovers
            // it. The negative value also makes setBonusValue clear boId, so saveToDatabase
            // inserts.
            this.setBonusValue(lnFormulaPk * -1);
        }

    } // onSave()

    @Override
    public boolean hasActivations()
    {
        // Always active, so computeLevelBonus never skips it.
        return true;
    } //hasActivations()

    // Sblocca l'achievement della rigenerazione prima di applicare il bonus.
    @Override
    public TrackedItem spendOn(Context context, int classId, int charges, ParamStore aPkHowBonus, String aPsClassLabel)
    {

        AchievementsEngine.unlockWithDefaultDelay(context, R.string.achievement_id_effects_regen);

        return super.spendOn(context, classId, charges, aPkHowBonus, aPsClassLabel);

    } // spendOn()

    @Override
    public boolean usesFormula()   { return false; } // usesFormula()

    @Override
    public Integer getDefaultColor()   {  return R.color.miocol_desaturato_rosso; }


} // RegenBonus
