/*
 * Callback that receives a single integer after a value changes.
 */
package com.lorvivan.roleplayerpages;

interface ValueCallback2 {
    void onChanged(int newValue);
}
