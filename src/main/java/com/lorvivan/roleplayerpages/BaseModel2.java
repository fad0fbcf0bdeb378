/*
 * Empty abstract base class that declares no members, so subclasses gain only the type from it.
 */
package com.lorvivan.roleplayerpages;

public abstract class BaseModel2 {
}
