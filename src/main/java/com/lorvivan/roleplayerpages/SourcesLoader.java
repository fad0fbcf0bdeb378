package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;

import net.sqlcipher.database.SQLiteDatabase;

public class SourcesLoader extends androidx.loader.content.CursorLoader {
    private String query;
    /**
     * Set on delivery and never cleared within this class; loadStarted turns true when background
     * work begins and is reset in onStartLoading.
     */
    public boolean loadFinished = false;
    public boolean loadStarted = false;

    /**
     * Milliseconds taken from the delays array: startDelay is waited only before the first load,
     * refreshDelay before every load, and retryDelay mirrors the update throttle.
     */
    private long startDelay;
    private long refreshDelay;
    private long retryDelay;
    /**
     * -1 when no temporary refreshDelay override is active; otherwise the value to restore after
     * the next delivery.
     */
    private long pendingRefreshDelay;

    /**
     * Counts the load in progress plus any content changes that arrive during it.
     */
    private int pendingLoadCount = 0;

    private ForceLoadContentObserver observer;
    private Bundle args;

    private boolean skipCallback = false;
    private boolean clearSkip = false;

    private boolean retainCursor;
    private Cursor lastCursor;

    private QueryCallback callback;
    private boolean callbackApplied;

    /**
     * Loaders registered on each notified slot URI reload.
     */
    public static void notifySlots(Context c, int... slots)
    {
        for(int i : slots)
            c.getContentResolver().notifyChange(slotUri(i), null);
    }

    /**
     * A null millis changes only the query. pendingRefreshDelay uses -1 to mean "nothing saved",
     * so only the first override before a delivery saves the original refreshDelay. The deliverResult override
     * restores it afterwards.
     */
    public static void updateLoaders(String query, Integer millis, SourcesLoader... loaders) {
        if (loaders == null)
        {
            AppUtils.logDebug("ERRORE.... aggiornaLoader su null??");
            return;
        }

        for(SourcesLoader m : loaders)
        {
            if (m != null)
            {
                if (millis != null)
                {
                    // E.g. with refreshDelay 300, calls with 0 and then 50 before a delivery leave
                    // pending at 300; the next load waits 50, and the delivery restores 300.
                    if (m.pendingRefreshDelay == -1)
                        m.pendingRefreshDelay = m.refreshDelay;
                    m.setRefreshDelay(millis);
                }

                m.setQuery(query);
                // This notification reaches the loader's own observer, which forces a reload that
                // runs the new query.
                m.getContext().getContentResolver().notifyChange(m.getUri(), null);
            }
        }
    }

    public static void updateQuery(String query, SourcesLoader... loaders)
    {
        updateLoaders(query, null, loaders);
    }

    /**
     * Joins the two ids as decimal text, e.g. (12, 3) gives 123. When the joined digits exceed int
     * range, as with (2147, 483648), or a negative orderId puts a minus sign in the middle,
     * parsing fails and orderId alone is returned.
     */
    public static int buildSlotId(int slotId, int orderId)
    {
        String sludge = "" + slotId + orderId;

        try
        {
            return Integer.parseInt(sludge);
        }
        catch(Exception e)
        {
            AppUtils.logDebug("MioCursorLoader INDEX URI OVER MAXIMUM INT: " + sludge);
            return orderId;
        }
    }

    public static void destroyLoader(LoaderManager loaderManager, int loader)
    {
        loaderManager.destroyLoader(loader);
    }

    public static Uri slotUri(int id)
    {
        return Uri.parse("content://query_slot/" + id);
    }

    /**
     * If the LoaderManager already holds a loader with this id, that loader is reused and
     * onCreateLoader is not called, so the query, callback and delays passed here apply only when
     * the loader is first created.
     */
    public static void initLoader(final LoaderManager loaderManager, final Context context,
                                  final int loader, final String sqlquery,
                                  final QueryCallback callback, final boolean retainCursor,
                                  final Bundle args, final long[] delays)
    {
        loaderManager.initLoader(loader, args, new LoaderManager.LoaderCallbacks() {
            @Override
            public androidx.loader.content.Loader onCreateLoader(int i, Bundle bundle) {
                return new SourcesLoader(context, sqlquery, callback, slotUri(loader), retainCursor, bundle, delays);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader loader, Object data)
            {
                deliverResult(loader, (Cursor) data);
            }

            public void deliverResult(androidx.loader.content.Loader loader, Cursor data)
            {
                callback.onResult((SourcesLoader) loader, data);
            }

            @Override public void onLoaderReset(androidx.loader.content.Loader loader) {}
        });
    }

    private Cursor processCursor(Cursor cursore)
    {
        //RETAIN CURSOR
        if (this.retainCursor)
            this.lastCursor = cursore;

        if (this.callback != null && !this.skipCallback)
        {
            Cursor callbackCursor;
            callbackApplied = true;
            // A non-null transform result replaces the query cursor, which is closed unless it is
            // retained; a null result keeps the query cursor.
            if ((callbackCursor = this.callback.transformCursor(cursore, this.args)) != null)
            {
                if (!this.retainCursor && cursore != null)
                    cursore.close();

                cursore = callbackCursor;
            }
        }

        if (cursore != null)
        {
            try {
                //Wake up cursore
                cursore.getCount();

                // Unregistering first keeps the observer registered only once; deep=true also
                // reports changes to URIs below the slot URI.
                SourcesLoader.unregisterObservers(this);
                SourcesLoader.registerObservers(true, this);
            } catch (RuntimeException ex) {
                // Closed here because the exception means no caller ever receives this cursor.
                cursore.close();
                throw ex;
            }
        }
        else
            AppUtils.logDebug("caricato cursore null da loadInBackground di MioCursorLoader");

        return cursore;
    }

    public static void registerObservers(boolean deep, SourcesLoader... loaders)
    {
        if (loaders == null)
        {
            AppUtils.logDebug("registerObserver su loader null??");
            return;
        }

        for(SourcesLoader loader : loaders)
            if (loader != null && loader.getObserver() != null)
                loader.getContext().getContentResolver().registerContentObserver(loader.getUri(), deep, loader.getObserver());
    }

    private void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
    }

    private void setRefreshDelay(long refreshDelay){
        this.refreshDelay = refreshDelay;
    }

    private void setQuery(String query)
    {
        this.query = query;
    }

    public static void unregisterObservers(SourcesLoader... loaders)
    {
        if (loaders == null)
        {
            AppUtils.logDebug("unregisterObserver su loader null??");
            return;
        }
        for(SourcesLoader loader : loaders)
            if (loader != null && loader.getObserver() != null)
                loader.getContext().getContentResolver().unregisterContentObserver(loader.getObserver());
    }

    /**
     * delays needs at least three entries: start delay, refresh delay and update throttle.
     */
    public SourcesLoader(Context context, String query, QueryCallback callback,
                         Uri u, boolean retainCursor, Bundle args, long[] delays)
    {
        super(context);
        this.query = query;
        this.callback = callback;

        this.setStartDelay(delays[0]);
        this.setRefreshDelay(delays[1]);
        this.setUpdateThrottle(delays[2]);
        this.pendingRefreshDelay = -1;

        this.args = args;

        this.retainCursor = retainCursor;
        // Forces a reload on change; it is only registered on the slot URI after a load completes.
        observer = new ForceLoadContentObserver();

        setUri(u);
    }

    public Bundle getArgs() {
        return args;
    }

    @Override
    protected void onReset()
    {
        super.onReset();

        SourcesLoader.unregisterObservers(this);
    }

    @Override
    protected void onStartLoading()
    {
        // 1 stands for the load about to start, so changes that arrive during it are counted
        // rather than forwarded.
        pendingLoadCount = 1;
        loadStarted = false;
        callbackApplied = false;

        super.onStartLoading();
    }

    @Override
    protected void onStopLoading()
    {
        super.onStopLoading();
    }

    @Override
    public void cancelLoadInBackground()
    {
        super.cancelLoadInBackground();

        onResetLoader();
    }

    @Override
    public Cursor loadInBackground()
    {
        synchronized (this)
        {
            if (isLoadInBackgroundCanceled()) return null;
        }

        Cursor cursore = null;

        loadStarted = true;

        // E.g. startDelay 200 and refreshDelay 100 make the first load wait 300 ms and later loads
        // 100 ms.
        long delay = startDelay + refreshDelay;

        if (delay > 0)
        {
            try {
                // An interrupt cuts the wait short, and the load still goes ahead.
                Thread.sleep(delay);
            }
            catch(InterruptedException e){ }
        }

        setStartDelay(0);

        // With a null query the cursor stays null, but the callback may still replace it in
        // processCursor.
        if (this.query != null)
        {
            SQLiteDatabase db = CharacterDatabase.getInstance(getContext()).getReadableDb();

            cursore = db.rawQuery(query, null);
        }

        cursore = processCursor(cursore);

        return cursore;
    }

    @Override
    public void onContentChanged()
    {
        // Only the change that raises the count from 0 to 1 starts a load. A change during a load
        // raises it to 2 or more, and deliverResult then replays a single change.
        pendingLoadCount++;
        if (pendingLoadCount == 1)
            super.onContentChanged();
    }

    @Override
    public void setUpdateThrottle(long retryDelay)
    {
        super.setUpdateThrottle(retryDelay);
        this.retryDelay = retryDelay;
    }

    @Override
    public void deliverResult(Cursor data)
    {
        // E.g. a count of 3 means two changes arrived during this load: the result is closed and
        // dropped, and one onContentChanged brings the count back to 1 and reloads.
        int origPendingCount = pendingLoadCount;

        pendingLoadCount = 0;

        if (origPendingCount > 1)
        {
            if (data != null && !data.isClosed())
                data.close();
            onContentChanged();
        }
        else
        {
            // Reached when loading skipped the transform; the retained raw cursor is transformed
            // now, and a null result keeps data as loaded.
            if (skipCallback && retainCursor && !callbackApplied)
            {
                if (callback != null)
                {
                    callbackApplied = true;
                    Cursor callbackCursor = callback.transformCursor(lastCursor, args);
                    if (callbackCursor != null)
                        data = callbackCursor;
                }
            }

            super.deliverResult(data);

            if (clearSkip) {
                skipCallback = false;
                clearSkip = false;
            }

            loadFinished = true;

            if (pendingRefreshDelay != -1)
                setRefreshDelay(pendingRefreshDelay);

            pendingRefreshDelay = -1;
        }
    }

    @Override
    public void onCanceled(Cursor cursor)
    {
        super.onCanceled(cursor);
    }

    public ForceLoadContentObserver getObserver() {
        return observer;
    }

    public void setArgs(Bundle bundle)
    {
        args = bundle;
    }

    /**
     * transformCursor is called on the loader thread during loading, or from deliverResult while
     * paused, and may return a replacement cursor or null; onResult gets the delivered cursor.
     */
    public interface QueryCallback {
        Cursor transformCursor(Cursor cursor, Bundle args);
        void onResult(SourcesLoader loader, Cursor data);
    }

    /**
     * Called from cancelLoadInBackground; empty here, so subclasses can override it to react to a
     * cancelled load.
     */
    public void onResetLoader(){}

    /**
     * Pausing skips the callback's transform while loading. Resuming lets the next delivery apply
     * it once to the retained cursor, then clears the skip (see deliverResult).
     */
    public static void setPaused(boolean paused, SourcesLoader... loaders)
    {
        if (loaders == null) return;

        for(SourcesLoader loader : loaders)
            if (loader != null)
            {
                if (paused) loader.skipCallback = true;
                else loader.clearSkip = true;
            }
    }
}
