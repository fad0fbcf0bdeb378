/*
 * Builds a remote task and at once sends a request for the packages JSON with request code 10001,
 * delivering the result to the given callback.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Bundle;

class PackagesLoader extends RemoteTask {
    public PackagesLoader(Context context, Bundle args, JsonResultCallback resultListener) {
        super(context, args, resultListener);
        RemoteTask.sendRequest(context, false, "https://www.packages-host.example/the20/packages/packages.json" , 10001, null, null, resultListener);
    }
}
