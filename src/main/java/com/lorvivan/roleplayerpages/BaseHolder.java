/*
 * Empty abstract base class with no fields or methods of its own.
 */
package com.lorvivan.roleplayerpages;

public abstract class BaseHolder  {
}
