/*
 * Starts a remote JSON request as soon as it is constructed, reporting to the same callback it
 * passes to the base class.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Bundle;

class SupportersTask extends RemoteTask {

    public SupportersTask(Context c, Bundle b, JsonResultCallback callback) {
        super(c, b, callback);

        sendRequest(c, false, "https://www.app-publisher.example/data/supporters_v2.json"
                , 10004, null, null, callback);
    }
}
