/*
 * Abstract base class that declares no fields or methods of its own.
 */
package com.lorvivan.roleplayerpages;

public abstract class BaseMarker {
}
