/*
 * Declares an empty public abstract base type with no members.
 */
package com.lorvivan.roleplayerpages;

public abstract class SheetBase {

}
