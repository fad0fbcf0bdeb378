/*
 * Keeps one group's members, keyed by each character's server id, together with its ChatLog, and
 * keeps them in step with the server through PartyEngine.postRequest. The public constructors look
 * the group up either by a character's player key and user id or by an invite token. A successful
 * answer goes through loadFromJson, which fills the members and creates the ChatLog; the ChatLog
 * then reports completion to the caller's listener. If the lookup finds nothing and generation is
 * asked for, the private constructor requests a new group and joins the character to it. Results
 * reach DataResultListener callbacks, many of them with the party attached to the extra Bundle by
 * PartyEngine.putParty.
 */
package com.lorvivan.roleplayerpages;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Party implements Serializable, Comparable {

    /**
     * Server id of the group; -1 until a server answer supplies "_id_gr", and compareTo treats -1
     * as unset.
     */
    private int groupId;
    /**
     * Timestamps in milliseconds, as produced by Date.getTime(), and sent to the server as decimal
     * strings.
     */
    private long creationDate, lastLoginDate;
    /**
     * Members keyed by the decimal string of getServerId(), so a second character with the same
     * server id replaces the first; null until the first putItem.
     */
    private HashMap<String, PlayerCharacter> sessionItems;
    /**
     * Built by loadFromJson, or empty by the private constructor; getCursor, sendUpdate and
     * syncSession all go through it.
     */
    private ChatLog sessionCursor;
    // Invite token read from the last refresh of the members; null when the group has none.
    private String inviteToken;

    /**
     * The static helpers let the anonymous listeners below reach this party's state and its
     * private members.
     */
    private static void setGroupId(Party party, int i) {
        party.groupId = i;
    }

    private static void addItem(Party party, PlayerCharacter character) {
        party.putItem(character);
    }

    private static int getGroupId(Party party) {
        return party.groupId;
    }

    private static void removeItem(Party party, int playerId) {
        party.removeItemById(playerId);
    }

    /**
     * Creates the map lazily, so itemCount and getItem must treat a null map as an empty group.
     */
    private void putItem(PlayerCharacter character) {
        if (sessionItems == null) {
            sessionItems = new HashMap<>();
        }
        sessionItems.put("" + character.getServerId(), character);
    }

    private void removeItemById(int playerId) {
        if (sessionItems != null) {
            sessionItems.remove("" + playerId);
        }
    }

    /**
     * On success the character takes this party's groupId and joins the map; the caller's listener
     * always gets type 9, whatever the server result.
     */
    public void joinGroup(final PartyEngine controller, final PlayerCharacter character, String inviteToken, final DataResultListener listener) {
        final Party session = this;
        DataResultListener localListener = new DataResultListener() {
            @Override
            public void onResult(int type, boolean result, String failureMessage, JSONArray resultData, Bundle extra) {
                if (result) {
                    PlayerCharacter.setGroupId(character, groupId);
                    addItem(session, character);
                }
                if (listener != null) {
                    listener.onResult(9, result, failureMessage, resultData, PartyEngine.putParty(extra, session));
                }
            }
        };
        // A non-blank token takes priority and is sent instead of groupId, so a party whose
        // groupId is still -1 can join by invitation.
        if (AppUtils.hasNonBlankText(inviteToken)) {
            controller.postRequest("https://www.rpg-server.example/api/v2/join_gruppo.php", new String[]{"_id_pg", "tokenInvito"}, new String[]{"" + character.getServerId(), inviteToken}, localListener);
        } else {
            controller.postRequest("https://www.rpg-server.example/api/v2/join_gruppo.php", new String[]{"_id_pg", "_id_gr"}, new String[]{"" + character.getServerId(), "" + groupId}, localListener);
        }
    }

    /**
     * Sends the current id, which is -1 when called from the private constructor, together with
     * both timestamps; on success groupId is replaced by the first result row's "_id_gr", or -1 if
     * the row lacks it.
     */
    private void requestGroup(final PartyEngine controller, final DataResultListener listener) {
        controller.postRequest("https://www.rpg-server.example/api/v2/rep_gruppo.php", new String[]{"_id_gr", "dataCreazione_gr", "dataLastLogin_gr"}, new String[]{"" + groupId, "" + creationDate, "" + lastLoginDate}, new DataResultListener() {
            @Override
            public void onResult(int type, boolean result, String failureMessage, JSONArray resultData, Bundle extra) {
                if (result) {
                    setGroupId(Party.this, AppUtils.optInt(AppUtils.getJsonObjectAt(resultData, 0), "_id_gr", -1));
                }
                if (listener != null) {
                    listener.onResult(type, result, failureMessage, resultData, extra);
                }
            }
        });
    }

    public int itemCount() {
        if (sessionItems == null) {
            return 0;
        }
        return sessionItems.size();
    }

    /**
     * Draws a random 5-character code and checks whether a group already answers to it. A
     * non-empty answer makes the method call itself with a fresh code, and this repeats until a
     * lookup comes back empty. Only then is the code stored for this group.
     */
    public void generateInviteToken(final PartyEngine controller, final DataResultListener listener) {
        final String s1 = AppUtils.generateRandomCode(5);
        controller.postRequest("https://www.rpg-server.example/api/v2/sel_gruppo.php", new String[]{"tokenInvito"}, new String[]{s1}, new DataResultListener() {
            @Override
            public void onResult(int type, boolean result, String failureMessage, JSONArray resultData, Bundle extra) {
                if (result && resultData != null) {
                    generateInviteToken(controller, listener);
                } else {
                    // Reached when the token lookup failed or returned no rows; the code is bound
                    // to this group's id.
                    controller.postRequest("https://www.rpg-server.example/api/v2/sel_generate_token_gruppo.php", new String[]{"_id_gr", "tokenInvito"}, new String[]{"" + getGroupId(Party.this), s1}, new DataResultListener() {
                        @Override
                        public void onResult(int type, boolean result, String failureMessage, JSONArray resultData, Bundle extra) {
                            result = result && resultData != null;
                            // The listener receives the token in the failureMessage slot with type
                            // 6; on failure that slot carries the server's failure message
                            // instead.
                            String returnedCode = result ? AppUtils.getStringOrNull(AppUtils.getJsonObjectAt(resultData, 0), "tokenInvito") : failureMessage;
                            if (listener != null) {
                                listener.onResult(6, result, returnedCode, resultData, extra);
                            }
                        }
                    });
                }
            }
        });
    }

    public byte[] getItemIcon(int characterId) {
        PlayerCharacter character = getItem(characterId);
        if (character == null) return null;
        return character.getIcon();
    }

    /**
     * Depends on sessionCursor, which is only set by loadFromJson or the private constructor.
     */
    public Cursor getCursor() {
        return sessionCursor.getCursor();
    }

    /**
     * Builds one row per member, sorted by initiativeComparator(fromWhere). The last buildRow flag
     * turns the row controls off when chiamato_da_popup is true, or when elim_options_if_solo is
     * true and fewer than 2 members exist. For example, 1 member with chiamato_da_popup false and
     * elim_options_if_solo true gives condizione_controlla true, so the flag passed is false.
     */
    public Cursor buildCursor(PlayerCharacter protagonist, int fromWhere, boolean chiamato_da_popup, boolean elim_options_if_solo) {
        //chiamato_da_popup = no azioni di controllo
        //chiamato_da_popup = false --> sì azioni di controllo
        //elim_options_if_solo --> true = toglie azioni di controllo se solo 1 membro del gruppo!
        MatrixCursor realCursor = new MatrixCursor(PartyAdapter.getColumns());
        // An empty or null member map yields a cursor with the adapter's columns and no rows.
        if (itemCount() == 0) return realCursor;
        boolean condizione_controlla = (chiamato_da_popup || (elim_options_if_solo && itemCount() < 2));
        Set set = sessionItems.entrySet();
        List l = new ArrayList(set);
        Collections.sort(l, PlayerCharacter.initiativeComparator(fromWhere));
        for (int i = 0; i < l.size(); i++) {
            Map.Entry me = (Map.Entry) l.get(i);
            PlayerCharacter character = (PlayerCharacter) me.getValue();
            // Marks the row of the protagonist, as decided by PlayerCharacter.equals.
            boolean isCurrentMember = (protagonist != null && protagonist.equals(character));
            // A player key of -1 is how a member without a player key is marked offline.
            boolean offline = character.getPlayerPk() == -1;
            realCursor.addRow(PartyAdapter.buildRow(character.getServerId(), character.getName(), character.getInitiative(), character.getIcon(), isCurrentMember, offline, !condizione_controlla));
        }
        return realCursor;
    }

    public PlayerCharacter getItem(int playerId) {
        if (sessionItems == null) return null;
        return sessionItems.get("" + playerId);
    }

    public int getId() {
        return groupId;
    }

    /**
     * Reads the group fields from row 0 and then turns every row, starting again at row 0, into a
     * member. lastLoginDate is only overwritten when refresh_gruppo is true; the constructors pass
     * false and keep the time they sent.
     */
    public void loadFromJson(JSONArray jsonData, boolean refresh_gruppo, final PartyEngine controller, final DataResultListener listener) {
        JSONObject group = AppUtils.getJsonObjectAt(jsonData, 0);
        int i = 0;
        final Party session = this;
        groupId = AppUtils.optInt(group, "_id_gr", -1);
        creationDate = AppUtils.optLong(group, "dataCreazione_gr", 0);
        if (refresh_gruppo) {
            lastLoginDate = AppUtils.optLong(group, "dataLastLogin_gr", 0);
        }
        // Each row carries both the group fields and one member's fields, so the loop reuses the
        // row already read for the group as the first member.
        do {
            UserAccount character_transient_account = new UserAccount(null, AppUtils.getStringOrNull(group, "userid"), AppUtils.optLong(group, "dataCreazione_ut", 0L), AppUtils.optLong(group, "dataLastLogin_ut", 0), null);
            byte[] icon = null;
            try {
                // A missing or undecodable "icona" is swallowed and leaves the icon null.
                icon = AppUtils.base64Decode(AppUtils.getStringOrNull(group, "icona"), true);
            } catch (Exception ignored) {
            }
            PlayerCharacter character = new PlayerCharacter(AppUtils.optInt(group, "_id_pg", -1), character_transient_account, AppUtils.optInt(group, "p_pk", -1), groupId, AppUtils.getStringOrNull(group, "nome"), icon, AppUtils.optDouble(group, "iniziativa", 0), AppUtils.optLong(group, "lastModified", 0), null);
            putItem(character);
            // Syncs each member against the account built from the same row; no listener is given,
            // so the outcome does not affect this load.
            character.syncIfNewer(controller, character_transient_account, false, null);
            i += 1;
            // The loop ends when the next row is null or fetching it throws, which covers running
            // past the end of the array.
            try {
                group = AppUtils.getJsonObjectAt(jsonData, i);
            } catch (Exception e) {
                break;
            }
        } while (group != null);
        // The caller's listener is invoked without a null check and hears only what this ChatLog
        // reports, with the party added to extra.
        sessionCursor = new ChatLog(controller, session, new DataResultListener() {
            @Override
            public void onResult(int type, boolean result, String failureMessage, JSONArray resultData, Bundle extra) {
                listener.onResult(type, result, failureMessage, resultData, PartyEngine.putParty(extra, session));
            }
        });
    }

    public void sendUpdate(PartyEngine controller, int assocId, int mode, String text, String value, String note, boolean isInit, DataResultListener listener) {
        // The entry is tagged with the engine's current character and this group's id.
        sessionCursor.addLocalEntry(controller, controller.getCharacterState(), this, assocId, getId(), mode, text, value, note, isInit, true, listener);
    }

    public void syncSession(PartyEngine controller, DataResultListener listener) {
        if (sessionCursor == null) {
            // Type 10 failure with no data when no ChatLog exists yet; listener must be non-null
            // here.
            listener.onResult(10, false, null, null, null);
            return;
        }
        sessionCursor.refreshChat(controller, this, listener);
    }

    /**
     * The local map is only changed after the server confirms, so a failed request leaves the
     * member in place.
     */
    public void removeMember(PartyEngine controller, final int playerId, final DataResultListener listener) {
        controller.postRequest("https://www.rpg-server.example/api/v2/gruppo_remove_pg.php", new String[]{"_id_pg"}, new String[]{"" + playerId}, new DataResultListener() {
            @Override
            public void onResult(int type, boolean result, String failureMessage, JSONArray resultData, Bundle extra) {
                if (result) {
                    removeItem(Party.this, playerId);
                }
                if (listener != null) {
                    listener.onResult(type, result, failureMessage, resultData, PartyEngine.putParty(extra, Party.this));
                }
            }
        });
    }

    /**
     * Reloads the members from the server, as the lookup of the public constructor does for the
     * engine's character, and stamps lastLoginDate. Members no longer in the group are dropped.
     * The listener must be non-null; it gets the failure, or the ChatLog's completion.
     */
    public void refreshMembers(final PartyEngine controller, final DataResultListener listener) {
        PlayerCharacter character = controller.getCharacterState();
        UserAccount account = controller.getUser();
        if (character == null || account == null) {
            listener.onResult(6, false, null, null, PartyEngine.putParty(null, this));
            return;
        }
        // Sends the current time as the new login date; the stored lastLoginDate changes only when
        // loadFromJson reads it back.
        controller.postRequest("https://www.rpg-server.example/api/v2/sel_gruppo.php", new String[]{"p_pk", "userid_pg", "dataLastLogin_gr"}, new String[]{"" + character.getPlayerPk(), account.getUserId(), "" + new Date().getTime()}, (type, result, failureMessage, resultData, extra) -> {
            if (result && resultData != null) {
                // Clearing the map before loadFromJson is what drops members that are missing from
                // the new answer.
                sessionItems = null;
                // The token is taken from row 0 only; a row without it leaves inviteToken null.
                inviteToken = AppUtils.getStringOrNull(AppUtils.getJsonObjectAt(resultData, 0), "tokenInvito");
                loadFromJson(resultData, true, controller, listener);
            } else {
                listener.onResult(type, false, failureMessage, resultData, PartyEngine.putParty(extra, Party.this));
            }
        });
    }

    /**
     * Refreshes the members, then hands the group's invite token to the listener as type 6: the
     * token the group already has, or else a newly generated one.
     */
    public void refreshPartyAsync(final PartyEngine controller, final DataResultListener listener) {
        refreshMembers(controller, (type, result, failureMessage, resultData, extra) -> {
            if (!result) {
                // Failures are passed on as type 6 with the extra exactly as received.
                listener.onResult(6, false, failureMessage, resultData, extra);
            } else if (AppUtils.hasNonBlankText(inviteToken)) {
                listener.onResult(6, true, inviteToken, resultData, PartyEngine.putParty(extra, Party.this));
            } else {
                // The newly generated token reaches the caller through generateInviteToken's own
                // type-6 callback.
                generateInviteToken(controller, listener);
            }
        });
    }

    /**
     * Looks up the group that the character's player key and user id belong to, sending its
     * construction time as the login date. A failed request and an empty answer are treated alike.
     */
    public Party(final PartyEngine controller, UserAccount account, final PlayerCharacter character, final boolean generate, final DataResultListener listener) {
        groupId = -1;
        lastLoginDate = new Date().getTime();
        controller.postRequest("https://www.rpg-server.example/api/v2/sel_gruppo.php", new String[]{"p_pk", "userid_pg", "dataLastLogin_gr"}, new String[]{"" + character.getPlayerPk(), account.getUserId(), "" + lastLoginDate}, new DataResultListener() {
            @Override
            public void onResult(int type, boolean result, String failureMessage, JSONArray resultData, Bundle extra) {
                result = result && resultData != null;
                // Three outcomes: a found group is loaded into this instance; with generate false
                // the failure is reported with this party attached; otherwise a second Party
                // builds a new group.
                if (result || !generate) {
                    if (result) {
                        loadFromJson(resultData, false, controller, listener);
                    } else {
                        listener.onResult(type, result, failureMessage, resultData, PartyEngine.putParty(extra, Party.this));
                    }
                } else {
                    // The new instance, not this one, delivers the final result to the listener,
                    // and this instance keeps groupId -1.
                    new Party(controller, character, new Date().getTime(), listener);
                }
            }
        });
    }

    /**
     * Joins by invitation: looks the group up by token; the listener must be non-null, since both
     * branches call it without a check.
     */
    public Party(final PartyEngine controller, final String token, final DataResultListener listener) {
        groupId = -1;
        lastLoginDate = new Date().getTime();
        controller.postRequest("https://www.rpg-server.example/api/v2/sel_gruppo.php", new String[]{"tokenInvito", "dataLastLogin_gr"}, new String[]{token, "" + lastLoginDate}, new DataResultListener() {
            @Override
            public void onResult(int type, boolean result, String failureMessage, JSONArray resultData, Bundle extra) {
                result = result && resultData != null;
                if (result) {
                    loadFromJson(resultData, false, controller, listener);
                } else {
                    listener.onResult(type, result, failureMessage, resultData, PartyEngine.putParty(extra, Party.this));
                }
            }
        });
    }

    /**
     * Creates a group on the server: requestGroup obtains the id, then joinGroup adds the
     * character using that id, because a null token is passed. The empty ChatLog lets cursor calls
     * work before any load.
     */
    private Party(final PartyEngine controller, final PlayerCharacter character, final long creationTimestamp, final DataResultListener listener) {
        groupId = -1;
        creationDate = creationTimestamp;
        lastLoginDate = creationDate;
        sessionCursor = new ChatLog();
        requestGroup(controller, new DataResultListener() {
            @Override
            public void onResult(int type, boolean result, String failureMessage, JSONArray resultData, Bundle extra) {
                result = result && resultData != null;
                if (result) {
                    joinGroup(controller, character, null, listener);
                } else {
                    // Failures skip joinGroup and pass the extra on without the party attached.
                    listener.onResult(type, result, failureMessage, resultData, extra);
                }
            }
        });
    }

    /**
     * Orders by groupId when both ids are set; if either is -1 the result is -1 regardless of
     * argument order.
     */
    @Override
    public int compareTo(Object otherParty) {
        if (groupId != -1 && ((Party) otherParty).groupId != -1) {
            return groupId - ((Party) otherParty).groupId;
        } else {
            return -1;
        }
    }

    /**
     * Equality rests on groupId alone, so two unsaved parties with -1 are equal; any exception,
     * such as a non-Party argument, yields false.
     */
    @Override
    public boolean equals(Object otherParty) {
        try {
            return ((Party) otherParty).groupId == groupId;
        } catch (Exception e) {
            return false;
        }
    }

}
