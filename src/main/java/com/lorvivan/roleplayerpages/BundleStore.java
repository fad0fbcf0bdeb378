/*
 * Holds one process-wide Bundle of Bundles keyed by string id, behind a lazily built singleton.
 * getInstance creates it on the first call from the application context and returns the same
 * instance on every later call, whatever context is passed. put, get, contains and remove all
 * share that one Bundle.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Bundle;

public class BundleStore {
	private static BundleStore instance;
    private Bundle bundles;
    private Context context;

    public void remove(String id){
        bundles.remove(id);
    }

    public boolean contains(String id){
        return bundles.getBundle(id) != null;
    }
	
	public Bundle get(String id){
		return bundles.getBundle(id);
	}
	
	public void put(String id, Bundle b){
		bundles.putBundle(id, b);
	}
	
	// Singleton Pattern.
	private  BundleStore(Context context){
		this.context=context;
		bundles = new Bundle();
	}
	
	public static synchronized BundleStore getInstance(Context context){
		if(instance == null){
			instance = new BundleStore(context.getApplicationContext());
		}
        return instance;
    }
}
