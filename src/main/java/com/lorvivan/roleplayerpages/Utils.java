package com.lorvivan.roleplayerpages;

/**
 * The name most of the app calls the utility functions by; they all live in AppUtils.
 */
public abstract class Utils extends AppUtils {
}
