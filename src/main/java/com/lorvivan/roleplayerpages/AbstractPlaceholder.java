/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.lorvivan.roleplayerpages;

public abstract class AbstractPlaceholder {
}
