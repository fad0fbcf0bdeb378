/*
 * Declares an empty abstract class that adds no fields or behavior.
 */
package com.lorvivan.roleplayerpages;

public abstract class AbstractBase {
}
