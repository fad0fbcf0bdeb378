/*
 * An empty interface with no members for types to implement.
 */
package com.lorvivan.roleplayerpages;

interface MarkerInterface {
}
