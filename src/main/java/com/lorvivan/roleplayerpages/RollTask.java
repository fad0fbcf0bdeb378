/*
 * Background task that sends progress pulses at a quickening rate until it is cancelled. The
 * constructor starts it only when the fragment has no task attached. Each background tick
 * publishes progress, which on the UI thread calls the listener with result false. Cancellation or
 * completion resets the fragment and calls the listener with result true.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

public class RollTask extends AsyncTask implements ProgressReporter {
    private int delay;
    private ExportListener callback;
    private AsyncTaskFragment fragment;
    private int initialDelay = 300;
    private int minDelay = 60;
    private int step = 40;

    private Bundle buildResult(boolean finished, String message) {
        Bundle result = new Bundle();
        result.putBoolean("result", finished);
        result.putString("resultMsg", message);
        return result;
    }

    @Override
    public void onProgress() {
        publishProgress(new Void[0]);
    }

    /**
     * The loop never ends by itself and returns null only once cancelled. Delays run 300, 260,
     * 220, 180, 140, 100 and 60, then stay at 60 because 60 minus 40 would fall below the floor.
     * An interrupted sleep is ignored, and the loop rechecks cancellation.
     */
    protected Bundle runLoop(String... params) {
        if (isCancelled()) {
            return null;
        }
        // Ticks faster each round until the delay reaches minDelay
        while (!isCancelled()) {
            try {
                Thread.sleep((long) delay);
            } catch (InterruptedException e) {
            }
            onProgress();
            if (delay - step < minDelay) {
                delay = minDelay;
            } else {
                delay -= step;
            }
        }
        return null;
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    protected void notifyCancelled(Bundle result) {
        fragment.reset();
        callback.onTaskComplete(this, buildResult(true, null), getActivity());
    }

    protected void notifyFinished(Bundle result) {
        fragment.reset();
        callback.onTaskComplete(this, buildResult(true, null), getActivity());
    }

    protected void notifyProgress(Void... values) {
        // Progress is dropped once the fragment has no task or this task is cancelled.
        if (fragment.task != null && !isCancelled()) {
            callback.onTaskComplete(this, buildResult(false, null), getActivity());
        }
    }

    public RollTask(AsyncTaskFragment fragment, ExportListener listener) {
        // A second task for the same fragment is not started, and its fields stay unset.
        if (fragment.task == null) {
            callback = listener;
            this.fragment = fragment;
            fragment.attachTask(this, this);
            delay = initialDelay;
            execute(new String[0]);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runLoop((String[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
        notifyCancelled((Bundle) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyFinished((Bundle) result);
    }

    @Override
    protected void onPreExecute() {
        // Marks the fragment busy and sends a first progress event before the first sleep.
        if (!isCancelled()) {
            fragment.idle = false;
            onProgress();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        notifyProgress((Void[]) values);
    }
}
