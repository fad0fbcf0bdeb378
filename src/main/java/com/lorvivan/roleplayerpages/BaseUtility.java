/*
 * Empty abstract class that declares no members and only supplies a shared type.
 */
package com.lorvivan.roleplayerpages;

public abstract class BaseUtility {
}
