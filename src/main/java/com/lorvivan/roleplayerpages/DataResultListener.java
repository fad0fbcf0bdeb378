/*
 * Callback that receives a result code, success flag, message, JSON array and Bundle.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;

import org.json.JSONArray;

interface DataResultListener {
    void onResult(int resultCode, boolean success, String message, JSONArray data, Bundle bundle);
}
