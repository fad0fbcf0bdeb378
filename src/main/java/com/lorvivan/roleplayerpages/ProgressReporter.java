package com.lorvivan.roleplayerpages;

interface ProgressReporter {
    /**
     * Callback for when the reporting view is ready.
     */
    void onViewReady();
}
