/*
 * Finishes a chat fetch once the records are parsed and the cursor reloaded. It always reports
 * success to the fetch's own listener, with the party put into the extras.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;

import org.json.JSONArray;

/*package*/ class ChatPageCallback implements DataResultListener {
	final ChatFetchCallback fetchCallback;

	@Override
	public void onResult(int state, boolean success, String message, JSONArray responses, Bundle extras) {
		fetchCallback.listener.onResult(state, true, message, responses, PartyEngine.putParty(extras, fetchCallback.group));
	}

	ChatPageCallback(ChatFetchCallback fetchCallback) {
		this.fetchCallback = fetchCallback;
	}
}
