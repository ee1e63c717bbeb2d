/*
 * Collects set ids from a user profile response, walking the user's own sets, then favorites, then
 * studied sets, and skipping any list that is null. Duplicates across the three lists collapse
 * into one entry. Two variants drop sets with a card_count of 3000 or more and return the ids
 * either as one comma-joined string or as a list, both in hash order. A third keeps every set and
 * preserves first-seen order. A status check reports whether a set is in one of three local
 * states.
 */
package com.sm.android.Data;

import com.sm.android.GsonWrapper.RetrieveUserProfileResponse;
import com.sm.android.GsonWrapper.Set;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class DataHelper {
    /**
     * The response itself must be non-null; only its inner lists may be absent.
     */
    public static String getAllSetIds(RetrieveUserProfileResponse userSetData) {
        HashSet<String> setIdHashSet = new HashSet<>();

        if(userSetData.sets != null) {
            for (Set set : userSetData.sets) {
                // Sets with 3000 or more cards are left out; e.g. card_count 2999 is kept and 3000
                // is dropped.
                if (set.card_count < 3000) {
                    setIdHashSet.add(set.set_id);
                }
            }
        }

        if(userSetData.favorites != null && userSetData.favorites.sets != null) {
            for (Set set : userSetData.favorites.sets) {
                if (set.card_count < 3000) {
                    setIdHashSet.add(set.set_id);
                }
            }
        }

        if(userSetData.studied != null && userSetData.studied.sets != null) {
            for (Set set : userSetData.studied.sets) {
                if (set.card_count < 3000) {
                    setIdHashSet.add(set.set_id);
                }
            }
        }

        String setIds = "";
        // Every id is followed by a comma, and the last comma is cut off below; e.g. ids a and b
        // become "a,b," then "a,b", in the set's unspecified iteration order. With no ids the loop
        // adds nothing and the method returns an empty string.
        for (String s : setIdHashSet) {
            setIds += s + ",";
        }

        return setIds.isEmpty() ? "" : setIds.substring(0, setIds.length() - 1);
    }

    /**
     * Same filter and deduplication as getAllSetIds, but returns the ids as a list whose order
     * follows HashSet iteration, not the order in the response.
     */
    public static ArrayList<String> getAllSetIdsList(RetrieveUserProfileResponse userSetData) {
        HashSet<String> setIdHashSet = new HashSet<>();

        if(userSetData.sets != null) {
            for (Set set : userSetData.sets) {
                if (set.card_count < 3000) {
                    setIdHashSet.add(set.set_id);
                }
            }
        }

        if(userSetData.favorites != null && userSetData.favorites.sets != null) {
            for (Set set : userSetData.favorites.sets) {
                if (set.card_count < 3000) {
                    setIdHashSet.add(set.set_id);
                }
            }
        }

        if(userSetData.studied != null && userSetData.studied.sets != null) {
            for (Set set : userSetData.studied.sets) {
                if (set.card_count < 3000) {
                    setIdHashSet.add(set.set_id);
                }
            }
        }

        ArrayList<String> setIds = new ArrayList<>();
        for (String s : setIdHashSet) {
            setIds.add(s);
        }

        return setIds;
    }

    /**
     * No card_count filter here, and the LinkedHashSet keeps first-seen order: own sets first,
     * then new favorites, then new studied sets, with a repeated id staying where it first
     * appeared.
     */
    public static LinkedHashSet<String> getAllSetIdsNoLimitArray(RetrieveUserProfileResponse userSetData) {
        LinkedHashSet<String> setIdHashSet = new LinkedHashSet<>();

        if(userSetData.sets != null) {
            for (Set set : userSetData.sets) {
                setIdHashSet.add(set.set_id);
            }
        }

        if(userSetData.favorites != null && userSetData.favorites.sets != null) {
            for (Set set : userSetData.favorites.sets) {
                setIdHashSet.add(set.set_id);
            }
        }

        if(userSetData.studied != null && userSetData.studied.sets != null) {
            for (Set set : userSetData.studied.sets) {
                setIdHashSet.add(set.set_id);
            }
        }

        return setIdHashSet;
    }

    // check if set is created locally but not synchronized
    public static boolean isSetCreatedLocallyNotSynced(int status) {
        // Exactly the status values 5, 6 and 7 return true; every other value, including 0 and
        // negatives, returns false.
        return status == 5 || status == 6 || status == 7;
    }
}
