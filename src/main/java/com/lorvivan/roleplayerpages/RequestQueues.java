package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.LruCache;

/**
 * Process-wide singleton created on first use.
 */
public class RequestQueues {
	
	private static RequestQueues instance;
	private static Context appContext;
	private x0.n_2 requestQueue;
	private y0.i_2 imageLoader;
	
	private RequestQueues(Context context) {
		
        // Only the context from the first getInstance call is kept; later contexts are ignored.
        RequestQueues.appContext = context;
        
        requestQueue = getRequestQueue();
 
        imageLoader = new y0.i_2(requestQueue,
                new y0.i_2.a_2() {
                    // The image cache holds at most 20 entries.
                    private final LruCache cache = new LruCache<>(20);
                });
	}
	
	public static synchronized RequestQueues getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueues(context);
        }
        return instance;
    }
	
	public void addToQueue(x0.m_2 req) {
		getRequestQueue().a(req);
    }
 
    public x0.n_2 getRequestQueue() {
        if (requestQueue == null) {
            // Created lazily from the application context.
            requestQueue = y0.m_2.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }

}
