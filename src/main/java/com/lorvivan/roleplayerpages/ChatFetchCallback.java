/*
 * Handles the reply to a chat fetch. Any success clears the party's obsolete-chat flag. A success
 * with data resets the pending entries and parses the records into the log. Anything else goes
 * straight to the listener, marked failed, with the party put into the extras.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;

import org.json.JSONArray;

/*package*/ class ChatFetchCallback implements DataResultListener {
	final ChatLog chatLog;
	final PartyEngine controller;
	final Party group;
	final DataResultListener listener;

	@Override
	public void onResult(int reason, boolean success, String message, final JSONArray lista, Bundle extras) {
		if (success) {
			controller.setPartyChatObsolete(false);
		}
		if (success && lista != null) {
			chatLog.resetPending();

			chatLog.parseRecords(lista, controller, controller.getCharacterState(), group, new ChatPageCallback(this));
		} else {
			listener.onResult(reason, false, message, lista, PartyEngine.putParty(extras, group));
		}
	}

	ChatFetchCallback(ChatLog chatLog, PartyEngine controller, Party group, DataResultListener listener) {
		this.chatLog = chatLog;
		this.controller = controller;
		this.group = group;
		this.listener = listener;
	}

}
