/*
 * A remote task that sends its request as soon as it is constructed. It fetches a fixed image-list
 * JSON file and hands the result to the given callback.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Bundle;

class ImageListLoader extends RemoteTask {
	public ImageListLoader(Context context, Bundle params, JsonResultCallback postDispatch) {
		super(context, params, postDispatch);
		String IMG_LIST_JSON = "list.json";
		String webListUrl = "https://www.roleplay.example/the20/img/" + IMG_LIST_JSON;
		sendRequest(context, false, webListUrl, 10003, null, null, postDispatch);
	}
}
