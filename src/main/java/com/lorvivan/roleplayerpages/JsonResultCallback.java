/*
 * Callback delivering a JSON array with its type, code, message and extras.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;

import org.json.JSONArray;

interface JsonResultCallback {
    void onJsonResult(int resultType, int code, String message, JSONArray result, Bundle extras);
}
