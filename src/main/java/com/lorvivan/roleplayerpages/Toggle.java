/*
 * Single query, isEnabled, reporting whether an implementing object is currently active.
 */
package com.lorvivan.roleplayerpages;

interface Toggle {
    boolean isEnabled();
}
