/*
 * Builds a friend entry from a server JSON object. The userID field selects a UserProfile from the
 * supplied map, and each element of runArray becomes a ServerRun, kept sorted by timestamp. All
 * name lookups go through that profile, and getDisplayName combines them into one label.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FriendProfile {

    private static final FriendRunComparator comparator = new FriendRunComparator();

    private final JSONObject json;
    private final UserProfile profile;

    private ArrayList<ServerRun> runs;

    FriendProfile(
            final JSONObject json,
            final Map<String, UserProfile> profileMap) {
        this.json = json;
        final String userId = getUserId();
        profile = profileMap.get(userId);

        // A missing or malformed runArray throws JSONException, which is only logged. runs then
        // stays null, as it also does for an empty array, so getRuns can return null rather than
        // an empty list.
        try {
            final JSONArray runArray = json.getJSONArray("runArray");
            int count = runArray.length();

            if (count > 0) {
                ArrayList<ServerRun> runList = new ArrayList<>();
                for (int index = 0; index < count; index++) {
                    final JSONObject item = runArray.getJSONObject(index);
                    final ServerRun run = new ServerRun(item, profileMap);
                    runList.add(run);
                }
                // Sorts oldest first by timestamp, using one stateless comparator shared by every
                // instance.
                Collections.sort(runList, comparator);
                runs = runList;
            }
        } catch (final JSONException ex) {
            AppLog.logFormatted("Friend.Friend", "exception, %s", ex.toString());
        }
    }

    ArrayList<ServerRun> getRuns() {
        return runs;
    }

    String getProfileName() {
        return profile.getEmail();
    }

    String getUserId() {
        return AppUtils.optTextOrNull(json, "userID");
    }

    boolean isCompetitor() {
        return profile.isMe();
    }

    String getFriendName() {
        return profile.getName();
    }

    /**
     * Falls back from the friend name to the profile email. When the profile reports isMe, it
     * appends the localized CompetitorMe text in parentheses, so name X becomes "X (text)"; if
     * both names are empty, the text is used alone.
     */
    String getDisplayName() {
        String name = getFriendName();
        if (AppUtils.isEmpty(name)) {
            name = getProfileName();
        }
        if (isCompetitor()) {
            final String competitor = AppUtils.localize("CompetitorMe");
            if (AppUtils.isEmpty(name)) {
                name = competitor;
            } else {
                name = name.concat(AppUtils.format(" (%s)", competitor));
            }
        }
        return name;
    }

    private static final class FriendRunComparator implements Comparator<ServerRun> {

        @Override
        public int compare(final ServerRun left, final ServerRun right) {
            // A run without a timestamp is compared as if stamped now, so undated runs sort after
            // runs dated in the past. Now is read again on every comparison.
            TimePoint leftTime = left.getTimestamp();
            if (leftTime == null) {
                leftTime = TimePoint.now();
            }
            TimePoint rightTime = right.getTimestamp();
            if (rightTime == null) {
                rightTime = TimePoint.now();
            }
            return leftTime.compareInstant(rightTime);
        }
    }
}
