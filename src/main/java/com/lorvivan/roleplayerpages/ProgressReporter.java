package com.lorvivan.roleplayerpages;

interface ProgressReporter {
    /**
     * Called when the task's progress changed or its progress view must be shown again: the task
     * publishes its progress.
     */
    void onProgress();
}
