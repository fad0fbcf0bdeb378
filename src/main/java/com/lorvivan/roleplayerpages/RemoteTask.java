/*
 * Sends form requests through the shared Volley queue and turns each outcome into a
 * JsonResultCallback call carrying the request id. sendRequest reports code 0 at once. The
 * response handler then normalizes the body and tries to parse it as a JSON array, while the error
 * handler and addRequest choose code 2 or 3 from reportError. pingServer builds on sendRequest. A
 * constructed instance starts one ping reported to the given listener, and its own onJsonResult
 * forwards to that listener.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for queued HTTP requests that report through JsonResultCallback.onJsonResult codes: 0
 * queued, 1 response, 2 error, 3 error when reportError is set.
 */
public abstract class RemoteTask implements JsonResultCallback {

    private boolean paused = false, enabled = true;

    private Context context;
    private JsonResultCallback listener;

    static Map toParamMap(String[] keys, String[] params) {
        return buildParamMap(keys, params);
    }

    static JSONArray parseResponseArray(String s, String argh) {
        return parseJsonArray(s, argh);
    }

    public static void sendRequest(final Context context, final boolean reportError, final String endpoint, final int id, final String[] keys, final String[] params, final JsonResultCallback listener) {
        listener.onJsonResult(id, 0, null, null, null);
        // Request method 1 is Volley's POST.
        RemoteTask.addRequest(context, reportError, new com.android.volley.toolbox.StringRequest(1, ServerAddress.of(endpoint), new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                handleResponse(response);
            }

            public void handleResponse(final String response) {
                String secondResponse;
                // A body reading "null" in any letter case becomes a null body, which then also
                // yields no parsed array.
                if (AppUtils.hasNonBlankText(response) && response.equalsIgnoreCase("null"))
                    secondResponse = null;
                else
                    secondResponse = response;

                // On code 1 the third argument carries the response text rather than an error. The
                // parsed array is null unless the body is a JSON array whose first element is an
                // object.
                listener.onJsonResult(id, 1, secondResponse, parseResponseArray(endpoint, secondResponse), null);
            }
        }, new com.android.volley.Response.ErrorListener(){
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                String response = error.getMessage();
                // A non-blank message gives code 3 only when reportError is set. A blank message,
                // or one reading "null", falls through to code 2 whatever reportError says.
                if (AppUtils.hasNonBlankText(response)) {
                    if (response.equalsIgnoreCase("null"))
                        response = null;
                    else if (!reportError) {
                        listener.onJsonResult(id, 2, response, null, null);
                        return;
                    } else {
                        listener.onJsonResult(id, 3, response, null, null);
                        return;
                    }
                }

                listener.onJsonResult(id, 2, response, null, null);
            }
        }) {
            @Override
            protected Map getParams() {
                return toParamMap(keys, params);
            }
        }, id, listener);
    }
    
    public static void addRequest(Context context, boolean reportError, com.android.volley.toolbox.StringRequest request, int id, JsonResultCallback listener) {
    	// Failures while getting or using the queue are not thrown. They are reported with the
    	// exception message as code 2, or as code 3 when reportError is set.
    	try {
            RequestQueues.getInstance(context).addToQueue(request);
    	} catch (Exception e) {
    		if (!reportError)
    			listener.onJsonResult(id, 2, e.getMessage(), null, null);
    		else
                listener.onJsonResult(id, 3, e.getMessage(), null, null);
    	}
    }

    private static Map buildParamMap(String[] keys, String[] params) {

        if ((keys != null) && (params != null)) {
            Map paramMap = new HashMap();
            // Pairs by index over keys, so params must be at least as long as keys. A repeated key
            // keeps its last value.
            for (int i = 0; i < keys.length; i++) {
                paramMap.put(keys[i], params[i]);
            }

            return paramMap;
        }

        return null;
    }

    private static JSONArray parseJsonArray(String type, String response) {

        if (!AppUtils.hasNonBlankText(response))
            return null;

        JSONArray allResult;
        JSONObject firstResult;

        try {
            // Example: "[]" parses, but getJSONObject(0) throws, so the result is null. "[1]"
            // fails the same way because its first element is not an object.
            allResult = new JSONArray(response.trim());
            firstResult = allResult.getJSONObject(0);
        } catch (final Exception e) {
            return null;
        }

        if (firstResult == null)
            return null;

        return allResult;
    }

    private static void pingServer(Context context, final boolean reportError, final JsonResultCallback listener) {

        RemoteTask.sendRequest(context, reportError, "https://www.roleplay.example/the20/api/v2/ping.php", 0, null, null, new JsonResultCallback() {

            @Override
            public void onJsonResult(int idRequest, int idResult, String errorMessage, JSONArray result, Bundle mBundle) {

                // The queued notification is dropped, so the listener sees only the final outcome,
                // always with id 0 and no data.
                if (idResult == 0)
                    return;

                boolean connected = false;

                if (errorMessage != null) {
                    // The connection counts only when the reported text equals "pang" exactly,
                    // whatever the result code; any other text or null does not.
                    if (errorMessage.equals("pang"))
                        connected = true;

                }

                if (connected) {
                    listener.onJsonResult(0, 1, null, null, null);
                }
                else {
                    if (reportError) {
                        listener.onJsonResult(0, 3, null, null, null);

                        return;
                    }

                    listener.onJsonResult(0, 2, null, null, null);
                }

            }

        });

    }

    public RemoteTask(Context context, Bundle bundle, JsonResultCallback listener) {
        super();

        this.context = context;
        this.listener = listener;

        // Each construction starts a ping whose result goes straight to the given listener, with
        // errors reported as code 2.
        pingServer(context, false, listener);
    }

    public JsonResultCallback getListener() {
        return listener;
    }

    @Override
    public void onJsonResult(int id, int result, String error, JSONArray response, Bundle mBundle) {

        // Calls are dropped when no listener was given.
        if (getListener() != null)
            getListener().onJsonResult(id, result, error, response, mBundle);
    }

}
