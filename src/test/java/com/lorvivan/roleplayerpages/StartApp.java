package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.android.volley.RequestQueue;

import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric: launches LoadApp the way Android does, lets the splash
 * and the first load finish, follows the activity it opens, and prints what the screen shows
 * (each visible view's id and text, in order). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("roleplayerpages.server") == null) System.setProperty("roleplayerpages.server", "http://127.0.0.1:8089");
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Activity activity = launch();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), activity);
    }

    /** Launches LoadApp and follows the activities it starts until the app settles. */
    static Activity launch() {
        Activity activity = Robolectric.buildActivity(LoadApp.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle();
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            settle();
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets delayed posts, animations and background tasks run until the app is idle: nothing queued
     * on the main looper and no background task or web request running, six turns in a row (an
     * endless animation keeps it busy for all 100 turns).
     */
    static void settle() {
        for (int i = 0, quiet = 0; i < 100 && quiet < 6; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return !main.isIdle() || main.getNextScheduledTaskTime().toMillis() > 0 || tasks.getActiveCount() > 0
                || !tasks.getQueue().isEmpty() || webRequestsRunning();
    }

    /** Whether the app's Volley queue (RequestQueues) holds a request that has not finished. */
    private static boolean webRequestsRunning() {
        try {
            java.lang.reflect.Field instance = RequestQueues.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Object queues = instance.get(null);
            if (queues == null) return false;
            java.lang.reflect.Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(((RequestQueues) queues).getRequestQueue());
            synchronized (requests) {
                return !requests.isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tests share one process: drops the process-wide singletons (the static "instance" of each
     * class) that would keep the previous test's database or session.
     */
    static void forgetInstances(Class<?>... owners) throws ReflectiveOperationException {
        for (Class<?> owner : owners) {
            java.lang.reflect.Field field = owner.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A finger's tap (down, then up after the given time) at the view's centre, sent to its window. */
    static void touch(View view, long pressMillis) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, pressMillis);
    }

    /** A finger's tap at a point of the view (its own coordinates), sent to its window. */
    static void touch(View view, float x, float y, long pressMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        ShadowLooper.idleMainLooper(pressMillis, TimeUnit.MILLISECONDS);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + pressMillis, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        settle();
    }

    static void print(View view, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "-" : activity.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), activity);
        }
    }
}
