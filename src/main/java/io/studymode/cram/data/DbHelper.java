/*
 * Reconciles the local set database with the user profile JSON returned by the server, and holds
 * the status codes and id helpers used across the data layer. updateUserData parses the profile
 * and deletes local sets whose online id is no longer listed, unless they were created locally and
 * not yet synced. It then upserts the owned, studied and favorite sets, gives newly matching sets
 * the next mine, studied or favorite ordinal, and collects synced sets that need a refresh. Those
 * sets get STATUS_ADD and their online ids are returned joined by commas. Local and online ids are
 * translated through SharedPrefs, and state lives in the DatabaseHandler and DbXml singletons.
 */
package io.studymode.cram.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.studymode.cram.model.RetrieveUserProfileResponse;
import io.studymode.cram.model.Set;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class DbHelper {

    /**
     * Has no underscore, so isOffLineSetId can find it as the text before the first "_" of an id
     * built by getOffLineNewSetId.
     */
    public static final String NEW_SET_PREFIX = "new.set";
    public static final String OFF_LINE_STR = "offline.add.card.";
    public static final String ORG_PREFIX = "org.";

    public static final int ORG_DEFAULT = 0;
    public static final int ORG_ADD = 1;
    public static final int ORG_MOD = 2;
    public static final int ORG_DELETE = 3;

    public static final int STATUS_INVALID = -1;

    /**
     * Card sync states. getCardStatusDeleting gives each of these, except STATUS_DELETE and
     * STATUS_DELETING, an undo counterpart.
     */
    public static final int STATUS_SYNCED = 0;
    public static final int STATUS_ADD = 1;
    public static final int STATUS_EDIT = 2;
    public static final int STATUS_IN_QUEUE = 3;
    public static final int STATUS_IN_QUEUE_RUNNING = 4;
    public static final int STATUS_DELETE = 5;
    public static final int STATUS_DELETING = 6;

    public static final int STATUS_TEMP_ADD = 10;
    public static final int STATUS_TEMP_EDIT = 11;
    public static final int STATUS_TEMP_DELETE = 12;

    /**
     * The undo states form the range 20 to 26 that isCardRemovedBySwipe tests by bounds, so a new
     * undo state must stay inside that range.
     */
    public static final int STATUS_UNDO_SYNCED = 20;
    public static final int STATUS_UNDO_ADD = 21;
    public static final int STATUS_UNDO_EDIT = 22;
    public static final int STATUS_UNDO_IN_QUEUE = 23;
    public static final int STATUS_UNDO_IN_QUEUE_RUNNING = 24;
    public static final int STATUS_UNDO_TEMP_ADD = 25;
    public static final int STATUS_UNDO_TEMP_EDIT = 26;

    /**
     * Zero means "not" for mine, studied and favorite. updateUserData replaces zero with the
     * current maximum plus one, so values above 1 also act as an ordering.
     */
    public static final int STATUS_MINE_NOT = 0;
    public static final int STATUS_MINE_IS = 1;
    public static final int STATUS_STUDIED_NOT = 0;
    public static final int STATUS_STUDIED_IS = 1;

    public static final int STATUS_FAV_NOT = 0;
    public static final int STATUS_FAV_IS = 1;

    public static final int STATUS_SET_LOADED = 0;
    public static final int STATUS_SET_NOT_LOADED = 1;

    /**
     * Of these set states, isSetCreatedLocallyNotSynced treats only DRAFT, NEW_IN_QUEUE and
     * NEW_NOT_SYNCED as local-only, and updateUserData never deletes sets in those states.
     */
    public static final int STATUS_SET_DELETE = 2;
    public static final int STATUS_SET_DELETING = 3;
    public static final int STATUS_SET_JUST_ADD = 4;
    public static final int STATUS_SET_DRAFT = 5;
    public static final int STATUS_SET_NEW_IN_QUEUE = 6;
    public static final int STATUS_SET_NEW_NOT_SYNCED = 7;

    public static final int STATUS_SET_INFO_SYNCED = 0;
    public static final int STATUS_SET_INFO_NOT_SYNCED = 1;
    public static final int STATUS_SET_INFO_SYNCING = 2;
    public static final int STATUS_SET_INFO_IN_QUEUE = 3;

    public static final int STATUS_SET_CARD_ORDER_SYNCED = 0;
    public static final int STATUS_SET_CARD_ORDER_NOT_SYNCED = 1;
    public static final int STATUS_SET_CARD_ORDER_SYNCING = 2;
    public static final int STATUS_SET_CARD_ORDER_IN_QUEUE = 3;

    /**
     * Drops the database tables, then clears the DbXml preferences with a synchronous commit, so
     * both stores are empty when this returns.
     */
    public static void clearAllDbData() {
        DatabaseHandler.getInstance().dropTables();
        DbXml.getInstance().clear();
    }

    /**
     * Unions the set ids of the owned, favorite and studied sections. A null section or array is
     * skipped, and an id listed in several sections appears once. The response itself must be
     * non-null.
     */
    public static HashSet<String> getAllSetOnlineIds(RetrieveUserProfileResponse userProfileResponse) {
        HashSet<String> set = new HashSet<String>();

        Set[] sets = userProfileResponse.sets;
        if (sets != null) {
            for (Set ss : sets) {
                set.add(ss.set_id);
            }
        }

        RetrieveUserProfileResponse.Favorites favoritesResponse = userProfileResponse.favorites;
        if (favoritesResponse != null) {
            sets = favoritesResponse.sets;
            if (sets != null) {
                for (Set ss : sets) {
                    set.add(ss.set_id);
                }
            }
        }

        RetrieveUserProfileResponse.Studied studied = userProfileResponse.studied;
        if (studied != null) {
            sets = studied.sets;
            if (sets != null) {
                for (Set ss : sets) {
                    set.add(ss.set_id);
                }
            }
        }
        return set;
    }

    /**
     * Works like getAllSetOnlineIds but keeps only sets with fewer than 3000 cards: a card_count
     * of 2999 is kept and 3000 is dropped. The list is copied from a HashSet, so its order follows
     * hash iteration, not profile order.
     */
    public static ArrayList<String> getAllSetOnlineIdsListWithLimitOnCards(RetrieveUserProfileResponse userProfileResponse) {
        HashSet<String> set = new HashSet<String>();

        Set[] sets = userProfileResponse.sets;
        if (sets != null) {
            for (Set ss : sets) {
                if (ss.card_count < 3000)
                    set.add(ss.set_id);
            }
        }

        RetrieveUserProfileResponse.Favorites favoritesResponse = userProfileResponse.favorites;
        if (favoritesResponse != null) {
            sets = favoritesResponse.sets;
            if (sets != null) {
                for (Set ss : sets) {
                    if (ss.card_count < 3000)
                        set.add(ss.set_id);
                }
            }
        }

        RetrieveUserProfileResponse.Studied studied = userProfileResponse.studied;
        if (studied != null) {
            sets = studied.sets;
            if (sets != null) {
                for (Set ss : sets) {
                    if (ss.card_count < 3000)
                        set.add(ss.set_id);
                }
            }
        }

        ArrayList<String> setIds = new ArrayList<String>();
        for (String s : set)
            setIds.add(s);

        return setIds;
    }

    /**
     * Builds "setId_cardId", for example set "12" and card "7" give "12_7". The two-argument
     * overload at the end of the class builds the same format.
     */
    public static String getCardKeyId(CardData cardData) {
        return cardData.getSetId() + "_" + cardData.getCardId();
    }

    /**
     * Gives "new.set_" followed by the current system time as a string. Two calls return different
     * ids only if the time string differs between them.
     */
    public static String getOffLineNewSetId() {
        return NEW_SET_PREFIX + "_" + TimeUtils.getSystemTimeInString();
    }

    public static String getOrgCardKeyId(String cardKeyId) {
        return ORG_PREFIX + cardKeyId;
    }

    public static String getOrgSetId(String setId) {
        return ORG_PREFIX + setId;
    }

    public final static String TEMP_PREFIX = "temp.prefix.";

    public static String getTempSetId(String setId) {
        return TEMP_PREFIX + setId;
    }

    /**
     * Splits on "_" and compares the first piece: "new.set_123" gives "new.set", so the result is
     * true. An id with no "_" is compared whole. A null setId throws.
     */
    public static boolean isOffLineSetId(String setId) {
        String[] parts = setId.split("_");
        if (parts[0].equals(NEW_SET_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the online ids of sets marked for refresh, joined by commas, or "" if there are
     * none. The parsed profile must have a non-null meta, or the preference write below throws.
     */
    public static String updateUserData(String userAllData) {

        String modSetStr = "";
        RetrieveUserProfileResponse userProfileResponse;

        // parse
        Gson gson = new GsonBuilder().create();
        userProfileResponse = gson.fromJson(userAllData,
                RetrieveUserProfileResponse.class);

        SharedPrefs.getInstance().putString("cram.user.meta.agreementDate", userProfileResponse.meta.agreementDate);

        // get online set ids
        HashSet<String> allSetOnlineIdsSet = getAllSetOnlineIds(userProfileResponse);

        // online ids of sets that need updating
        HashSet<String> changedSetsIdsSet = new HashSet<String>();
        // Deletion runs before the upserts, so it sees only sets that were stored before this
        // sync.
        DatabaseHandler dbh = DatabaseHandler.getInstance();

        // delete db sets whose online id is no longer in the profile
        for (SetData setData : dbh.getAllSetData()) {
            String setLocalId = setData.getSetId();

            // The profile lists online ids, so each local id is translated before the membership
            // test.
            String setOnlineId = SharedPrefs.getInstance().getSetOnlineId(setLocalId);
            if (!allSetOnlineIdsSet.contains(setOnlineId)) {
                // sets created locally and not synced yet are kept
                if (!isSetCreatedLocallyNotSynced(setData.getSetStatus()))
                    dbh.deleteSetData(setLocalId);
            }
        }

        // update or add to db
        Set[] retrieveUserSetArray = userProfileResponse.sets;
        if (retrieveUserSetArray != null) {
            for (Set retrieveUserSet : retrieveUserSetArray) {
                // Sets are upserted in the order owned, studied, favorites. A set listed in
                // several sections is upserted once for each section.
                dbh.updateOrAddSetWithSetType(retrieveUserSet);
            }
        }

        // update or add to db
        RetrieveUserProfileResponse.Studied studied = userProfileResponse.studied;
        if (studied != null) {
            retrieveUserSetArray = studied.sets;
            if (retrieveUserSetArray != null) {
                for (Set retrieveUserSet : retrieveUserSetArray) {
                    dbh.updateOrAddSetWithSetType(retrieveUserSet);
                }
            }
        }

        // update or add to db
        RetrieveUserProfileResponse.Favorites favorites = userProfileResponse.favorites;
        if (favorites != null) {
            retrieveUserSetArray = favorites.sets;
            if (retrieveUserSetArray != null) {
                for (Set retrieveUserSet : retrieveUserSetArray) {
                    dbh.updateOrAddSetWithSetType(retrieveUserSet);
                }
            }
        }

        // mine
        Set[] usersets = userProfileResponse.sets;
        if (usersets != null) {
            for (Set set : usersets) {

                String setOnlineId = set.set_id;

                // Finds the local row through the online-to-local mapping. A set with no row is
                // skipped entirely, including its ordinal and refresh checks.
                String setLocalId = SharedPrefs.getInstance().getSetLocalId(setOnlineId);
                SetData setData = dbh.getSetData(setLocalId);

                if (setData != null) {
                    int setMineStatus = setData.getMineStatus();
                    if (setMineStatus == STATUS_MINE_NOT) {
                        // Puts a newly owned set after the existing ones: if the current maximum
                        // is 4, this set gets 5. Sets that already have a nonzero value keep it.
                        int mineStatus = dbh.getMaxSetMineStatus() + 1;
                        dbh.updateSetMineStatus(setLocalId, mineStatus);
                    }

                    if (dbh.isSetSynced(setLocalId)) { // last modified check, only synced set can update

                        // A set stored as STATUS_IN_QUEUE_RUNNING is queued for refresh without
                        // comparing times.
                        if (setData.getSetStatus() == STATUS_IN_QUEUE_RUNNING) {
                            changedSetsIdsSet.add(set.set_id);
                        } else {
                            String lastModifiedTimeDb = setData.getLastModified();

                            // With no stored timestamp, the times cannot be compared, so the set
                            // is refreshed.
                            if (lastModifiedTimeDb == null || lastModifiedTimeDb.isEmpty()) {
                                changedSetsIdsSet.add(set.set_id);
                            } else {
                                String lastModified = set.last_modified;
                                // TimeUtils decides from the profile's last_modified and the
                                // stored value whether the local copy is stale.
                                boolean isNeedUpdate = TimeUtils.isNeededUpdate(lastModified, lastModifiedTimeDb);
                                if (isNeedUpdate)
                                    changedSetsIdsSet.add(set.set_id);
                            }
                        }
                    }
                }
            }
        }

        // studied
        if (studied != null) {
            usersets = studied.sets;
            if (usersets != null) {
                for (Set set : usersets) {

                    String setOnlineId = set.set_id;
                    String setLocalId = SharedPrefs.getInstance().getSetLocalId(setOnlineId);
                    SetData setData = dbh.getSetData(setLocalId);

                    if (setData != null) {
                        int studiedStatus = setData.getStudiedStatus();
                        if (studiedStatus == STATUS_STUDIED_NOT) {
                            // Same ordinal rule as for owned sets, using the studied column's
                            // maximum.
                            int maxStudiedStatus = dbh.getMaxSetStudiedStatus() + 1;
                            dbh.updateSetStudiedStatus(setLocalId, maxStudiedStatus);
                        }

                        if (dbh.isSetSynced(setLocalId)) { // last modified check, only synced set can update

                            // The refresh rules here are the same as for owned sets: running in
                            // queue, a missing timestamp, or a stale timestamp.
                            if (setData.getSetStatus() == STATUS_IN_QUEUE_RUNNING) {
                                changedSetsIdsSet.add(set.set_id);
                            } else {
                                String lastModifiedTimeDb = setData.getLastModified();

                                if (lastModifiedTimeDb == null || lastModifiedTimeDb.isEmpty()) {
                                    changedSetsIdsSet.add(set.set_id);
                                } else {
                                    String lastModified = set.last_modified;
                                    boolean isNeedUpdate = TimeUtils.isNeededUpdate(lastModified, lastModifiedTimeDb);
                                    if (isNeedUpdate)
                                        changedSetsIdsSet.add(set.set_id);
                                }
                            }
                        }
                    }
                }
            }
        }

        // favorites
        favorites = userProfileResponse.favorites;
        if (favorites != null) {
            usersets = favorites.sets;
            if (usersets != null) {
                for (Set set : usersets) {

                    String setOnlineId = set.set_id;
                    String setLocalId = SharedPrefs.getInstance().getSetLocalId(setOnlineId);
                    SetData setData = dbh.getSetData(setLocalId);

                    if (setData != null) {
                        int favStatus = dbh.getSetData(setLocalId).getFavStatus();
                        if (favStatus == STATUS_FAV_NOT) {
                            // Same ordinal rule, using the favorite column's maximum.
                            int maxFavStatus = dbh.getMaxSetFavStatus() + 1;
                            dbh.updateSetFavStatus(setLocalId, maxFavStatus);
                        }

                        if (dbh.isSetSynced(setLocalId)) { // last modified check, only synced set can update

                            if (setData.getSetStatus() == STATUS_IN_QUEUE_RUNNING) {
                                changedSetsIdsSet.add(set.set_id);
                            } else {
                                String lastModifiedTimeDb = setData.getLastModified();

                                if (lastModifiedTimeDb == null || lastModifiedTimeDb.isEmpty()) {
                                    changedSetsIdsSet.add(set.set_id);
                                } else {
                                    String lastModified = set.last_modified;
                                    boolean isNeedUpdate = TimeUtils.isNeededUpdate(lastModified, lastModifiedTimeDb);
                                    if (isNeedUpdate)
                                        changedSetsIdsSet.add(set.set_id);
                                }
                            }
                        }
                    }
                }
            }
        }

        // mark need update
        for (String setOnlineId : changedSetsIdsSet) {

            // Because the ids were collected in a HashSet, a set found in several sections is
            // marked and listed only once.
            String setLocalId = SharedPrefs.getInstance().getSetLocalId(setOnlineId);

            // Sets the status to STATUS_ADD, which later isSetSynced checks and the queue logic
            // read as needing download.
            DatabaseHandler.getInstance().updateSetStatus(setLocalId, STATUS_ADD);
            modSetStr += setOnlineId + ",";
        }

        if (modSetStr.isEmpty()) {
            return "";
        } else {
            // Drops the trailing comma, so "a,b," becomes "a,b".
            return modSetStr.substring(0, modSetStr.length() - 1);
        }
    }

    /**
     * True only for status 5, 6 or 7, the set states that exist only on the device.
     */
    public static boolean isSetCreatedLocallyNotSynced(int setStatus) {
        if ((setStatus == DbHelper.STATUS_SET_DRAFT) || (setStatus == DbHelper.STATUS_SET_NEW_IN_QUEUE) || (setStatus == DbHelper.STATUS_SET_NEW_NOT_SYNCED)) {
            return true;
        }
        return false;
    }

    public static boolean isCardRemovedBySwipe(int cardStatus) {
        // True for 20 through 26 inclusive. For example, 22 (STATUS_UNDO_EDIT) is true and 10
        // (STATUS_TEMP_ADD) is false.
        if (DbHelper.STATUS_UNDO_SYNCED <= cardStatus && cardStatus <= DbHelper.STATUS_UNDO_TEMP_EDIT) return true;
        else return false;
    }

    /**
     * Maps a card status to its undo form so a swipe removal can be undone. For example,
     * STATUS_EDIT (2) becomes 22. Any unmapped input, including STATUS_DELETE or a status that is
     * already undo, returns STATUS_SYNCED instead of an undo value.
     */
    public static int getCardStatusDeleting(int cardStatus) {
        switch (cardStatus) {
            case DbHelper.STATUS_SYNCED:
                return DbHelper.STATUS_UNDO_SYNCED;
            case DbHelper.STATUS_ADD:
                return DbHelper.STATUS_UNDO_ADD;
            case DbHelper.STATUS_EDIT:
                return DbHelper.STATUS_UNDO_EDIT;
            case DbHelper.STATUS_TEMP_ADD:
                return DbHelper.STATUS_UNDO_TEMP_ADD;
            case DbHelper.STATUS_TEMP_EDIT:
                return DbHelper.STATUS_UNDO_TEMP_EDIT;
            case DbHelper.STATUS_IN_QUEUE:
                return DbHelper.STATUS_UNDO_IN_QUEUE;
            case DbHelper.STATUS_IN_QUEUE_RUNNING:
                return DbHelper.STATUS_UNDO_IN_QUEUE_RUNNING;
            default:
                return DbHelper.STATUS_SYNCED;
        }
    }

    /**
     * Inverse of getCardStatusDeleting: 22 goes back to 2. An input outside 20 to 26 returns
     * STATUS_SYNCED.
     */
    public static int getCardStatusBeforeDeleting(int undoStatus) {
        switch (undoStatus) {
            case DbHelper.STATUS_UNDO_SYNCED:
                return DbHelper.STATUS_SYNCED;
            case DbHelper.STATUS_UNDO_ADD:
                return DbHelper.STATUS_ADD;
            case DbHelper.STATUS_UNDO_EDIT:
                return DbHelper.STATUS_EDIT;
            case DbHelper.STATUS_UNDO_IN_QUEUE:
                return DbHelper.STATUS_IN_QUEUE;
            case DbHelper.STATUS_UNDO_IN_QUEUE_RUNNING:
                return DbHelper.STATUS_IN_QUEUE_RUNNING;
            case DbHelper.STATUS_UNDO_TEMP_ADD:
                return DbHelper.STATUS_TEMP_ADD;
            case DbHelper.STATUS_UNDO_TEMP_EDIT:
                return DbHelper.STATUS_TEMP_EDIT;
            default:
                return DbHelper.STATUS_SYNCED;
        }
    }


    public static String getCardKeyId(String setId, String cardId) {
        return setId + "_" + cardId;
    }

}
