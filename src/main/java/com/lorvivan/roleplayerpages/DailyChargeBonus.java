/*
 * A bonus of type 3 that is driven by charges. Its bonus value sets the charge count, and the
 * remaining charges decide whether it is available, locked, automatic and which warning it shows.
 * Values -1 and 0 fall back to the base warnings and never lock.
 */
package com.lorvivan.roleplayerpages;

class DailyChargeBonus extends Bonus2 {
    DailyChargeBonus() {
        setBonusType(3);
    }

    @Override
    public boolean isModeThree() {
        // In activation mode 1 an unequipped bonus is never available; otherwise it needs
        // activations, a value and spendable charges.
        if (getActivationMode() == 1 && !isEquipped())
            return false;
        if (!hasActivations())
            return false;
        if (getBonusValue() == null)
            return false;
        return canSpendCharges();
    }

    @Override
    public boolean isLocked() {
        if (getBonusValue() == null)
            return false;
        else if (getBonusValue() == -1 || getBonusValue() == 0)
            return false;
        else
            return getRemainingCharges() != getBonusValue();
    }

    @Override
    public String getStackLabel() {
        int value = getValueOr(-1);
        // For value 3 with a pg id and 2 charges left the label is "2/3"; without a pg id it is
        // "3"; a value of 0 or less, or a missing one, gives null.
        return value > 0 ? (hasBonusPgId() ? ("" + getRemainingCharges() + "/") : "") + value : null;
    }

    @Override
    public Integer getWarningResource(boolean showDaily) {
        if (getBonusValue() == null)
            return null;

        switch (getBonusValue()) {
            case -1:
                return super.getWarningResource(false);
            case 0:
                return super.getWarningResource(true);
            default:
                // A positive charge count uses the daily warning while charges remain, and
                // switches to the no-charges warning once they run out.
                return canSpendCharges() ? super.getWarningResource(true) : R.string.bonus_warning_nocharges;
        }
    }

    @Override
    public Integer getDefaultColor() {
        return R.color.miocol_desaturato_verde;
    }

    @Override
    public Integer getExtraWarning() {
        return isDaily() ? R.string.bonus_riassunto_each_day : null;
    }

    @Override
    public int getDefaultLimit() {
        return getRemainingCharges();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isAutomatic() {
        // With a pg id, the bonus turns automatic only when it has a positive value and no charges
        // can be spent.
        return hasBonusPgId() ? (getValueOr(-1) > 0 && !canSpendCharges()) : super.isAutomatic();
    }

    @Override
    public boolean canStack() {
        return true;
    }
}
