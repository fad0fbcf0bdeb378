/*
 * Process-wide singleton that owns one Volley RequestQueue and an ImageLoader backed by an
 * in-memory bitmap cache. Requests are added through addToQueue.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.LruCache;

public class RequestQueues {
	
	private static RequestQueues instance;
	private static Context appContext;
	private com.android.volley.RequestQueue requestQueue;
	private com.android.volley.toolbox.ImageLoader imageLoader;
	
	private RequestQueues(Context context) {
		
        // Set only on the first construction, because getInstance builds the instance once. The
        // queue uses this context's application context.
        RequestQueues.appContext = context;
        
        requestQueue = getRequestQueue();
 
        imageLoader = new com.android.volley.toolbox.ImageLoader(requestQueue,
                new com.android.volley.toolbox.ImageLoader.ImageCache() {
                    // LruCache's default sizing counts entries, so at most 20 bitmaps are kept,
                    // keyed by URL.
                    private final LruCache<String, android.graphics.Bitmap> cache = new LruCache<>(20);

                    @Override
                    public android.graphics.Bitmap getBitmap(String url) { return cache.get(url); }

                    @Override
                    public void putBitmap(String url, android.graphics.Bitmap bitmap) { cache.put(url, bitmap); }
                });
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two instances. Context arguments
	 * after the first are ignored.
	 */
	public static synchronized RequestQueues getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueues(context);
        }
        return instance;
    }
	
	public void addToQueue(com.android.volley.Request req) {
		getRequestQueue().add(req);
    }
 
    public com.android.volley.RequestQueue getRequestQueue() {
        // Created on first use; the constructor already calls this, so later calls return the same
        // queue.
        if (requestQueue == null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

}
