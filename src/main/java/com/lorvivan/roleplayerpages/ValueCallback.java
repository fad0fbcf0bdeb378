/*
 * Callback receiving a boxed, possibly null Integer set for a DiceFormula at a list position.
 */
package com.lorvivan.roleplayerpages;

interface ValueCallback
{
    void onValueSet(int position, Integer value, DiceFormula term);
}
