package com.lorvivan.roleplayerpages;

/**
 * An activity that shows the changelog dialog and closes it when the dialog asks.
 */
interface ChangelogHost {
    void closeChangelog();
}
