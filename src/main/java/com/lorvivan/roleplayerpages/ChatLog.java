package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat log of a Party. It supports both the cursor or loading all items as a list.
 * Entries are received from the server or added locally and sent to the server.
 */
/*package*/ class ChatLog implements Serializable {
	/**
	 * Entries received from the server. Local entries stay in pendingEntries until a successful
	 * fetch clears them with resetPending, or until their post fails.
	 */
	private ArrayList entries;
	private ArrayList pendingEntries;
	/**
	 * This is decremented before each use, so the first local entry gets id -2 and the next gets
	 * -3.
	 */
	private int localIdCounter = -1;
	/**
	 * Newest server timestamp seen so far, sent as "data" on every fetch. It stays -1 until a
	 * record arrives.
	 */
	private long lastTimestamp = -1;

	private Cursor cursor;

	/**
	 * Creates the log and, if the group has items, fetches its chat from the server.
	 * @param doWhenComplete notified once the chat has been fetched
	 */
	public ChatLog(final PartyEngine controller, final Party group, final DataResultListener doWhenComplete) {
		super();
		this.init(controller, group, doWhenComplete);
	}

	public ChatLog(){
		init(null,null, null);
	}

	// Adds every record of the response, then reloads the cursor.
	void parseRecords(final JSONArray data, final PartyEngine controller, final PlayerCharacter character, final Party group, final DataResultListener listener) {
		// The loop stops at the first index that returns no object or throws.
		int i = 0;
		JSONObject currentRecord = Utils.getJsonObjectAt(data, i);
		while (currentRecord != null) {
			// A record without "data" yields -1, which noteTimestamp ignores once a real timestamp
			// has been seen.
			long timestamp = Utils.optLong(currentRecord , "data", -1);
			// The final false means no cursor reload for each record; a single reload runs after
			// the loop.
			addRemoteEntry(controller, character, group, Utils.optInt(currentRecord, "_id_reg", -1),
					Utils.optInt(currentRecord, "id_personaggio", -1), Utils.optInt(currentRecord, "id_gruppo_reg", -1),
					timestamp, Utils.optInt(currentRecord, "tipo", 1),
					Utils.getStringOrNull(currentRecord, "testo"), Utils.getStringOrNull(currentRecord, "valore"), Utils.getStringOrNull(currentRecord, "note"),
					Utils.getStringOrNull(currentRecord, "nome"), false, null);
			i++;
			boolean hasNext;
			try {
				currentRecord = Utils.getJsonObjectAt(data, i);
				hasNext = currentRecord != null;
			} catch (Exception ex) {
				hasNext = false;
			}
			if (!hasNext) {
				break;
			}
		}
		
		// The listener is notified with result code 10 once the cursor is reloaded.
		startLoad(controller, character, group, listener, 10);

	}

	private void noteTimestamp(final long newTimestamp) {
		updateTimestamp(newTimestamp, false);
	}

	private void updateTimestamp(final long newTimestamp, final boolean force) {
		// The timestamp only moves forward unless forced, so older or equal timestamps from
		// records out of order leave it unchanged.
		if (force || newTimestamp > this.lastTimestamp) {
			this.lastTimestamp = newTimestamp;
		}
	}

	void resetPending() {
		pendingEntries = new ArrayList();
	}

	private void init(final PartyEngine controller, final Party group, final DataResultListener doWhenComplete) {
		this.entries = new ArrayList();
		this.pendingEntries = new ArrayList();
		this.localIdCounter = -1;
		this.lastTimestamp = -1;
		// A group with zero items is not fetched, and doWhenComplete is then never called.
		if (group != null && group.itemCount() != 0) {
			fetchChatGroup(controller, group, new DataResultListener() {
				@Override
				public void onResult(int result, boolean success, String message, final JSONArray data, Bundle extra) {
					// Success is passed as true, whatever the fetch reported.
					doWhenComplete.onResult(result, true, message, data, extra);
				}
			});

		}
	}

	private void fetchChatGroup(final PartyEngine controller, final Party group, final DataResultListener doWhenComplete) {
		// On a fresh log the timestamp sent is -1.
		controller.postRequest("https://api.roleplay.example/the20/api/v2/sel_gruppo_chat.php", new String[]{"id_gruppo_reg", "data"},
				new String[]{"" + group.getId(), ""+this.lastTimestamp},
				new ChatFetchCallback(this, controller, group, doWhenComplete));
	}

	private void addEntry(final PartyEngine controller, final PlayerCharacter character, final Party group,
						  final int serverId, final int assocId, final int assocGroup, final long timestamp, final int mode, final String text,
						  final String value, final String note, final boolean isInit, final String pgName, final boolean isLocal, final boolean updatePartyScreen, final DataResultListener doWhenComplete, final int resultCode) {
		PageRecord newRecord = new PageRecord(serverId, assocId, assocGroup, mode, timestamp, text, value, note, pgName);

		// A local entry is kept as pending and posted to the server. If the post fails, the entry
		// leaves the log and the reloaded log reports the failure, so it is not shown as sent
		// until the next fetch drops it.
		if (isLocal) {
			pendingEntries.add(newRecord);
			controller.startRequest(true, "https://api.roleplay.example/the20/api/v2/ins_registro.php",
					new String[]{"id_personaggio","data", "tipo", "testo", "valore", "note",
							"id_gruppo_reg", "isInitiative"},
					new String[]{""+assocId, ""+timestamp, ""+mode, text, value, note, ""+assocGroup,
							""+ isInit}, new DataResultListener() {
						@Override
						public void onResult(int result, boolean success, final String message, JSONArray lista, Bundle extra) {
							if (!success) {
								pendingEntries.remove(newRecord);
								startLoad(controller, character, group, new DataResultListener() {
									@Override
									public void onResult(int reloaded, boolean done, String none, JSONArray rows, Bundle extras) {
										doWhenComplete.onResult(reloaded, false, message, rows, extras);
									}
								}, resultCode);
							}
						}
					});
		} else {
			entries.add(newRecord);
		}
		// The cursor is reloaded only when asked. Otherwise doWhenComplete is not called.
		if (updatePartyScreen) {
			startLoad(controller, character, group, doWhenComplete, resultCode);
		}

	}

	private void storeCursor(final Cursor c) {
		this.cursor = c;
	}

	public void startLoad(final PartyEngine controller, PlayerCharacter pgState, Party group, final DataResultListener doWhenComplete, final int resultCode) {
		new CursorLoadTask(controller.getActivity().asyncFragment, pgState, group, this, new ExportListener() {

			@Override
			public void onTaskComplete(AsyncTask task, Bundle extras, Activity activity) {
				// The cursor is stored before the listener runs, so getCursor already returns the
				// new one inside the callback.
				storeCursor(((CursorLoadTask) task).getCursor());
				doWhenComplete.onResult(resultCode, true, null, null, null);

			}

		});
	}

	public ArrayList getAllEntries() {
		// Returns a new list with server entries first, then pending ones. Changing it does not
		// change the log.
		ArrayList list = new ArrayList(size());
		if (entries != null) {
			list.addAll(entries);
		}
		if (pendingEntries != null) {
			list.addAll(pendingEntries);
		}
		return list;
	}

	public int size() {
		int length = 0;
		if (entries != null) {
			length += entries.size();
		}
		if (pendingEntries != null) {
			length += pendingEntries.size();
		}
		return length;
	}

	public Cursor getCursor() {
		return cursor;
	}

	public void addLocalEntry(final PartyEngine controller, final PlayerCharacter character, final Party group,
							  final int assocId, final int assocGroup, final int mode, final String text,
							  final String value, final String note, final boolean isInit, final boolean updatePartyScreen, final DataResultListener doWhenComplete) {
		localIdCounter--;
		Date now = new Date();
		addEntry(controller, character, group, localIdCounter, assocId, assocGroup, now.getTime(), mode, text, value, note, isInit, character.getName(), true, updatePartyScreen, doWhenComplete, 10);

	}

	/**
	 * Adds an entry received from the server and keeps track of the newest timestamp.
	 * The last boolean tells whether the cursor is reloaded afterwards.
	 */
	public void addRemoteEntry(final PartyEngine controller, PlayerCharacter character, Party group,
							   final int serverId, final int assocId, final int assocGroup, final long timestamp, final int mode, final String text,
							   final String value, final String note, final String pgName, final boolean isInit, final DataResultListener doWhenComplete) {
		noteTimestamp(timestamp);
		// Remote entries are stored with isInit and isLocal false. The caller's flag is used as
		// updatePartyScreen.
		addEntry(controller, character, group, serverId, assocId, assocGroup, timestamp, mode, text, value, note, false, pgName, false, isInit, doWhenComplete, 10);

	}

	public void refreshChat(final PartyEngine controller, final Party group, final DataResultListener doWhenComplete) {
		// Does the same fetch as the constructor and reports success as true.
		fetchChatGroup(controller, group, new DataResultListener() {
			@Override
			public void onResult(int result, boolean success, String message, JSONArray lista, Bundle extra) {
				doWhenComplete.onResult(result, true, message, lista, extra);
			}
		});
	}
}
