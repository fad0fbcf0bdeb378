/*
 * Holds a character's shared party data (local and server ids, name, icon, initiative, group,
 * owner, last-modified time) and keeps it in step between the local database and the server
 * through PartyEngine.postRequest. The primary constructor fetches the server copy. If the copy is
 * missing and keepPartyInfo is set, it creates one from the local row instead. syncIfNewer then
 * pushes the local name and icon when the timestamps differ. initialize sets the fields and then
 * either pushes them through pushToServer or, with no engine, keeps the given server id.
 * pushToServer takes the server id from the reply and passes the character on in the result
 * bundle.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//Dati di un personaggio condivisi con il server: nome, icona, iniziativa e gruppo.
class PlayerCharacter implements Serializable {

	//Id del personaggio nel db locale
	private int playerPk = -1;
	//Nome personaggio
	private String name;
	//Icona
	private byte[] icon;
	/**
	 * pushToServer sends owner.getUserId(), so an owner must be set before any push; parseJson
	 * rebuilds it from the row's userid and timestamps.
	 */
	private UserAccount owner = null;
	//Informazioni server
	private int serverId = -1;
	//Elementi server
	private int groupId = -1;
	private long lastModified;
	//Ordinamento per iniziativa
	private double initiative = 0;

	//Getters e Setters
	public byte[] getIcon() {
		return icon;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getServerId() {
		return serverId;
	}

	public double getInitiative() {
		return initiative;
	}

	public String getInitiativeText() {
		return AppUtils.formatDecimal(getInitiative(), 2);
	}

	public String getName() {
		return name;
	}

	public int getPlayerPk() {
		return playerPk;
	}

	static void setServerId(PlayerCharacter character, int serverId) {
		character.serverId = serverId;
	}

	/**
	 * Lets a party record the group a character has just joined, which its later updates send.
	 */
	static void setGroupId(PlayerCharacter character, int groupId) {
		character.groupId = groupId;
	}

	public void parseJson(JSONArray array, int index) {
		JSONObject obj;
		obj = AppUtils.getJsonObjectAt(array, index);
		// Missing keys fall back to the same defaults the fields start with: -1 for the ids, 0 for
		// the time and 0 for the initiative.
		serverId = AppUtils.optInt(obj, "_id_pg", -1);
		playerPk = AppUtils.optInt(obj, "p_pk", -1);
		name = AppUtils.getStringOrNull(obj, "nome");
		lastModified = AppUtils.optLong(obj, "lastModified", 0);
		groupId = AppUtils.optInt(obj, "id_gruppo", -1);
		initiative = AppUtils.optDouble(obj, "iniziativa", 0);
		String s = AppUtils.getStringOrNull(obj, "icona");
		// An icon that fails to decode leaves the character with no icon instead of stopping the
		// parse.
		try {
			icon = AppUtils.base64Decode(s, true);
		} catch (Exception e) {
			icon = null;
		}

		owner = new UserAccount(null,
				AppUtils.getStringOrNull(obj, "userid"),
				AppUtils.optLong(obj, "dataCreazione_ut", 0),
				AppUtils.optLong(obj, "dataLastLogin_ut", 0),
				null);
	}

	//Richiede che venga cambiata iniziativa
	public void updateInitiative(PartyEngine controller, double initiative, DataResultListener p) {
		// The new value is stored locally before the request, so it stays changed even if the push
		// fails.
		this.initiative = initiative;
		pushToServer(controller, p);
	}

	//Richiede che vengano modificati elementi
	public void updateDetails(PartyEngine controller, String name, double initiative, byte[] iconBytes, DataResultListener p) {
		this.name = name;
		this.initiative = initiative;
		icon = iconBytes;
		pushToServer(controller, p);
	}

	public int compareInitiative(Object obj, int mode) {
		// Mode 1 orders by name only; any other mode orders by highest initiative first, then by
		// name. For example, this at 12.5 against another at 8 gives diff -4.5, returns -1, and
		// sorts this first.
		if (mode != 1) {
			PlayerCharacter other = (PlayerCharacter) obj;
			double diff = other.initiative - initiative;
			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			} else if (name == null || other.name == null) {
				return -1;
			} else {
				return name.compareTo(other.name);
			}
		} else if (name == null || ((PlayerCharacter) obj).name == null) {
			return -1;
		}
		return name.compareTo(((PlayerCharacter) obj).name);
	}

	public static Comparator initiativeComparator(final int mode) {
		// Sorts Map.Entry objects whose values are PlayerCharacter, comparing the values with
		// compareInitiative in the given mode.
		return new Comparator() {
			@Override
			public int compare(Object obj, Object obj2) {
				return compareEntries((Map.Entry) obj, (Map.Entry) obj2);
			}

			public int compareEntries(Map.Entry entry1, Map.Entry entry2) {
				return ((PlayerCharacter) entry1.getValue())
						.compareInitiative(entry2.getValue(), mode);
			}
		};
	}

	//Confronto per id server
	@Override
	public boolean equals(Object obj) {
		try {
			// Equality depends only on serverId, so two characters not yet on the server (both -1)
			// are equal. A null or non-PlayerCharacter argument throws inside the try and gives
			// false.
			return ((PlayerCharacter) obj).serverId == serverId;
		} catch (Exception e) {

		}
		return false;
	}

	//Gestisce parte generale callback scrittura
	private void initialize(PartyEngine secondary, int serverId, UserAccount owner, int playerPk, int groupId, String name, byte[] icon, double initiative, long time, DataResultListener p) {
		//Imposta proprietari
		this.owner = owner;
		//Imposta modifiche
		this.playerPk = playerPk;
		this.name = name;
		this.icon = icon;
		lastModified = time;
		this.groupId = groupId;
		this.initiative = initiative;
		//Se esiste scrittura secondaria, viene utilizzata
		if (secondary != null) {
			pushToServer(secondary, p);
		} else {
			this.serverId = serverId;
		}
	}

	private void pushToServer(PartyEngine secondary, final DataResultListener p) {
		//Converte byte a base64
		String ico = "";
		if (icon != null) {
			ico = AppUtils.base64Encode(icon, true);
		}
		secondary.postRequest("https://www.rpg-server.example/the20/api/v2/rep_personaggio.php",
				new String[]{"_id_pg",
						"userid_pg",
						"p_pk",
						"nome",
						"iniziativa",
						"icona",
						"id_gruppo",
						"lastModified"},
				new String[]{serverId + "",
						owner.getUserId(),
						playerPk + "",
						AppUtils.escapeQuotes(name),
						initiative + "",
						ico,
						getGroupId() + "",
						lastModified + ""},
				new DataResultListener() {
					//Configura riferimenti server in caso di nuovo oggetto
					@Override
					public void onResult(int requestId, boolean solution, String message, JSONArray jsonArray, Bundle bundle) {
						boolean success = solution && jsonArray != null;
						// On success, the first row's _id_pg becomes the server id, or -1 if the
						// key is missing. On failure, the server id is left unchanged.
						if (success) {
							//Nuovo oggetto, configura parti server
							serverId = AppUtils.optInt(AppUtils.getJsonObjectAt(jsonArray, 0), "_id_pg", -1);
						}
						if (p != null) {
							// The caller's listener, if any, gets the combined success flag and a
							// bundle with this character added through PartyEngine.putCharacter.
							p.onResult(requestId, success, message, jsonArray, PartyEngine.putCharacter(bundle, PlayerCharacter.this));
						}
					}
				});
	}

	//Costruttore
	public PlayerCharacter(int serverId, UserAccount owner, int pk, int groupId, String name, byte[] iconBytes, double initiative, long time, DataResultListener p) {
		initialize(null, serverId, owner, pk, groupId, name, iconBytes, initiative, time, p);
	}

	//Carica il personaggio dal db locale.
	public static PlayerCharacter loadById(Context mContext, int id, UserAccount owner) {
		Cursor c;
		long lastModifiedDb;
		String nameDb;
		PlayerCharacter newPg = null;
		byte[] bytes;
		c = CharacterDatabase.getInstance(mContext).queryCharacters("" + id, null, null, null, null, null, false, true, false);
		if (c.moveToFirst()) {
			lastModifiedDb = c.getLong(c.getColumnIndex("lastModified"));
			nameDb = c.getString(c.getColumnIndex("nome"));
			bytes = CharacterDatabase.getInstance(mContext).
					queryBlob(CharacterDatabase.buildImmagineQuery(id, "pg_icon", false));
			// The loaded copy has no server id or group and zero initiative; only the name, icon
			// and lastModified come from the database.
			newPg = new PlayerCharacter(-1, owner, id, -1, nameDb, bytes, 0, lastModifiedDb, null);
		}
		c.close();
		return newPg;
	}

	//Crea sul server il personaggio a partire dalla copia locale
	public PlayerCharacter(PartyEngine controller, UserAccount owner, int playerPk, DataResultListener p) {
		PlayerCharacter local = loadById(controller.getContext(), playerPk, owner);
		// The local row must exist, because local is dereferenced directly. Its name, icon and
		// time are pushed with no server id or group and initiative 0, which creates the server
		// record.
		initialize(controller, -1, owner, playerPk, -1, local.name, local.getIcon(), 0, local.lastModified, p);
	}

	//Costruttore primario
	public PlayerCharacter(PartyEngine controller, UserAccount owner,
						   int playerPk, boolean keepPartyInfo, final DataResultListener p) {
		// Only owner and playerPk are set here; the other fields are filled when the response
		// arrives.
		this.owner = owner;
		this.playerPk = playerPk;
		//Lancia richiesta
		controller.postRequest("https://www.rpg-server.example/the20/api/v2/sel_personaggio.php",
				new String[]{"userid_pg", "p_pk"},
				new String[]{owner.getUserId(), playerPk + ""},
				new DataResultListener() {
					@Override
					public void onResult(int requestId, boolean result, String message, JSONArray jsonArray, Bundle bundle) {
						boolean solution = result;
						if (solution && jsonArray != null) {
							solution = true;
						} else {
							solution = false;
						}
						// A failed or empty lookup with keepPartyInfo builds a separate character
						// from the local row and hands p to it, so p receives that new object
						// rather than this one.
						if (!solution && keepPartyInfo) {
							//Ricrea nuovo se non esiste
							new PlayerCharacter(controller, owner, playerPk, p);
						} else {
							//Riempie
							if (solution) {
								parseJson(jsonArray, 0);
								//Tenta di ottenere statistiche aggiornate se esistono
								if (syncIfNewer(controller, owner, keepPartyInfo, p)) {
									return;
								}
								p.onResult(requestId, true, message, jsonArray, PartyEngine.putCharacter(bundle, PlayerCharacter.this));
							} else {
								p.onResult(requestId, false, message, jsonArray, bundle);
							}
						}
					}
				});
	}

	//Costruttore secondario
	public PlayerCharacter(PartyEngine secondary, UserAccount owner, String name, double iniziativa, byte[] icon, int gruppo, DataResultListener p) {
		initialize(secondary, -1, owner, -1, gruppo, name, icon, iniziativa, new Date().getTime(), p);
	}

	//Confronta modifiche db e server, aggiorna se è più recente la controparte
	public boolean syncIfNewer(PartyEngine controller,
							   UserAccount owner, boolean keepPartyInfo, DataResultListener p) {
		boolean flag = false;
		//Sincronizza solo se l'utente collegato è il proprietario
		if (controller != null && (controller.getUser() != null && controller.getUser().equals(owner))) {
			//Ottiene elemento locale
			PlayerCharacter newCharInfo = PlayerCharacter.loadById(controller.getContext(), getPlayerPk(), owner);
			if (newCharInfo != null) {
				// Compares this server copy's time with the local row's. For example, server 1000
				// and local 2000 pushes the local name and icon with time 2000, keeping the server
				// group and initiative.
				if ((lastModified < newCharInfo.lastModified)) {
					//(Locale è più recente: aggiorna il server)
					initialize(controller, -1, this.owner, playerPk, groupId, newCharInfo.getName(), newCharInfo.getIcon(), initiative, newCharInfo.lastModified, p);
					flag = true;
				} else if (keepPartyInfo && lastModified > newCharInfo.lastModified) {
					//(Server è più recente: lo si sovrascrive comunque con il locale)
					initialize(controller, -1, this.owner, playerPk, groupId, newCharInfo.getName(), newCharInfo.getIcon(), initiative, newCharInfo.lastModified, p);
					flag = true;
				}
			}
		}
		return flag;
	}
}
