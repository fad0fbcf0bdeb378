/*
 * Abstract base type that declares no fields, methods or behavior.
 */
package com.lorvivan.roleplayerpages;

public abstract class BaseModel {
}
