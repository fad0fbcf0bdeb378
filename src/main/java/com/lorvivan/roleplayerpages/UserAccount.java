/*
 * Represents an app user by id, with creation and last-login times, and syncs the user with the
 * server. One constructor writes the user. The other looks the user up by id and, when nothing
 * comes back and creation is allowed, creates it through the first. Both report through the
 * listener with the account put into the extras. Accounts compare and match by user id.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Allows to store information about a unique app user.
 */
/*package*/ class UserAccount implements Serializable, Comparable {
	private long createdAt;
	private long lastLogin;
	private String userId;

	public UserAccount(final PartyEngine controller, final String userId, final long created, final long lastLogin, final DataResultListener listener)
	{
		this.userId = userId;
		this.createdAt = created;
		this.lastLogin = lastLogin;
		// With a null controller the account is built locally with no request, so the listener is
		// never called.
		if (controller != null) {
			updateOnServer(controller, controller.getDeviceId(), listener);
		}
	}

	public void updateOnServer(final PartyEngine controller, final String deviceId, final DataResultListener listener) {
		controller.postRequest("https://api.roleplay.example/the20/api/v2/rep_utente.php",
				new String[]{"userid", "dataCreazione_ut", "deviceid"},
				new String[]{userId, "" + createdAt, deviceId}, new DataResultListener() {
			@Override
			public void onResult(int reason, boolean success, String message, JSONArray responses, Bundle extras) {
				// A success that comes back without a response array is reported as a failure.
				boolean hasData = success && responses != null;
				listener.onResult(reason, hasData, message, responses, PartyEngine.putUser(extras, UserAccount.this));
			}
		});
	}

	public String getUserId()
	{
		return userId;
	}

	public void parseUser(final JSONArray lista, final boolean lastLogUpdating)
	{

		// Only the first record is read. Missing times fall back to 0, and lastLogin changes only
		// when lastLogUpdating is true.
		JSONObject record = Utils.getJsonObjectAt(lista, 0);
		this.userId = Utils.getStringOrNull(record,"userid");
		this.createdAt = Utils.optLong(record, "dataCreazione_ut", 0);
		if (lastLogUpdating) {
			this.lastLogin = Utils.optLong(record, "dataLastLogin_ut", 0);
		}
	}


	/**
	 * Logs in the user with the given id. If the server returns no user and loadFalsePositive is set,
	 * the user is created; otherwise a returned user is parsed.
	 */
	public UserAccount(final PartyEngine controller, final String uniqueId, final boolean loadFalsePositive,  final DataResultListener listener)
	{
		this.userId = uniqueId;
		// The current time is sent as the login time. If the user is created, the same time is
		// used for both the creation and last-login times.
		this.lastLogin = new Date().getTime();
		final String deviceId = controller.getDeviceId();
		controller.postRequest("https://api.roleplay.example/the20/api/v2/sel_utente.php",
				new String[]{"userid", "dataLastLogin_ut", "deviceid"},
				new String[]{uniqueId,  ""+ lastLogin, deviceId}, new DataResultListener() {
					@Override
					public void onResult(int state, boolean success, String message, final JSONArray responses2, Bundle extras) {
						success = success && responses2 != null;
						// On this path this account never reports back; the newly built account
						// notifies the listener with itself in the extras.
						if (!success && loadFalsePositive) {
							// create the user.
							new UserAccount(controller, uniqueId, lastLogin, lastLogin, listener);
						} else {
							if (success) {
								parseUser(responses2, false);
							}
							listener.onResult(state, success, message, responses2, PartyEngine.putUser(extras, UserAccount.this));
						}
					}
				});


	}

	@Override
	public int compareTo(final Object o)
	{
		if (userId != null && ((UserAccount)o).userId != null) {
			return userId.compareTo(((UserAccount)o).userId);
		} else {
			return -1;
		}
	}

	@Override
	public boolean equals(final Object o)
	{
		// Any failure, such as a null id or an argument that is not a UserAccount, gives false.
		try {
			return userId.equals(((UserAccount)o).userId);
		} catch (Exception ex) {
			return false;
		}
	}


}
