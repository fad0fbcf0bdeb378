/*
 * Declares an empty abstract public class that has no fields or methods.
 */
package com.lorvivan.roleplayerpages;

public abstract class AbstractBase2 {
}
