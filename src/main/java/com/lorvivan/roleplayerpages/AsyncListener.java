/*
 * Declares a listener with two no-argument callbacks, one for start and one for finish.
 */
package com.lorvivan.roleplayerpages;

interface AsyncListener {
    void onStart();
    void onFinish();
}
