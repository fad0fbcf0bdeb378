package com.lorvivan.roleplayerpages;

/**
 * Receives the id of the record a write task has just saved, on the task's background thread.
 */
interface PageListener {
    void setValue(int id);
}
