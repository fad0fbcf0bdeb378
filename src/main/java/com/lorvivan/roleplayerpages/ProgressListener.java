package com.lorvivan.roleplayerpages;

/**
 * The progress reporter under the name most tasks implement.
 */
interface ProgressListener extends ProgressReporter {}
