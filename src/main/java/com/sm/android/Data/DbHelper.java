/*
 * Static helpers for the local store of study sets and cards: integer status codes, builders for
 * composite and prefixed ids, and the sync step that applies a user-profile JSON response to the
 * database. Card removal works as a reversible pair of mappings: getCardStatusDeleting shifts a
 * card's status into the undo range, and getCardStatusBeforeDeleting shifts it back.
 * updateUserData parses the response, prunes local sets the server no longer lists, and upserts
 * every listed set. It then gives newly marked sets a rank and calls getAllSetIdsNeededForRefresh,
 * which flags stale sets as not loaded and returns their server ids as one comma-separated string.
 * Persistence goes through the DatabaseHandler, DbXml and SharedPrefs singletons, so the order of
 * these steps matters.
 */
package com.sm.android.Data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sm.android.GsonWrapper.RetrieveUserProfileResponse;
import com.sm.android.GsonWrapper.Set;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.TimeUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class DbHelper {
    /**
     * Prefix for ids of sets made offline; getOffLineNewSetId joins it to a time string with an
     * underscore, and isOffLineSetId tests for it.
     */
    public static final String NEW_SET_PREFIX = "new.set";
    public static final String OFF_LINE_STR = "offline.add.card.";
    /**
     * Put in front of a set id by getTempSetId, e.g. set "42" becomes "temp.prefix.42".
     */
    public static final String TEMP_PREFIX = "temp.prefix.";
    /**
     * Shared by getOrgCardKeyId and getOrgSetId, so an org card key and an org set id built from
     * the same string come out identical.
     */
    public static final String ORG_PREFIX = "org.";
    /**
     * Live card states are 0 to 6 and 10 to 12; the seven undo states 20 to 26 each pair with one
     * live state through the two switch methods below.
     */
    public static final int STATUS_SYNCED = 0;
    public static final int STATUS_ADD = 1;
    public static final int STATUS_EDIT = 2;
    public static final int STATUS_IN_QUEUE = 3;
    public static final int STATUS_IN_QUEUE_RUNNING = 4;
    public static final int STATUS_DELETE = 5;
    public static final int STATUS_DELETING = 6;
    /**
     * The first five undo states are their live state plus 20, but the temp ones are 25 and 26
     * rather than 30 and 31, so convert only through the switch methods and never by arithmetic.
     */
    public static final int STATUS_UNDO_SYNCED = 20;
    public static final int STATUS_UNDO_ADD = 21;
    public static final int STATUS_UNDO_EDIT = 22;
    public static final int STATUS_UNDO_IN_QUEUE = 23;
    public static final int STATUS_UNDO_IN_QUEUE_RUNNING = 24;
    public static final int STATUS_TEMP_ADD = 10;
    public static final int STATUS_TEMP_EDIT = 11;
    public static final int STATUS_UNDO_TEMP_ADD = 25;
    public static final int STATUS_UNDO_TEMP_EDIT = 26;

    public static final int STATUS_TEMP_DELETE = 12;
    public static final int STATUS_INVALID = -1;

    /**
     * Zero means unset; updateUserData writes the current maximum plus one when a set becomes
     * mine, studied or favourite, so these columns hold a rank, not just 0 or 1.
     */
    public static final int STATUS_FAV_NOT = 0;
    public static final int STATUS_FAV_IS = 1;
    public static final int STATUS_STUDIED_NOT = 0;
    public static final int STATUS_STUDIED_IS = 1;
    public static final int STATUS_MINE_NOT = 0;
    public static final int STATUS_MINE_IS = 1;

    // status for SetData
    public static final int STATUS_SET_LOADED = 0;
    /**
     * The values are not listed in numeric order (JUST_ADD is 4, DELETING 3, DELETE 2), so compare
     * against the names rather than by range.
     */
    public static final int STATUS_SET_NOT_LOADED = 1;
    public static final int STATUS_SET_JUST_ADD = 4;
    public static final int STATUS_SET_DELETING = 3;
    public static final int STATUS_SET_DELETE = 2;
    public static final int STATUS_SET_DRAFT = 5;
    public static final int STATUS_SET_NEW_IN_QUEUE = 6;
    public static final int STATUS_SET_NEW_NOT_SYNCED = 7;

    // status for getSetInfoStatus
    public static final int STATUS_SET_INFO_SYNCED = 0;
    public static final int STATUS_SET_INFO_NOT_SYNCED = 1;
    public static final int STATUS_SET_INFO_SYNCING = 2;
    public static final int STATUS_SET_INFO_IN_QUEUE = 3;

    // status for the set card order
    public static final int STATUS_SET_CARD_ORDER_SYNCED = 0;
    public static final int STATUS_SET_CARD_ORDER_NOT_SYNCED = 1;
    public static final int STATUS_SET_CARD_ORDER_SYNCING = 2;
    public static final int STATUS_SET_CARD_ORDER_IN_QUEUE = 3;


    public static final int ORG_DEFAULT = 0;
    public static final int ORG_ADD = 1;
    public static final int ORG_MOD = 2;
    public static final int ORG_DELETE = 3;


    /**
     * Wipes local data in two stores, the database tables and the DbXml store; clearing only one
     * of them would leave the other's data behind.
     */
    public static void clearAllDbData() {
        DatabaseHandler.getInstance().dropTables();
        DbXml.getInstance().clear();
    }

    /**
     * Maps a live card status to its undo state when a card is removed, e.g. STATUS_EDIT (2) gives
     * 22 and STATUS_TEMP_ADD (10) gives 25. A status with no case, such as STATUS_DELETE or a
     * status already in the undo range, falls through to 0, the same value as STATUS_SYNCED.
     */
    public static int getCardStatusDeleting(int cardStatus) {
        int status = 0;
        switch (cardStatus) {
            case DbHelper.STATUS_SYNCED:
                status = DbHelper.STATUS_UNDO_SYNCED;
                break;
            case DbHelper.STATUS_ADD:
                status = DbHelper.STATUS_UNDO_ADD;
                break;
            case DbHelper.STATUS_EDIT:
                status = DbHelper.STATUS_UNDO_EDIT;
                break;
            case DbHelper.STATUS_IN_QUEUE:
                status = DbHelper.STATUS_UNDO_IN_QUEUE;
                break;
            case DbHelper.STATUS_IN_QUEUE_RUNNING:
                status = DbHelper.STATUS_UNDO_IN_QUEUE_RUNNING;
                break;
            case DbHelper.STATUS_TEMP_ADD:
                status = DbHelper.STATUS_UNDO_TEMP_ADD;
                break;
            case DbHelper.STATUS_TEMP_EDIT:
                status = DbHelper.STATUS_UNDO_TEMP_EDIT;
                break;
        }

        return status;
    }


    /**
     * Inverse of getCardStatusDeleting, e.g. 26 gives STATUS_TEMP_EDIT (11); a status outside 20
     * to 26 returns 0, which reads as STATUS_SYNCED.
     */
    public static int getCardStatusBeforeDeleting(int cardStatus) {
        int status = 0;
        switch (cardStatus) {
            case DbHelper.STATUS_UNDO_SYNCED:
                status = DbHelper.STATUS_SYNCED;
                break;
            case DbHelper.STATUS_UNDO_ADD:
                status = DbHelper.STATUS_ADD;
                break;
            case DbHelper.STATUS_UNDO_EDIT:
                status = DbHelper.STATUS_EDIT;
                break;
            case DbHelper.STATUS_UNDO_IN_QUEUE:
                status = DbHelper.STATUS_IN_QUEUE;
                break;
            case DbHelper.STATUS_UNDO_IN_QUEUE_RUNNING:
                status = DbHelper.STATUS_IN_QUEUE_RUNNING;
                break;
            case DbHelper.STATUS_UNDO_TEMP_ADD:
                status = DbHelper.STATUS_TEMP_ADD;
                break;
            case DbHelper.STATUS_UNDO_TEMP_EDIT:
                status = DbHelper.STATUS_TEMP_EDIT;
                break;

        }
        return status;
    }

    /**
     * The key is set id, underscore, card id, e.g. set "42" and card "7" give "42_7"; both
     * overloads must build keys the same way so they match.
     */
    public static String getCardKeyId(CardData cardItem) {
        return cardItem.getSetId() + "_" + cardItem.getCardId();
    }

    public static String getCardKeyId(String setId, String cardId) {
        return setId + "_" + cardId;
    }

    public static String getTempSetId(String originalSetId) {
        return TEMP_PREFIX + originalSetId;
    }

    public static String getOrgCardKeyId(String tmpId) {
        return ORG_PREFIX + tmpId;

    }

    public static String getOrgSetId(String setId) {
        return ORG_PREFIX + setId;
    }

    /**
     * The id is "new.set_" followed by TimeUtils' current time string, so two calls that get the
     * same time string return the same id.
     */
    public static String getOffLineNewSetId() {
        String newSetId = NEW_SET_PREFIX + "_" + TimeUtils.getSystemTimeInString();
        return newSetId;
    }

    /**
     * Splits on the underscore and checks only the first piece: "new.set_" plus any time string
     * counts as offline, "42" does not, and "new.set" with no underscore also counts. A null id
     * throws NullPointerException.
     */
    public static boolean isOffLineSetId(String setId) {
        String[] parts = setId.split("_");
        if (parts[0].equals(NEW_SET_PREFIX)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for every undo state, since they fill exactly 20 to 26 and no other status constant
     * lies in that range, e.g. 23 gives true and STATUS_TEMP_DELETE (12) gives false. Any new
     * constant added inside that range would also pass.
     */
    public static boolean isCardRemovedBySwipe(int inStatus) {

        if (inStatus >= STATUS_UNDO_SYNCED && inStatus <= STATUS_UNDO_TEMP_EDIT) {
            return true;
        } else {
            return false;
        }

    }

    // update user data and retrieve what is needed
    public static String updateUserData(String response) {

        String resultList = "";
        // Gson maps the JSON onto the response object, and malformed JSON makes it throw before
        // anything is stored. A null or empty string makes fromJson return null, and reading
        // resp.email then throws NullPointerException.
        Gson gson = new GsonBuilder().create();
        RetrieveUserProfileResponse resp =
                gson.fromJson(response, RetrieveUserProfileResponse.class);

        // user email
        SharedPrefs.getInstance().putString("cram.user.email", resp.email);

        // Server ids of all sets in the response, gathered by DataHelper; the pruning loop below
        // compares against these.
        LinkedHashSet<String> allServerSets = DataHelper.getAllSetIdsNoLimitArray(resp);

        // remove the setId not on the server
        List<SetData> listSetData = DatabaseHandler.getInstance().getAllSetData();
        for (SetData setData : listSetData) {
            // Local ids map to server ids through SharedPrefs. A local set survives if the server
            // still lists its mapped id, or if its status marks it as created locally and not yet
            // synced.
            String onLineId = SharedPrefs.getInstance().getSetOnlineId(setData.getSetId());
            if (!allServerSets.contains(onLineId) && !DataHelper.isSetCreatedLocallyNotSynced(setData.getSetStatus())) {
                DatabaseHandler.getInstance().deleteSetData(setData.getSetId());
            }
        }


        // add and update all the set infos to the database
        if (resp.sets != null) {
            // Upserts run before the ranking pass because that pass looks each set up by local id
            // and skips any that getSetData does not return; a set that appears in several lists
            // is upserted once per list.
            for (Set set : resp.sets) {
                DatabaseHandler.getInstance().updateOrAddSetWithSetType(set);
            }
        }
        if (resp.studied != null) {
            if (resp.studied.sets != null) {
                for (Set set : resp.studied.sets) {
                    DatabaseHandler.getInstance().updateOrAddSetWithSetType(set);
                }
            }

        }
        if (resp.favorites != null) {
            if (resp.favorites.sets != null) {
                for (Set set : resp.favorites.sets) {
                    DatabaseHandler.getInstance().updateOrAddSetWithSetType(set);
                }
            }
        }

        // update mine, studied and favorite status after refreshing user data
        if (resp.sets != null) {
            for (Set set : resp.sets) {
                String localId = SharedPrefs.getInstance().getSetLocalId(set.set_id);
                SetData setData = DatabaseHandler.getInstance().getSetData(localId);
                // A set gets a mine rank only if it has none yet, using the current maximum plus
                // one, e.g. with ranks 1 to 3 in use it gets 4. The maximum is read again for each
                // set, and sets that already have a rank keep it.
                if (setData != null && setData.getMineStatus() == STATUS_MINE_NOT) {
                    int maxMine = DatabaseHandler.getInstance().getMaxSetMineStatus();
                    DatabaseHandler.getInstance().updateSetMineStatus(localId, maxMine + 1);
                }
            }
        }
        if (resp.studied != null) {
            if (resp.studied.sets != null) {
                for (Set set : resp.studied.sets) {
                    String localId = SharedPrefs.getInstance().getSetLocalId(set.set_id);
                    SetData setData = DatabaseHandler.getInstance().getSetData(localId);
                    // The same ranking rule for studied sets, kept separate from the mine and
                    // favourite ranks.
                    if (setData != null && setData.getStudiedStatus() == DbHelper.STATUS_STUDIED_NOT) {
                        int maxStudied = DatabaseHandler.getInstance().getMaxSetStudiedStatus();
                        DatabaseHandler.getInstance().updateSetStudiedStatus(localId, maxStudied + 1);
                    }

                }
            }

        }

        if (resp.favorites != null) {
            if (resp.favorites.sets != null) {
                for (Set set : resp.favorites.sets) {
                    String localId = SharedPrefs.getInstance().getSetLocalId(set.set_id);
                    SetData itemSetData = DatabaseHandler.getInstance().getSetData(localId);
                    // The same rule for favourites; a set with no local row is skipped.
                    if (itemSetData != null) {
                        if (DatabaseHandler.getInstance().getSetData(localId).getFavStatus() == DbHelper.STATUS_FAV_NOT) {
                            int maxFav = DatabaseHandler.getInstance().getMaxSetFavStatus();
                            DatabaseHandler.getInstance().updateSetFavStatus(localId, maxFav + 1);
                        }
                    }
                }
            }
        }

        // The refresh check runs last so it sees the pruned and upserted rows, and its string
        // becomes this method's result.
        resultList = getAllSetIdsNeededForRefresh(resp);
        return resultList;
    }

    // return a comma-separated list of the sets that need to be updated
    public static String getAllSetIdsNeededForRefresh(RetrieveUserProfileResponse resp) {
        String resultList = "";
        DatabaseHandler db = DatabaseHandler.getInstance();
        SetData itemSetData;
        // The HashSet drops duplicates, so a set that is both mine and a favourite is listed once.
        // Its iteration order is unspecified, so the returned ids need not follow server order.
        HashSet<String> setLists = new HashSet<String>();
        if (resp.sets != null) {
            for (Set set : resp.sets) {
                String localId = SharedPrefs.getInstance().getSetLocalId(set.set_id);
                itemSetData = db.getSetData(localId);
                if (itemSetData != null) {
                    // Rows for which isSetSynced is false are never listed or flagged, whatever
                    // their timestamps.
                    if (DatabaseHandler.getInstance().isSetSynced(localId)) {
                        if (itemSetData.getSetStatus() == STATUS_SET_JUST_ADD) {
                            // lastModified maybe not set
                            setLists.add(set.set_id);
                        } else {
                            String lastModified = (String) itemSetData.getLastModified();
                            if (lastModified == null || lastModified.isEmpty()) {
                                // last modified is null, need to update
                                setLists.add(set.set_id);
                            } else
                            if (TimeUtils.isNeededUpdate(set.last_modified, lastModified)) {
                                // need to update
                                setLists.add(set.set_id);
                            }
                        }
                    }
                }

            }
        }
        // Same checks as for the user's own sets, applied to favourites.
        if (resp.favorites != null) {
            if (resp.favorites.sets != null) {
                for (Set set : resp.favorites.sets) {
                    String localId = SharedPrefs.getInstance().getSetLocalId(set.set_id);
                    itemSetData = db.getSetData(localId);
                    if (itemSetData != null) {
                        if (DatabaseHandler.getInstance().isSetSynced(localId)) {
                            if (itemSetData.getSetStatus() == STATUS_SET_JUST_ADD) {
                                // lastModified maybe not set
                                setLists.add(set.set_id);
                            } else {
                                String lastModified = (String) itemSetData.getLastModified();
                                if (lastModified == null || lastModified.isEmpty()) {
                                    // last modified is null, need to update
                                    setLists.add(set.set_id);
                                } else
                                if (TimeUtils.isNeededUpdate(set.last_modified, lastModified)) {
                                    // need to update
                                    setLists.add(set.set_id);
                                }
                            }
                        }
                    }

                }
            }

        }
        // Same checks again, applied to studied sets.
        if (resp.studied != null) {
            if (resp.studied.sets != null) {
                for (Set set : resp.studied.sets) {
                    String localId = SharedPrefs.getInstance().getSetLocalId(set.set_id);
                    itemSetData = db.getSetData(localId);
                    if (itemSetData != null) {
                        if (DatabaseHandler.getInstance().isSetSynced(localId)) {
                            if (itemSetData.getSetStatus() == STATUS_SET_JUST_ADD) {
                                // lastModified maybe not set
                                setLists.add(set.set_id);
                            } else {
                                String lastModified = (String) itemSetData.getLastModified();
                                if (lastModified == null || lastModified.isEmpty()) {
                                    // last modified is null, need to update
                                    setLists.add(set.set_id);
                                } else
                                if (TimeUtils.isNeededUpdate(set.last_modified, lastModified)) {
                                    // need to update
                                    setLists.add(set.set_id);
                                }
                            }
                        }
                    }

                }
            }

        }
        // Each collected set is flagged STATUS_SET_NOT_LOADED locally before its id is appended,
        // e.g. ids 12 and 40 build "12,40," here.
        for (String id : setLists) {
            String localId = SharedPrefs.getInstance().getSetLocalId(id);
            // mark the set as not loaded
            DatabaseHandler.getInstance().updateSetStatus(localId, DbHelper.STATUS_SET_NOT_LOADED);
            resultList += id + ",";
        }
        SharedPrefs.getInstance().commit();
        // Cuts the trailing comma, so "12,40," becomes "12,40"; with no ids the result is the
        // empty string.
        if (resultList.isEmpty()) {
            return "";
        } else {
            return resultList.substring(0, resultList.length() - 1);
        }

    }


}
