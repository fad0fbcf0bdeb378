/*
 * Callback that receives two integer indexes when a change happens.
 */
package com.lorvivan.roleplayerpages;

interface IntPairListener {
    void onChange(int index1, int index2);
}
