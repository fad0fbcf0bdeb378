/*
 * A callback that receives a finished AsyncTask, its result bundle and the activity it reports to.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

interface ExportListener {
    public void onTaskComplete(AsyncTask task, Bundle results, Activity sourceActivity);
}
