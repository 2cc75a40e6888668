/*
 * Keeps the friends feature's process-wide state in static fields and drives it from app
 * notifications, workout calls and server replies. initFriends loads the settings blob, the cached
 * friend list and the comment hashes from the single friends row (key=1) and subscribes one
 * listener to app events; clearState tears this down. Most request helpers replace the previous
 * request of their kind, and all of them send replies to one shared callback, whose listFriends
 * branch persists the data, rebuilds the FriendsSnapshot, stores changed comment threads and
 * speaks new comments. During a workout a five-second timer reports each completed split and
 * refreshes the list once a minute.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FriendsManager {
    static final int tableViewType = TableView.defaultType;
    /**
     * When true, loadStatItems appends BatteryLevel to any stored workout and detail stat list on
     * every load and writes the lists back; the default lists already end with BatteryLevel.
     */
    static boolean batteryStatsEnabled = false;
    /**
     * Split size passed to RunModel.getDistanceSplit in both startWorkout and onRunTick, so the
     * resume count and the per-tick count measure the same splits.
     */
    private static final AnnouncementFrequency refreshInterval = AnnouncementFrequency.Distance1;
    /**
     * Cumulative day marks for the connect prompt, ending in a 0 sentinel. Gaps between prompts
     * are 7, 7, 16, 30 and 30 days, because each step waits for the difference from the previous
     * mark. After the 90 mark is stored, the loop reaches 0 and stops, so no further prompt is
     * shown.
     */
    private static final int[] connectPromptDayLimits = {7, 14, 30, 60, 90, 0};

    /**
     * Loaded from the friends row in initFriends and changed through setFriendsUIEnabled;
     * isUIEnabled also returns true when an Azure link is active.
     */
    private static boolean friendsUIEnabled;
    /**
     * The friendsSettings JSON blob. Every setter mutates it and then saveSettings writes the
     * whole object back. It is null after clearState, so initFriends must run again before any
     * getter or setter that reads it.
     */
    private static JSONObject settings;
    private static ArrayList<MetricType4> summaryStatsItems;
    private static ArrayList<MetricType4> workoutStatsItems;
    private static ArrayList<MetricType4> detailStatsItems;
    private static FriendsSnapshot snapshot;
    /**
     * Maps each run's getKey() to a UTC timestamp string. It is the object held under
     * serverRunViewTimes in settings, so saving settings persists it, and pruneViewTimes swaps in
     * a new object and stores that one too.
     */
    private static JSONObject serverRunViewTimes;
    /**
     * In-memory copies of the runCommentsUUID and runComments tables, keyed by run UUID and by
     * local run ID. syncCommentHashes compares against them so a database write happens only when
     * a hash is new or has changed.
     */
    private static Map<String, String> commentsHashByUUID;
    private static SparseArray<String> commentsHashByRunId;
    /**
     * Exists only between startWorkout and finishWorkout or clearState; each fire calls
     * onRunTimer.
     */
    private static RepeatingTimer pollTimer;
    /**
     * Seconds of the last listFriends reply. It stays 0.0 until the first reply, and onRunTick
     * treats 0.0 as due for a refresh.
     */
    private static double lastFetchTime;
    /**
     * Only comments strictly newer than this are spoken. It advances to each spoken comment's
     * timestamp, so one comment is never spoken twice.
     */
    private static TimePoint lastCommentNotifyTime;
    private static TimePoint logInTime;
    private static TimePoint logOutTime;
    private static TimePoint usageTime;
    private static TimePoint shareRunTime;
    private static TimePoint addCommentRunTime;
    private static TimePoint acceptInvitationTime;
    private static TimePoint inviteEmailTime;
    private static TimePoint inviteMessageTime;
    private static TimePoint inviteShareTime;
    /**
     * Run to open after a notification tap. Set by handleJumpToRun, cleared by clearPendingRun and
     * clearState.
     */
    private static ServerRun.RunKey pendingRunRef;
    /**
     * The single listener subscribed to six app notifications in initFriends; kept so clearState
     * can unsubscribe it with one call.
     */
    private static ValueSink appEventListener;
    private static String localLabel;
    /**
     * Makes showDownAlert show at most once until handleAppActive resets it, unless the caller
     * forces it.
     */
    private static boolean downAlertShown;
    /**
     * Guards the setupFriends analytics check in isFriendsReady so it runs at most once per
     * process.
     */
    private static boolean setupDone;
    /**
     * One slot per request kind. A new request of a kind resets the one already in its slot first,
     * so each slot holds only the latest request; notificationRequest is shared by
     * requestNotification and requestNotificationForRuns.
     */
    private static FriendsRequest runRequest;
    private static FriendsRequest commentsRequest;
    private static FriendsRequest friendListRequest;
    private static FriendsRequest refreshRequest;
    private static FriendsRequest shareRequest;
    private static FriendsRequest notificationRequest;
    private static FriendsRequest summaryRequest;
    private static FriendsRequest viewRequest;
    private static FriendsRequest avatarRequest;
    private static FriendsRequest inviteRequest;
    /**
     * Number of completed splits already reported. onRunTick sends one update each time the split
     * count rises above it.
     */
    private static int lastReportedMileage;
    /**
     * Created by handleUri when an opened link parses as an Azure URL; null until then.
     */
    private static AzureConnector azureConnector;
    private static ImageCache imageCache;

    /**
     * Values read from a notification tap's intent by parseJumpIntent. handleJumpToRun keys the
     * run by runUuid when it is non-empty, otherwise by userId, appInstanceId and runId; runId
     * stays -1 when the intent carries no runID extra.
     */
    static final class JumpTarget {
        private NotificationType notifyKind;
        private String notifyMessage;
        private String userId;
        private String appInstanceId;
        private String runUuid = "";
        private int runId = -1;
    }

    /**
     * Title and message pair that buildErrorAlert computes before the dialog is queued, so the
     * queued action only has to show strings.
     */
    static final class AlertContent {
        final String title;
        final String message;

        AlertContent(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Parsed form of a listFriends data object: users by ID, friends sorted by name, and every
     * friend's runs merged into one list sorted by timestamp. A null root gives empty collections
     * and a null userId, so the getters never return a null list from a built snapshot.
     */
    static final class FriendsSnapshot {
        private final String userId;
        private final Map<String, UserProfile> usersData;
        private final ArrayList<FriendProfile> friends;
        private final ArrayList<ServerRun> runs;
        private final int runsLimit;

        FriendsSnapshot(JSONObject root) {
            if (root != null) {
                userId = AppUtils.optTextOrNull(root, "userID");
                usersData = new HashMap<>();
                // Entries of usersData whose value is not a JSON object are skipped.
                JSONObject usersObject = root.optJSONObject("usersData");
                if (usersObject != null) {
                    Iterator<String> it = usersObject.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        JSONObject userObject = usersObject.optJSONObject(key);
                        if (userObject != null) {
                            usersData.put(key, new UserProfile(userObject));
                        }
                    }
                }
                friends = new ArrayList<>();
                runs = new ArrayList<>();
                // A friend entry that is not an object throws JSONException from getJSONObject and
                // is skipped without stopping the loop. Each friend is built with the whole
                // usersData map so it can look up profiles by user ID.
                JSONArray array = root.optJSONArray("friendsArray");
                if (array != null) {
                    int length = array.length();
                    if (length > 0) {
                        for (int index = 0; index < length; index++) {
                            try {
                                JSONObject friendObject = array.getJSONObject(index);
                                FriendProfile friendList = new FriendProfile(friendObject, usersData);
                                friends.add(friendList);
                                // This merged list is what getRuns, findRun, pruneViewTimes and
                                // the comment code walk, so a run belongs to exactly one friend's
                                // list here.
                                ArrayList<ServerRun> list = friendList.getRuns();
                                if (AppUtils.isNotEmpty(list)) {
                                    runs.addAll(list);
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                }
                // Sorting happens once here, so every later reader sees friends in collator order
                // and runs newest first.
                Collections.sort(friends, friendSorter);
                Collections.sort(runs, runSorter);
                // Defaults to 5 when absent; queryRecentRunIds passes it as the SQL LIMIT.
                runsLimit = root.optInt("runsLimit", 5);
            } else {
                userId = null;
                usersData = new HashMap<>();
                friends = new ArrayList<>();
                runs = new ArrayList<>();
                runsLimit = 5;
            }
        }

        ArrayList<FriendProfile> getFriendsList() {
            return friends;
        }
    }

    /**
     * Filled by buildCommentCounts: totalComments counts each comment by the current user with a
     * parsable timestamp, recentComments only those of them under 30 days old.
     */
    static final class CommentCounts {
        int totalComments;
        int recentComments;
    }

    /**
     * Checks a URL from an opened link against the app config: it counts as linked only when the
     * SHA-1 hex of the URL equals the config's azure value. If the config is not loaded yet, it
     * subscribes to AppConfigDoneNotification and checks again when that fires.
     */
    static final class AzureConnector {
        private boolean linked;
        private String azureUrl;
        private ValueSink configListener = new ValueSink() {
            @Override
            public void put(String name, Object object) {
                if (name.equals("AppConfigDoneNotification")) {
                    checkAzure();
                }
            }
        };

        /**
         * Returns null for null or empty input, the whole string when it has no slash, and
         * otherwise the text after the first "azure/". For example "abc" returns "abc",
         * "x/azure/abc" returns "abc", and "x/y/abc" returns null.
         */
        static String parseAzureUrl(String url) {
            if (AppUtils.length(url) <= 0) {
                return null;
            }
            if (!url.contains("/")) {
                return url;
            }
            // Adding the match length to its start points just past "azure/"; a start of
            // Integer.MAX_VALUE means the marker was not found.
            IntPair range = AppUtils.findRange(url, "azure/");
            if (range.first != Integer.MAX_VALUE) {
                return AppUtils.substringFrom(url, range.first + range.second);
            }
            return null;
        }

        void checkAzure() {
            if (AppConfig.isLoaded()) {
                JSONObject config = AppConfig.getConfig();
                if (config != null) {
                    String expectedHash = config.optString("azure");
                    // A missing or empty azure value in the config never links, whatever the URL
                    // is.
                    if (AppUtils.isNotEmpty(expectedHash) && HashUtils.sha1Hex(azureUrl).equals(expectedHash)) {
                        linked = true;
                        // The dialog is queued only on the change from disabled to enabled, so
                        // repeated checks after linking stay silent.
                        if (!FriendsManager.friendsUIEnabled) {
                            setFriendsUIEnabled(true);
                            MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                                @Override
                                void run(MeterBaseActivity activityHelper) {
                                    AppAlertDialog appAlertDialog = new AppAlertDialog(activityHelper);
                                    appAlertDialog.setTitle(AppUtils.localize("Friends"));
                                    appAlertDialog.setMessage(AppUtils.localize("FriendsUIEnableMessage"));
                                    appAlertDialog.setPositiveLabel(AppUtils.localize("OK"));
                                    appAlertDialog.setListener(new AppAlertDialog.AlertDialogListener() {
                                        @Override
                                        void onPositive() {
                                            // The pending invitation is handled only if the
                                            // application reports it is ready; otherwise OK just
                                            // closes the dialog.
                                            if (MeterApplication.isReady()) {
                                                FriendsInvitationWatcher friendInvitationWatcher = new FriendsInvitationWatcher();
                                                friendInvitationWatcher.setPrompted(true);
                                                friendInvitationWatcher.processPendingInvitation();
                                            }
                                        }
                                    });
                                    appAlertDialog.show();
                                }
                            });
                        }
                    }
                }
                // Once the config is loaded the method ends here whether the hash matched or not;
                // the subscription below only covers the case where it is not loaded yet.
                return;
            }
            NotificationCenter.subscribe("AppConfigDoneNotification", configListener);
            // The return value is ignored here; the subscribed listener runs checkAzure again once
            // AppConfigDoneNotification fires.
            AppConfig.getConfig();
        }

        void setAzureUrl(String url) {
            azureUrl = url;
        }
    }

    /**
     * Orders friends by display name with the app's Collator, treating null names as empty
     * strings. When names compare equal, an entry whose isCompetitor() is true sorts first.
     */
    private static final class FriendNameComparator implements Comparator<FriendProfile> {
        private static Collator collator;

        /**
         * Sets the static collator that compare uses; friendSorter is the instance this class
         * creates.
         */
        FriendNameComparator() {
            collator = AppUtils.getCollator();
        }

        @Override
        public int compare(FriendProfile friendList, FriendProfile otherFriendList) {
            String displayName = friendList.getDisplayName();
            if (displayName == null) {
                displayName = "";
            }
            String otherDisplayName = otherFriendList.getDisplayName();
            if (otherDisplayName == null) {
                otherDisplayName = "";
            }
            int compare = collator.compare(displayName, otherDisplayName);
            if (compare == 0) {
                if (friendList.isCompetitor()) {
                    return -1;
                }
                if (otherFriendList.isCompetitor()) {
                    return 1;
                }
            }
            return compare;
        }
    }

    /**
     * A null timestamp is replaced by the current time, so a run without one sorts among the
     * newest.
     */
    private static final class RunTimeComparator implements Comparator<ServerRun> {
        private RunTimeComparator() {
        }

        @Override
        public int compare(ServerRun friend, ServerRun otherFriend) {
            TimePoint timestamp = friend.getTimestamp();
            TimePoint otherTimestamp = otherFriend.getTimestamp();
            if (timestamp == null || otherTimestamp == null) {
                TimePoint now = TimePoint.now();
                if (timestamp == null) {
                    timestamp = now;
                }
                if (otherTimestamp == null) {
                    otherTimestamp = now;
                }
            }
            // newest runs first
            return otherTimestamp.compareInstant(timestamp);
        }
    }

    /**
     * The listener given to every request this class starts. onResponse only logs a failure under
     * Friends.friendsApiFailed; onJsonResponse branches on the request's command name, and unknown
     * commands do nothing.
     */
    private static final FriendsRequest.FriendsListener requestCallback = new FriendsRequest.FriendsListener() {
        @Override
        void onResponse(FriendsRequest friendsRequest, FriendsRequest.FriendsResponse requestResult) {
            requestResult.logError("Friends.friendsApiFailed");
        }

        @Override
        void onJsonResponse(FriendsRequest friendsRequest, JSONObject response) {
            String command = friendsRequest.getCommand();
            if (command.equals("addCommentRun")) {
                NotificationCenter.fire("FriendsAddCommentRunNotification");
            } else if (command.equals("deleteCommentRun")) {
                NotificationCenter.fire("FriendsDeleteCommentRunNotification");
            } else if (command.equals("deleteUser")) {
                // Sign-out needs an activity, so it is queued, while the notification fires right
                // away.
                MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                    @Override
                    void run(MeterBaseActivity activityHelper) {
                        SignInManager.signOut(activityHelper);
                    }
                });
                NotificationCenter.fire("FriendsDeleteUserNotification");
            } else if (command.equals("listFriends")) {
                // Order matters: the raw data is saved first, then the snapshot is rebuilt, and
                // only then are comment hashes synced, because syncComments reads the new
                // snapshot's runs.
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    saveFriendsList(data);
                    loadSnapshot(data);
                    syncComments();
                    markUsage();
                }
                // These steps run even when the reply has no data object, so lastFetchTime still
                // moves and the timer waits another minute before refreshing.
                NotificationCenter.fire("FriendsListFriendsNotification");
                lastFetchTime = TimePoint.nowSeconds();
                notifyComments();
            } else if (command.equals("removeFriendship")) {
                NotificationCenter.fire("FriendsRemoveFriendshipNotification");
            } else if (command.equals("shareRuns")) {
                NotificationCenter.fire("FriendsShareRunsNotification");
            } else if (command.equals("stopSharingAllRuns")) {
                NotificationCenter.fire("FriendsStopSharingAllRunsNotification");
                // Stopping sharing changes which runs the server lists, so a refresh follows; this
                // branch and the picture and user updates below do the same.
                refreshFriendsRequest();
            } else if (command.equals("stopSharingRun")) {
                NotificationCenter.fire("FriendsStopSharingRunNotification");
                refreshFriendsRequest();
            } else if (command.equals("updatePicture")) {
                // Drops the current user's cached picture so the next getProfileImage call fetches
                // the new one.
                imageCache.removeImage(getCurrentRunUserId(), null);
                NotificationCenter.fire("FriendsUpdatePictureNotification");
                refreshFriendsRequest();
            } else if (command.equals("updateUser")) {
                NotificationCenter.fire("FriendsUpdateUserNotification");
                refreshFriendsRequest();
            }
        }
    };

    /**
     * Both comparator instances are shared by every FriendsSnapshot sort.
     */
    private static final FriendNameComparator friendSorter = new FriendNameComparator();
    private static final RunTimeComparator runSorter = new RunTimeComparator();

    private FriendsManager() {
    }

    /**
     * True when signed in and live sharing is on; notifyWorkoutDone passes it as the live flag.
     */
    private static boolean isLiveSharing() {
        return isFriendsReady() && isShareLiveWorkouts();
    }

    /**
     * Defaults to false; onSignIn sets it after sharing recent runs once, so that happens only on
     * the first sign-in with these settings.
     */
    static boolean isSharedRecentWorkouts() {
        return settings.optBoolean("sharedRecentWorkouts", false);
    }

    /**
     * Rebuilds both hash maps from the two comment tables, replacing any earlier maps. The getters
     * read the SELECT columns in order, runID or runUUID first and then the hash. initFriends
     * calls this before any reply can reach syncCommentHashes.
     */
    private static void loadCommentHashes() {
        commentsHashByRunId = new SparseArray<>();
        SqlStatement statement = new SqlStatement("SELECT runID, commentsHash FROM runComments");
        while (statement.step()) {
            int runId = statement.getInt();
            String commentsHash = statement.getString();
            commentsHashByRunId.put(runId, commentsHash);
        }
        statement.close();
        commentsHashByUUID = new HashMap<>();
        statement = new SqlStatement("SELECT runUUID, commentsHash FROM runCommentsUUID");
        while (statement.step()) {
            String runUuid = statement.getString();
            String commentsHash = statement.getString();
            commentsHashByUUID.put(runUuid, commentsHash);
        }
        statement.close();
    }

    /**
     * getJSONObject throws when the key is missing or not an object; that case leaves null, which
     * is replaced by a new empty object stored in settings and saved.
     */
    private static void loadServerViewTimes() {
        try {
            serverRunViewTimes = settings.getJSONObject("serverRunViewTimes");
        } catch (JSONException e) {
            serverRunViewTimes = null;
        }
        if (serverRunViewTimes == null) {
            serverRunViewTimes = new JSONObject();
            boolean changed = false;
            try {
                settings.put("serverRunViewTimes", serverRunViewTimes);
                changed = true;
            } catch (JSONException ignored) {
            }
            if (changed) {
                saveViewTimes();
            }
        }
    }

    /**
     * Each of the three lists comes from settings when stored, otherwise from the defaults for the
     * current activity type, which are then stored. A single saveSettings at the end covers every
     * change made here.
     */
    private static void loadStatItems() {
        boolean changed;
        JSONArray summaryArray = settings.optJSONArray("summaryStatsItems");
        if (summaryArray == null) {
            summaryStatsItems = new ArrayList<>();
            summaryStatsItems.addAll(defaultSummaryStats());
            try {
                settings.put("summaryStatsItems", summaryStatsItems);
                changed = true;
            } catch (JSONException e) {
                changed = false;
            }
        } else {
            summaryStatsItems = MetricType4.fromJson(summaryArray);
            changed = false;
        }
        JSONArray workoutArray = settings.optJSONArray("workoutStatsItems");
        if (workoutArray == null) {
            workoutStatsItems = new ArrayList<>();
            workoutStatsItems.addAll(defaultWorkoutStats());
            try {
                settings.put("workoutStatsItems", workoutStatsItems);
                changed = true;
            } catch (JSONException ignored) {
            }
        } else {
            workoutStatsItems = MetricType4.fromJson(workoutArray);
            // With the flag on, BatteryLevel is appended to the stored list on each load and the
            // list is written back.
            if (batteryStatsEnabled) {
                workoutStatsItems.add(MetricType4.BatteryLevel);
                try {
                    settings.put("workoutStatsItems", workoutStatsItems);
                    changed = true;
                } catch (JSONException ignored) {
                }
            }
        }
        JSONArray detailArray = settings.optJSONArray("detailStatsItems");
        if (detailArray == null) {
            detailStatsItems = new ArrayList<>();
            detailStatsItems.addAll(defaultDetailStats());
            try {
                settings.put("detailStatsItems", detailStatsItems);
                changed = true;
            } catch (JSONException ignored) {
            }
        } else {
            detailStatsItems = MetricType4.fromJson(detailArray);
            if (batteryStatsEnabled) {
                detailStatsItems.add(MetricType4.BatteryLevel);
                try {
                    settings.put("detailStatsItems", detailStatsItems);
                    changed = true;
                } catch (JSONException ignored) {
                }
            }
        }
        if (changed) {
            saveStatItems();
        }
    }

    /**
     * Records now in memory and as a formatted date string in settings, then saves; initFriends
     * parses these strings back into the same field. Every save...Time method below follows this
     * pattern with its own key.
     */
    static void saveAcceptInvitationTime() {
        TimePoint now = TimePoint.now();
        acceptInvitationTime = now;
        try {
            settings.put("acceptInvitationTime", AppUtils.formatDate(now, false));
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static void saveAddCommentRunTime() {
        TimePoint now = TimePoint.now();
        addCommentRunTime = now;
        try {
            settings.put("addCommentRunTime", AppUtils.formatDate(now, false));
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Stores the raw listFriends data object in the friends row, so initFriends can rebuild the
     * snapshot from it on the next start.
     */
    private static void saveFriendsList(JSONObject friendsList) {
        SqlStatement statement = SqlStatement.getCached("UPDATE friends SET friendsList=? WHERE key=1");
        statement.bindJsonObject(friendsList);
        statement.step();
        statement.resetAndDeactivate();
    }

    static void saveInviteEmailTime() {
        TimePoint now = TimePoint.now();
        inviteEmailTime = now;
        try {
            settings.put("inviteEmailTime", AppUtils.formatDate(now, false));
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static void saveInviteMessageTime() {
        TimePoint now = TimePoint.now();
        inviteMessageTime = now;
        try {
            settings.put("inviteMessageTime", AppUtils.formatDate(now, false));
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static void saveInviteShareTime() {
        TimePoint now = TimePoint.now();
        inviteShareTime = now;
        try {
            settings.put("inviteShareTime", AppUtils.formatDate(now, false));
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    private static void saveLogInTime() {
        TimePoint now = TimePoint.now();
        logInTime = now;
        try {
            settings.put("logInTime", AppUtils.formatDate(now, false));
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    private static void saveLogOutTime() {
        TimePoint now = TimePoint.now();
        logOutTime = now;
        try {
            settings.put("logOutTime", AppUtils.formatDate(now, false));
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static void saveShareRunTime() {
        TimePoint now = TimePoint.now();
        shareRunTime = now;
        try {
            settings.put("shareRunTime", AppUtils.formatDate(now, false));
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reached through markUsage after each listFriends reply that carries data.
     */
    private static void saveUsageTime() {
        TimePoint now = TimePoint.now();
        usageTime = now;
        try {
            settings.put("usageTime", AppUtils.formatDate(now, false));
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    /**
     * View times and stat lists both live inside settings, so saving them means saving the whole
     * blob.
     */
    private static void saveViewTimes() {
        saveSettings();
    }

    static void saveStatItems() {
        saveSettings();
    }

    /**
     * Writes all of settings as one JSON value to row key=1; every setting change in this class
     * ends here.
     */
    private static void saveSettings() {
        SqlStatement statement = SqlStatement.getCached("UPDATE friends SET friendsSettings=? WHERE key=1");
        statement.bindJsonObject(settings);
        statement.step();
        statement.resetAndDeactivate();
    }

    /**
     * Updates memory and the friends row, then fires FriendsUIEnabledChangedNotification for
     * listeners.
     */
    private static void setFriendsUIEnabled(boolean enabled) {
        friendsUIEnabled = enabled;
        SqlStatement cached = SqlStatement.getCached("UPDATE friends SET friendsUIEnabled=? WHERE key=1");
        cached.bindBoolean(enabled);
        cached.step();
        cached.resetAndDeactivate();
        NotificationCenter.fire("FriendsUIEnabledChangedNotification");
    }

    /**
     * Persists the flag that makes onSignIn share recent runs only once.
     */
    private static void setSharedRecentWorkouts(boolean shared) {
        try {
            settings.put("sharedRecentWorkouts", shared);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Must run before any other method here that reads settings, the snapshot or the image cache,
     * and again after clearState.
     */
    static void initFriends() {
        AppLog.logMessage("Friends init");
        imageCache = new ImageCache();
        imageCache.setListener(new ImageCache.ImageLoadListener() {
            @Override
            void onImageLoaded(ImageCache cache, BitmapHolder bitmapHolder, String userId, String url) {
                NotificationCenter.fire("FriendsDownloadImageNotification");
            }
        });
        // The listener is created and subscribed to the stable notification in one step; the same
        // instance is then subscribed to five more names, and its switch sends each name to its
        // handler.
        NotificationCenter.subscribe("ABApplicationDidBecomeStableNotification", appEventListener = new ValueSink() {
            @Override
            public void put(String name, Object object) {
                switch (name) {
                    case "ABApplicationDidBecomeStableNotification":
                        FriendsManager.onAppStable();
                        break;
                    case "ApplicationHandleOpenURLNotification":
                        FriendsManager.onOpenUrl();
                        break;
                    case "SignOutNotification":
                        FriendsManager.onSignOut();
                        break;
                    case "SignInNotification":
                        FriendsManager.onSignInSync();
                        break;
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        FriendsManager.onActiveTwoSecondsLater();
                        break;
                    case "ABApplicationDidReceiveRemoteNotification":
                        FriendsManager.onRemoteNotification();
                        break;
                    default:
                        break;
                }
            }
        });
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", appEventListener);
        NotificationCenter.subscribe("ABApplicationDidReceiveRemoteNotification", appEventListener);
        NotificationCenter.subscribe("ApplicationHandleOpenURLNotification", appEventListener);
        NotificationCenter.subscribe("SignInNotification", appEventListener);
        NotificationCenter.subscribe("SignOutNotification", appEventListener);
        // Reads the single friends row; the three getters take friendsUIEnabled, friendsSettings
        // and friendsList in the order selected.
        SqlStatement dbStatement = new SqlStatement("SELECT friendsUIEnabled, friendsSettings, friendsList FROM friends WHERE key=1");
        dbStatement.step();
        friendsUIEnabled = dbStatement.getBoolean();
        settings = dbStatement.getJsonObject();
        // A missing blob starts as an empty object, so later optX calls return their defaults and
        // puts succeed.
        if (settings == null) {
            settings = new JSONObject();
        }
        JSONObject friendsList = dbStatement.getJsonObject();
        dbStatement.close();
        // A stored false is turned on here and written back, so the flag is true after this block.
        if (!friendsUIEnabled) {
            friendsUIEnabled = true;
            dbStatement = new SqlStatement("UPDATE friends SET friendsUIEnabled=1 WHERE key=1");
            dbStatement.step();
            dbStatement.close();
        }
        if (!friendsUIEnabled) {
            JSONObject config = AppConfig.getConfig();
            if (config != null && config.optBoolean("friendsUIEnabled")) {
                friendsUIEnabled = true;
                dbStatement = new SqlStatement("UPDATE friends SET friendsUIEnabled=1 WHERE key=1");
                dbStatement.step();
                dbStatement.close();
            }
        }
        // The local label is kept in SharedPreferences, not in the friends row; without
        // preferences it stays as it was.
        SharedPreferences preferences = AppUtils.getPreferences();
        if (preferences != null) {
            localLabel = preferences.getString("kUserDefaultsFriendsLocalLabel", null);
        }
        // Each timestamp field is set only when its stored string is non-empty; otherwise it keeps
        // its current value.
        String timeString = settings.optString("logInTime");
        if (AppUtils.isNotEmpty(timeString)) {
            logInTime = AppUtils.parseDate(timeString);
        }
        timeString = settings.optString("logOutTime");
        if (AppUtils.isNotEmpty(timeString)) {
            logOutTime = AppUtils.parseDate(timeString);
        }
        timeString = settings.optString("usageTime");
        if (AppUtils.isNotEmpty(timeString)) {
            usageTime = AppUtils.parseDate(timeString);
        }
        timeString = settings.optString("shareRunTime");
        if (AppUtils.isNotEmpty(timeString)) {
            shareRunTime = AppUtils.parseDate(timeString);
        }
        timeString = settings.optString("addCommentRunTime");
        if (AppUtils.isNotEmpty(timeString)) {
            addCommentRunTime = AppUtils.parseDate(timeString);
        }
        timeString = settings.optString("acceptInvitationTime");
        if (AppUtils.isNotEmpty(timeString)) {
            acceptInvitationTime = AppUtils.parseDate(timeString);
        }
        timeString = settings.optString("inviteEmailTime");
        if (AppUtils.isNotEmpty(timeString)) {
            inviteEmailTime = AppUtils.parseDate(timeString);
        }
        timeString = settings.optString("inviteMessageTime");
        if (AppUtils.isNotEmpty(timeString)) {
            inviteMessageTime = AppUtils.parseDate(timeString);
        }
        timeString = settings.optString("inviteShareTime");
        if (AppUtils.isNotEmpty(timeString)) {
            inviteShareTime = AppUtils.parseDate(timeString);
        }
        // Order matters: view times must exist before loadSnapshot, whose pruneViewTimes reads
        // them, and the hash maps must exist before a listFriends reply calls syncCommentHashes.
        loadStatItems();
        loadServerViewTimes();
        loadSnapshot(friendsList);
        loadCommentHashes();
        // Re-checks an Azure connector created by an earlier handleUri call.
        AzureConnector connector = azureConnector;
        if (connector != null) {
            connector.checkAzure();
        }
    }

    /**
     * Turns a notification tap stored as the launch intent into pendingRunRef and returns true;
     * returns false when the intent is not a friends run notification.
     */
    static boolean handleJumpToRun() {
        JumpTarget jumpTarget = parseJumpIntent(MeterApplication.getLaunchIntent());
        if (jumpTarget != null) {
            // Clearing the launch intent keeps the same tap from being handled again.
            MeterApplication.setLaunchIntent(null);
            pendingRunRef = AppUtils.isNotEmpty(jumpTarget.runUuid) ? new ServerRun.RunKey(jumpTarget.userId, jumpTarget.runUuid) : new ServerRun.RunKey(jumpTarget.userId, jumpTarget.appInstanceId, jumpTarget.runId);
            // The tab is opened only when Friends is not already selected; listeners of
            // FriendsJumpToRunNotification can then read pendingRunRef.
            if (MeterApplication.getSelectedTab() != Section.Friends) {
                MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                    @Override
                    void run(MeterBaseActivity activityHelper) {
                        MeterApplication.openTab(Section.Friends, activityHelper, true);
                    }
                });
            }
            NotificationCenter.fire("FriendsJumpToRunNotification");
            return true;
        }
        return false;
    }

    /**
     * On the first sign-in with these settings, shares up to runsLimit recent runs without errors
     * reported, then sets the flag so later sign-ins skip it.
     */
    private static void onSignIn() {
        saveLogInTime();
        if (!isSharedRecentWorkouts()) {
            requestNotificationForRuns(queryRecentRunIds(), false, false);
            setSharedRecentWorkouts(true);
        }
    }

    /**
     * An empty snapshot makes pruneViewTimes drop every stored view time and updates the tab
     * badge.
     */
    private static void handleSignOut() {
        saveLogOutTime();
        loadSnapshot(null);
    }

    /**
     * Replaces the snapshot, then prunes view times against its runs and asks the tab badge to
     * update; callers pass null to clear.
     */
    private static void loadSnapshot(JSONObject friendsList) {
        snapshot = new FriendsSnapshot(friendsList);
        pruneViewTimes();
        notifyTabBadge();
    }

    /**
     * The on... methods are the entry points the app listener calls by notification name, each
     * forwarding to one handler.
     */
    static void onAppStable() {
        handleAppStable();
    }

    static void onActiveTwoSecondsLater() {
        handleAppActive();
    }

    static void onRemoteNotification() {
        handleRemoteNotification();
    }

    static void onOpenUrl() {
        handleOpenUrl();
    }

    static void onSignInSync() {
        onSignIn();
    }

    static void onSignOut() {
        handleSignOut();
    }

    /**
     * The connect prompt takes priority; a pending invitation is processed with accept set only
     * when no prompt was shown.
     */
    private static void handleAppStable() {
        if (!maybeShowConnectPrompt()) {
            FriendsInvitationWatcher friendInvitationWatcher = new FriendsInvitationWatcher();
            friendInvitationWatcher.setAccept(true);
            friendInvitationWatcher.processPendingInvitation();
        }
    }

    /**
     * Refreshes only when signed in, and always resets downAlertShown, so the down alert can show
     * once again after each activation.
     */
    private static void handleAppActive() {
        if (isFriendsReady()) {
            refreshFriendsRequest();
        }
        downAlertShown = false;
    }

    /**
     * A remote notification is acted on only while signed in.
     */
    private static void handleRemoteNotification() {
        if (isFriendsReady()) {
            handleJumpToRun();
        }
    }

    private static void handleOpenUrl() {
    }

    // Shows the connect prompt again after growing intervals of days.
    private static boolean maybeShowConnectPrompt() {
        // Example: the first run stores now with 0 days, so after 7 whole days the limit 7 is the
        // first above 0, its gap of 7 fits, and the prompt shows and stores 7. The next prompt
        // needs 14 minus 7, so 7 more days; then 16, 30 and 30.
        boolean shown = false;
        if (isUIEnabled()) {
            JSONObject config = AppConfig.getConfig();
            if (config != null && config.optBoolean("friendsConnectPrompt", false)) {
                boolean changed;
                double promptTime;
                int promptDays;
                double nowSeconds = TimePoint.nowSeconds();
                if (settings.has("connectPromptTimeInterval")) {
                    promptTime = settings.optDouble("connectPromptTimeInterval");
                    changed = false;
                } else {
                    changed = false;
                    try {
                        settings.put("connectPromptTimeInterval", nowSeconds);
                        promptTime = nowSeconds;
                        changed = true;
                    } catch (JSONException e) {
                        promptTime = nowSeconds;
                    }
                }
                if (settings.has("connectPromptDays")) {
                    promptDays = settings.optInt("connectPromptDays");
                } else {
                    promptDays = 0;
                    try {
                        settings.put("connectPromptDays", 0);
                        changed = true;
                    } catch (JSONException ignored) {
                    }
                }
                // Whole days since the last prompt, rounded down: 8.7 days gives 8.
                int elapsedDays = (int) Math.floor((nowSeconds - promptTime) / 24.0 / 60.0 / 60.0);
                for (int index = 0; index < connectPromptDayLimits.length; index++) {
                    int limit = connectPromptDayLimits[index];
                    if (limit <= 0) {
                        break;
                    }
                    // Only the first limit above the stored mark is considered; the break below
                    // stops the search whether or not its gap has passed.
                    if (limit > promptDays) {
                        int interval;
                        if (index > 0) {
                            interval = limit - connectPromptDayLimits[index - 1];
                        } else {
                            interval = limit;
                        }
                        if (interval <= elapsedDays) {
                            FriendsConnectActivity.checkInvitation();
                            shown = true;
                            try {
                                settings.put("connectPromptTimeInterval", nowSeconds);
                                settings.put("connectPromptDays", limit);
                                changed = true;
                            } catch (JSONException ignored) {
                            }
                        }
                        break;
                    }
                }
                // Settings are saved if the first-time defaults or a new mark were written.
                if (changed) {
                    saveSettings();
                }
                return shown;
            }
        }
        return shown;
    }

    /**
     * True when the stored flag is on or an Azure link has matched.
     */
    static boolean isUIEnabled() {
        return friendsUIEnabled || isAzureLinked();
    }

    /**
     * Returns the sign-in state. As a side effect, the first call after sign-in and setup finish
     * logs the setupFriends event if its flag is not set yet.
     */
    static boolean isFriendsReady() {
        boolean isSignedIn = SignInManager.isSignedIn();
        if (!setupDone && isSignedIn && MeterApplication.isSetupFinished()) {
            if (!Analytics.isFlagSet("setupFriends")) {
                Analytics.logEvent("setupFriends");
            }
            setupDone = true;
        }
        return isSignedIn;
    }

    /**
     * Friends are notified when live sharing is on or the current workout already appears among
     * the user's shared runs.
     */
    static boolean canNotifyFriends() {
        return isFriendsReady() && (isShareLiveWorkouts() || findCurrentWorkoutRun() != null);
    }

    /**
     * Settings flags with their defaults when absent: weather false, live sharing and spoken
     * comments true.
     */
    static boolean isWeatherEnabled() {
        return settings.optBoolean("weather", false);
    }

    static void setWeatherEnabled(boolean enabled) {
        try {
            settings.put("weather", enabled);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static boolean isShareLiveWorkouts() {
        return settings.optBoolean("shareLiveWorkouts", true);
    }

    static void setShareLiveWorkouts(boolean enabled) {
        try {
            settings.put("shareLiveWorkouts", enabled);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static boolean isSpeakComments() {
        return settings.optBoolean("speakComments", true);
    }

    static void setSpeakComments(boolean enabled) {
        try {
            settings.put("speakComments", enabled);
            saveSettings();
        } catch (JSONException ignored) {
        }
    }

    static String getLocalLabel() {
        return localLabel;
    }

    /**
     * A non-empty label is stored; null or empty removes the key and clears localLabel. Without
     * preferences nothing changes.
     */
    static void setLocalLabel(String label) {
        SharedPreferences preferences = AppUtils.getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (AppUtils.isNotEmpty(label)) {
                localLabel = label;
                edit.putString("kUserDefaultsFriendsLocalLabel", label);
            } else {
                localLabel = null;
                edit.remove("kUserDefaultsFriendsLocalLabel");
            }
            edit.apply();
        }
    }

    /**
     * These read the current user's entry from getCurrentFriend and return null when there is none
     * or when signed out.
     */
    static String getCurrentRunUserId() {
        FriendProfile currentFriend = getCurrentFriend();
        return currentFriend != null ? currentFriend.getUserId() : null;
    }

    static String getCurrentEmail() {
        FriendProfile currentFriend = getCurrentFriend();
        return currentFriend != null ? currentFriend.getProfileName() : null;
    }

    static String getCurrentName() {
        FriendProfile currentFriend = getCurrentFriend();
        return currentFriend != null ? currentFriend.getFriendName() : null;
    }

    /**
     * Falls back to the email when the name is null or empty; for a name "" and email "a@b" it
     * returns "a@b".
     */
    static String getDisplayName() {
        String name = getCurrentName();
        return AppUtils.length(name) <= 0 ? getCurrentEmail() : name;
    }

    /**
     * Walks the whole list and returns the last entry whose isCompetitor() is true, or null when
     * none is or the user is signed out.
     */
    static FriendProfile getCurrentFriend() {
        ArrayList<FriendProfile> friendLists = getFriendLists();
        FriendProfile friendList = null;
        if (friendLists != null) {
            for (FriendProfile candidate : friendLists) {
                if (candidate.isCompetitor()) {
                    friendList = candidate;
                }
            }
        }
        return friendList;
    }

    // The current user's shared entry for the workout in progress.
    private static ServerRun findCurrentWorkoutRun() {
        // The local run ID comes from RunModel and must be valid in RunStore before the user's
        // runs are searched.
        FriendProfile currentFriend = getCurrentFriend();
        if (currentFriend != null) {
            int runId = RunModel.getRunId();
            if (RunStore.isValidRunId(runId)) {
                String uuid = RunStore.getUuid(runId);
                ArrayList<ServerRun> runs = currentFriend.getRuns();
                if (AppUtils.isNotEmpty(runs)) {
                    // When the local run has a UUID, only a UUID match counts; the runId loop
                    // below is reached only for a local run without a UUID.
                    if (AppUtils.isNotEmpty(uuid)) {
                        for (ServerRun friend : runs) {
                            String runUuid = friend.getRunUUID();
                            if (AppUtils.isNotEmpty(runUuid) && runUuid.equals(uuid)) {
                                return friend;
                            }
                        }
                        return null;
                    }
                    for (ServerRun friend : runs) {
                        if (friend.getRunId() == runId) {
                            return friend;
                        }
                    }
                }
            }
        }
        return null;
    }

    static TimePoint getLogInTime() {
        return logInTime;
    }

    static TimePoint getUsageTime() {
        return usageTime;
    }

    static TimePoint getShareRunTime() {
        return shareRunTime;
    }

    static TimePoint getAddCommentRunTime() {
        return addCommentRunTime;
    }

    static TimePoint getAcceptInvitationTime() {
        return acceptInvitationTime;
    }

    static TimePoint getInviteEmailTime() {
        return inviteEmailTime;
    }

    static TimePoint getInviteMessageTime() {
        return inviteMessageTime;
    }

    static TimePoint getInviteShareTime() {
        return inviteShareTime;
    }

    static void notifyTabBadge() {
        NotificationCenter.fire("FriendsUpdateTabBadgeNotification");
    }

    /**
     * Both return null when signed out, so callers must check; after initFriends the snapshot
     * itself is not null.
     */
    static ArrayList<FriendProfile> getFriendLists() {
        return isFriendsReady() ? snapshot.friends : null;
    }

    static ArrayList<ServerRun> getRuns() {
        return isFriendsReady() ? snapshot.runs : null;
    }

    /**
     * Despite its name, returns the sum of getCommentCount() over all runs, or 0 when signed out.
     */
    static int countRuns() {
        ArrayList<ServerRun> runs = getRuns();
        int count = 0;
        if (runs != null) {
            for (ServerRun friend : runs) {
                count += friend.getCommentCount();
            }
        }
        return count;
    }

    /**
     * Unlike getRuns, this searches the snapshot without the sign-in check and returns the first
     * run whose key matches.
     */
    static ServerRun findRun(ServerRun.RunKey runKey) {
        ArrayList<ServerRun> runs = snapshot.runs;
        if (AppUtils.isNotEmpty(runs)) {
            for (ServerRun friend : runs) {
                if (friend.getRunKey().matches(runKey)) {
                    return friend;
                }
            }
        }
        return null;
    }

    static ServerRun.RunKey getPendingRunRef() {
        return pendingRunRef;
    }

    static void clearPendingRun() {
        pendingRunRef = null;
    }

    /**
     * Returns a drawable when the user's picture is cached. Otherwise it queues a download when
     * the profile has a picture URL and returns null; the cache listener fires
     * FriendsDownloadImageNotification when it loads, so callers ask again then.
     */
    static Drawable getProfileImage(String userId, String name, int size) {
        UserProfile profile = snapshot.usersData.get(userId);
        if (profile != null) {
            String pictureUrl = profile.getPictureUrl();
            BitmapHolder image = imageCache.getImage(userId, pictureUrl);
            if (image != null) {
                return image.getDrawable(size);
            }
            if (AppUtils.isNotEmpty(pictureUrl)) {
                imageCache.queueImage(userId, pictureUrl);
            }
        }
        return null;
    }

    /**
     * Counts comments only when the current user has an email. Stored threads in both comment
     * tables are counted first, then any snapshot run whose hash was not seen in the tables, so a
     * thread present in both is counted once.
     */
    static CommentCounts buildCommentCounts() {
        CommentCounts commentCounts = new CommentCounts();
        TimePoint now = TimePoint.now();
        String userId = getCurrentRunUserId();
        String email = getCurrentEmail();
        // A hash is added only after at least one comment object in its array was passed to
        // countComment.
        Set<String> countedHashes = new HashSet<>();
        if (AppUtils.isNotEmpty(email)) {
            SqlStatement dbStatement = new SqlStatement("SELECT commentsHash, commentsArray FROM runComments WHERE commentsArray IS NOT NULL AND commentsArray <> ''");
            while (dbStatement.step()) {
                String commentsHash = dbStatement.getString();
                JSONArray comments = dbStatement.getJsonArray();
                if (comments != null) {
                    int length = comments.length();
                    if (length > 0) {
                        for (int index = 0; index < length; index++) {
                            JSONObject comment = comments.optJSONObject(index);
                            if (comment != null) {
                                countComment(commentCounts, now, userId, email, comment);
                                countedHashes.add(commentsHash);
                            }
                        }
                    }
                }
            }
            dbStatement.close();
            dbStatement = new SqlStatement("SELECT commentsHash, commentsArray FROM runCommentsUUID WHERE commentsArray IS NOT NULL AND commentsArray <> ''");
            while (dbStatement.step()) {
                String commentsHash = dbStatement.getString();
                JSONArray comments = dbStatement.getJsonArray();
                if (comments != null) {
                    int length = comments.length();
                    if (length > 0) {
                        for (int index = 0; index < length; index++) {
                            JSONObject comment = comments.optJSONObject(index);
                            if (comment != null) {
                                countComment(commentCounts, now, userId, email, comment);
                                countedHashes.add(commentsHash);
                            }
                        }
                    }
                }
            }
            dbStatement.close();
            // Snapshot runs fill in threads not yet stored, such as runs from other devices, which
            // syncCommentHashes does not store.
            ArrayList<ServerRun> runs = getRuns();
            if (runs != null) {
                for (ServerRun friend : runs) {
                    if (!countedHashes.contains(friend.getCommentsHash())) {
                        JSONArray commentsArray = friend.getCommentsArray();
                        if (commentsArray != null) {
                            int length = commentsArray.length();
                            if (length > 0) {
                                for (int index = 0; index < length; index++) {
                                    JSONObject comment = commentsArray.optJSONObject(index);
                                    if (comment != null) {
                                        countComment(commentCounts, now, userId, email, comment);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return commentCounts;
    }

    /**
     * A comment counts when its userID equals the user's ID or its userEmail equals the email, and
     * its timestamp parses.
     */
    private static void countComment(CommentCounts commentCounts, TimePoint now, String userId, String email, JSONObject comment) {
        try {
            // getString throws when userID, userEmail or timestamp is missing, and the comment is
            // then skipped, even if the other field would have matched.
            if (comment.getString("userID").equals(userId) || comment.getString("userEmail").equals(email)) {
                TimePoint timestamp = AppUtils.parseDate(comment.getString("timestamp"));
                if (timestamp != null) {
                    // comments from the last 30 days
                    if (now.secondsSince(timestamp) < 2.592E6) {
                        commentCounts.recentComments++;
                    }
                    commentCounts.totalComments++;
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Thin wrappers; the listFriends branch of the callback and the poll timer call them.
     */
    static void syncComments() {
        syncCommentHashes();
    }

    static void markUsage() {
        saveUsageTime();
    }

    static void notifyComments() {
        notifyCommentOnWorkout();
    }

    static void onRunTimer() {
        onRunTick();
    }

    /**
     * Stores comment threads of this device's runs. A run with a UUID is stored in
     * runCommentsUUID; one without a UUID is stored in runComments only when it is recent and the
     * run still has local data. The maps decide whether to write, and a COUNT query decides
     * between UPDATE and INSERT.
     */
    private static void syncCommentHashes() {
        ArrayList<ServerRun> runs = getRuns();
        if (runs != null) {
            for (ServerRun friend : runs) {
                String runUuid = friend.getRunUUID();
                // All four must hold: this device's run, a UUID or the recent flag, and non-empty
                // comments and comment array.
                if (friend.isCurrentDevice() && (AppUtils.isNotEmpty(runUuid) || friend.isRecent()) && AppUtils.isNotEmpty(friend.getComments()) && AppUtils.isNotEmpty(friend.getCommentsArray())) {
                    String commentsHash = friend.getCommentsHash();
                    if (AppUtils.isNotEmpty(commentsHash)) {
                        boolean changed = false;
                        if (AppUtils.isNotEmpty(runUuid)) {
                            String storedHash = commentsHashByUUID.get(runUuid);
                            if (storedHash == null) {
                                commentsHashByUUID.put(runUuid, commentsHash);
                                changed = true;
                            } else if (!storedHash.equals(commentsHash)) {
                                commentsHashByUUID.put(runUuid, commentsHash);
                                changed = true;
                            }
                            if (changed) {
                                SqlStatement cached = SqlStatement.getCached("SELECT COUNT(*) FROM runCommentsUUID WHERE runUUID=?");
                                cached.bindString(runUuid);
                                cached.step();
                                int count = cached.getInt();
                                cached.resetAndDeactivate();
                                if (count > 0) {
                                    cached = SqlStatement.getCached("UPDATE runCommentsUUID SET commentsHash=?, commentsArray=? WHERE runUUID=?");
                                    cached.bindString(commentsHash);
                                    cached.bindJsonArray(friend.getCommentsArray());
                                    cached.bindString(runUuid);
                                    cached.step();
                                    cached.resetAndDeactivate();
                                    // After an update the loop moves to the next run, skipping the
                                    // insert below.
                                    continue;
                                }
                                cached = SqlStatement.getCached("INSERT INTO runCommentsUUID (runUUID, commentsHash, commentsArray) VALUES (?, ?, ?)");
                                cached.bindString(runUuid);
                                cached.bindString(commentsHash);
                                cached.bindJsonArray(friend.getCommentsArray());
                                cached.step();
                                cached.resetAndDeactivate();
                            }
                            // A run with a UUID never falls through to the run-ID path, even when
                            // nothing changed.
                            continue;
                        }
                        int runId = friend.getRunId();
                        // A run whose local data is gone is neither stored nor added to the map.
                        if (RunStore.hasRunData(runId)) {
                            String storedHash = commentsHashByRunId.get(runId);
                            if (storedHash == null) {
                                commentsHashByRunId.put(runId, commentsHash);
                                changed = true;
                            } else if (!storedHash.equals(commentsHash)) {
                                commentsHashByRunId.put(runId, commentsHash);
                                changed = true;
                            }
                            if (changed) {
                                SqlStatement cached = SqlStatement.getCached("SELECT COUNT(*) FROM runComments WHERE runID=?");
                                cached.bindInt(runId);
                                cached.step();
                                int count = cached.getInt();
                                cached.resetAndDeactivate();
                                if (count > 0) {
                                    cached = SqlStatement.getCached("UPDATE runComments SET commentsHash=?, commentsArray=? WHERE runID=?");
                                    cached.bindString(commentsHash);
                                    cached.bindJsonArray(friend.getCommentsArray());
                                    cached.bindInt(runId);
                                    cached.step();
                                    cached.resetAndDeactivate();
                                    continue;
                                }
                                cached = SqlStatement.getCached("INSERT INTO runComments (runID, commentsHash, commentsArray) VALUES (?, ?, ?)");
                                cached.bindInt(runId);
                                cached.bindString(commentsHash);
                                cached.bindJsonArray(friend.getCommentsArray());
                                cached.step();
                                cached.resetAndDeactivate();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets any request in this slot, then sends deleteUser; the callback's deleteUser branch
     * queues a sign-out and fires FriendsDeleteUserNotification.
     */
    static void requestFriendList(boolean reportErrors) {
        FriendsRequest friendsRequest = friendListRequest;
        if (friendsRequest != null) {
            friendsRequest.reset();
        }
        friendListRequest = new FriendsRequest();
        friendListRequest.setListener(requestCallback);
        friendListRequest.setReportErrors(reportErrors);
        friendListRequest.deleteUser();
    }

    /**
     * Sends updateUser with the given JSON; the callback fires FriendsUpdateUserNotification and
     * refreshes the list.
     */
    static void requestInvite(JSONObject user, boolean reportErrors) {
        FriendsRequest friendsRequest = inviteRequest;
        if (friendsRequest != null) {
            friendsRequest.reset();
        }
        inviteRequest = new FriendsRequest();
        inviteRequest.setListener(requestCallback);
        inviteRequest.setReportErrors(reportErrors);
        inviteRequest.updateUser(user);
    }

    /**
     * Sends updatePicture built from the drawable; the callback drops the cached picture and
     * refreshes the list.
     */
    static void requestAvatar (Drawable drawable, boolean reportErrors) {
        if (avatarRequest != null) {
            avatarRequest.reset ();
        }
        avatarRequest = new FriendsRequest ();
        avatarRequest.setListener (requestCallback);
        avatarRequest.setReportErrors (reportErrors);
        avatarRequest.updatePictureFromDrawable (drawable);
    }

    /**
     * Sends removeFriendship for userId; the callback fires FriendsRemoveFriendshipNotification.
     */
    static void requestShare(String userId, boolean reportErrors) {
        FriendsRequest friendsRequest = shareRequest;
        if (friendsRequest != null) {
            friendsRequest.reset();
        }
        shareRequest = new FriendsRequest();
        shareRequest.setListener(requestCallback);
        shareRequest.setReportErrors(reportErrors);
        shareRequest.removeFriendship(userId);
    }

    /**
     * Sends deleteComment for commentId on the run identified by runKey.
     */
    static void requestRunComments(ServerRun.RunKey runKey, String commentId, boolean reportErrors) {
        FriendsRequest friendsRequest = commentsRequest;
        if (friendsRequest != null) {
            friendsRequest.reset();
        }
        commentsRequest = new FriendsRequest();
        commentsRequest.setListener(requestCallback);
        commentsRequest.setReportErrors(reportErrors);
        commentsRequest.deleteComment(runKey, commentId);
    }

    /**
     * Shares the given run IDs with the live flag; it uses the same slot as requestNotification,
     * so each replaces the other.
     */
    static void requestNotificationForRuns (ArrayList<Integer> runIds, boolean shareLive, boolean reportErrors) {
        if (notificationRequest != null) {
            notificationRequest.reset();
        }
        notificationRequest = new FriendsRequest();
        notificationRequest.setListener (requestCallback);
        notificationRequest.setReportErrors (reportErrors);
        notificationRequest.shareRuns (runIds, shareLive);
    }

    /**
     * Sends addComment with the comment text for the run.
     */
    static void requestRunCommentsFor (ServerRun.RunKey runRef, String comment, boolean reportErrors) {
        if (runRequest != null) {
            runRequest.reset ();
        }
        runRequest = new FriendsRequest ();
        runRequest.setListener (requestCallback);
        runRequest.setReportErrors (reportErrors);
        runRequest.addComment (runRef, comment);
    }

    /**
     * Sends stopSharingAllRuns; the callback fires its notification and refreshes the list.
     */
    static void requestSummary (boolean reportErrors) {
        if (summaryRequest != null) {
            summaryRequest.reset ();
        }
        summaryRequest = new FriendsRequest ();
        summaryRequest.setListener (requestCallback);
        summaryRequest.setReportErrors (reportErrors);
        summaryRequest.stopSharingAllRuns ();
    }

    /**
     * Sends stopSharingRun for the run; the callback fires its notification and refreshes the
     * list.
     */
    static void requestView (ServerRun.RunKey runRef, boolean reportErrors) {
        if (viewRequest != null) {
            viewRequest.reset ();
        }
        viewRequest = new FriendsRequest ();
        viewRequest.setListener (requestCallback);
        viewRequest.setReportErrors (reportErrors);
        viewRequest.stopSharingRun (runRef);
    }

    /**
     * Accepts only VIEW intents whose notifyKind is one of the four friends kinds; any other
     * intent gives null.
     */
    static JumpTarget parseJumpIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction ();
            if (action != null && action.equals ("android.intent.action.VIEW")) {
                // A missing notifyKind extra falls back to the code of None, which reaches the
                // default branch and yields null.
                NotificationType kind = NotificationType.fromCode (intent.getIntExtra (NotificationBuilder.extraKey ("notifyKind"), NotificationType.None.getCode ()));
                if (kind != null) {
                    switch (kind) {
                        case FriendsStart:
                        case FriendsDone:
                        case FriendsCommentRun:
                        case FriendsCommentPhoto:
                            JumpTarget target = new JumpTarget ();
                            target.notifyKind = kind;
                            target.notifyMessage = intent.getStringExtra (NotificationBuilder.extraKey ("notifyMessage"));
                            target.userId = intent.getStringExtra (NotificationBuilder.extraKey ("runUserID"));
                            // A run UUID takes priority; the instance ID and run ID are read only
                            // when it is missing or empty.
                            String runUUID = intent.getStringExtra (NotificationBuilder.extraKey ("runUUID"));
                            if (AppUtils.isNotEmpty (runUUID)) {
                                target.runUuid = runUUID;
                                return target;
                            }
                            String encoded = intent.getStringExtra (NotificationBuilder.extraKey ("runAppInstanceIDEncoded"));
                            if (encoded != null) {
                                target.appInstanceId = AppUtils.decodeAppInstanceId (encoded);
                            }
                            target.runId = intent.getIntExtra (NotificationBuilder.extraKey ("runID"), -1);
                            return target;
                        default:
                            break;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does nothing when signed out. A fresh start reports distance 0.0 with a start message; a
     * resume reports the current total distance without a message.
     */
    static void startWorkout(boolean isResume) {
        if (isFriendsReady()) {
            // The timer is created only once; starting again while it exists keeps the existing
            // timer.
            if (pollTimer == null) {
                pollTimer = new RepeatingTimer(5.0, new RepeatingTimer.TimerListener() {
                    @Override
                    void onFire(RepeatingTimer repeatingTimer) {
                        FriendsManager.onRunTimer();
                    }
                });
            }
            if (isResume) {
                // On resume, splits already passed count as reported, so onRunTick announces only
                // the next one.
                RunModel.DistanceSplit split = RunModel.getDistanceSplit(refreshInterval);
                lastReportedMileage = split != null ? split.getCount() : 0;
                if (isShareLiveWorkouts()) {
                    Double distance = RunModel.getDistanceTotal();
                    if (distance != null) {
                        requestNotification (true, NotificationType.None, null, distance, -1.0);
                    }
                }
            } else {
                lastReportedMileage = 0;
                if (isShareLiveWorkouts()) {
                    String message = AppUtils.format(AppUtils.localize("FriendsStartWorkoutMessageFmt"), getDisplayName());
                    requestNotification (true, NotificationType.FriendsStart, message, 0.0, -1.0);
                }
            }
            // Comments made before this moment are never spoken.
            lastCommentNotifyTime = TimePoint.now();
        }
    }

    /**
     * Removes the user's cached picture so the next getProfileImage queues a new download; unknown
     * users are ignored.
     */
    static void reloadImage(String userId) {
        UserProfile profile = snapshot.usersData.get(userId);
        if (profile != null) {
            imageCache.removeImage(userId, profile.getPictureUrl());
        }
    }

    // Reports progress to friends each time a new split is completed.
    private static void onRunTick() {
        // Example: a split length of 1000 and a total of 2450 give a count of 2. If 2 is above the
        // last reported count, it becomes the new count and the update is sent for distance 2000.
        RunModel.DistanceSplit split = RunModel.getDistanceSplit(refreshInterval);
        if (split != null) {
            int count = split.getCount();
            if (count > lastReportedMileage) {
                lastReportedMileage = count;
                if (isFriendsReady() && isShareLiveWorkouts()) {
                    Double distance = RunModel.getDistanceTotal();
                    double time = -1.0;
                    double splitDistance;
                    double elapsed;
                    if (distance != null) {
                        double splitLength = split.getLength();
                        // Rounds the total down to the last completed split boundary.
                        splitDistance = Math.floor(distance / splitLength) * splitLength;
                        ValueSource runData = RunStore.dataList(RunModel.getRunId());
                        if (runData != null) {
                            time = runData.countAtDistance(splitDistance);
                            elapsed = RunModel.getElapsedTime();
                            // Reports the smaller of the run data's count at the boundary and the
                            // elapsed time; without run data, -1.0 is sent for both time values.
                            if (!(time > elapsed)) {
                                elapsed = time;
                            }
                        } else {
                            elapsed = time;
                        }
                    } else {
                        splitDistance = -1.0;
                        elapsed = -1.0;
                    }
                    requestNotification(false, NotificationType.None, null, splitDistance, elapsed);
                }
            }
        }
        // Refreshes on the first tick and then at most once per 60 seconds after the last reply;
        // refreshFriendsRequest skips this while a refresh is still pending.
        if (lastFetchTime == 0.0 || TimePoint.nowSeconds() - lastFetchTime >= 60.0) {
            refreshFriendsRequest();
        }
    }

    private static int getRunsLimit() {
        return snapshot.runsLimit;
    }

    /**
     * Returns up to runsLimit IDs of runs with pathOnly=0 and import=0. While a run is running or
     * stopped, its own ID is left out.
     */
    private static ArrayList<Integer> queryRecentRunIds() {
        ArrayList<Integer> runIds = new ArrayList<>();
        RunState runState = RunModel.getRunState();
        int runId;
        if (runState != RunState.Running && runState != RunState.Stopped) {
            runId = -1;
        } else {
            runId = RunModel.getRunId();
        }
        if (RunStore.isValidRunId(runId)) {
            SqlStatement dbStatement = new SqlStatement("SELECT runID FROM run WHERE pathOnly=0 AND import=0 AND runID<>? ORDER BY startTime DESC LIMIT ?");
            dbStatement.bindInt(runId);
            dbStatement.bindInt(getRunsLimit());
            while (dbStatement.step()) {
                // Inserting at index 0 reverses the DESC order, so the list runs from oldest to
                // newest.
                runIds.add(0, Integer.valueOf(dbStatement.getInt()));
            }
            dbStatement.close();
        } else {
            SqlStatement dbStatement = new SqlStatement("SELECT runID FROM run WHERE pathOnly=0 AND import=0 ORDER BY startTime DESC LIMIT ?");
            dbStatement.bindInt(getRunsLimit());
            while (dbStatement.step()) {
                runIds.add(0, Integer.valueOf(dbStatement.getInt()));
            }
            dbStatement.close();
        }
        return runIds;
    }

    /**
     * Stops the timer, then sends a last update with -1.0 for distance and time when live sharing
     * is on or the current run is already shared.
     */
    static void finishWorkout() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (isFriendsReady() && (isShareLiveWorkouts() || findCurrentWorkoutRun() != null)) {
            requestNotification (true, NotificationType.None, null, -1.0, -1.0);
        }
    }

    /**
     * Sends the done message only when canNotifyFriends holds; the live flag follows
     * isLiveSharing.
     */
    static void notifyWorkoutDone() {
        if (canNotifyFriends()) {
            String message = AppUtils.format(AppUtils.localize("FriendsDoneWorkoutMessageFmt"), getDisplayName());
            requestNotification (isLiveSharing(), NotificationType.FriendsDone, message, -1.0, -1.0);
        }
    }

    /**
     * Always shares just the current RunModel run ID, and never reports errors. Because it shares
     * the notification slot, a new call resets one still in flight.
     */
    private static void requestNotification(boolean isLiveSharing, NotificationType notificationType, String message, double distance, double time) {
        if (notificationRequest != null) {
            notificationRequest.reset();
        }
        notificationRequest = new FriendsRequest();
        notificationRequest.setListener(requestCallback);
        notificationRequest.setReportErrors(false);
        ArrayList<Integer> runIds = new ArrayList<>();
        runIds.add(Integer.valueOf(RunModel.getRunId()));
        notificationRequest.shareRunsWithNotification(runIds, isLiveSharing, notificationType, message, distance, time);
    }

    /**
     * Speaks comments by others on the current user's shared run, only while the run is running
     * and spoken comments are on.
     */
    private static void notifyCommentOnWorkout() {
        if (!isSpeakComments()) {
            return;
        }
        if (RunModel.getRunState() != RunState.Running) {
            return;
        }
        // When no baseline exists yet, the first call sets it to now, so older comments are not
        // spoken.
        if (lastCommentNotifyTime == null) {
            lastCommentNotifyTime = TimePoint.now();
        }
        FriendProfile currentFriend = getCurrentFriend();
        if (currentFriend == null) {
            return;
        }
        int runId = RunModel.getRunId();
        String uuid = RunStore.getUuid(runId);
        // Uses the UUID key when the local run has one, otherwise this device's instance ID with
        // the run ID.
        ServerRun friend = findRun(AppUtils.isNotEmpty(uuid) ? new ServerRun.RunKey(currentFriend.getUserId(), uuid) : new ServerRun.RunKey(currentFriend.getUserId(), AppUtils.appInstanceId, runId));
        if (friend != null) {
            ArrayList<ServerRun.RunComment> comments = friend.getComments();
            if (comments != null) {
                for (ServerRun.RunComment runComment : comments) {
                    // Each new comment moves the baseline to its timestamp; with comments in time
                    // order, this speaks each one once.
                    if (lastCommentNotifyTime.compareInstant(runComment.getTimestamp()) < 0 && !runComment.isCurrentUser()) {
                        String message = AppUtils.format(AppUtils.localize("FriendsCommentOnYourWorkoutMessageFmt"), runComment.getNameWithMe(false));
                        Announcements.speakMessage(runComment.getText(), message);
                        lastCommentNotifyTime = runComment.getTimestamp();
                    }
                }
            }
        }
    }

    /**
     * These return the live lists loaded by loadStatItems, or null after clearState.
     */
    static ArrayList<MetricType4> getSummaryStats() {
        return summaryStatsItems;
    }

    static ArrayList<MetricType4> getWorkoutStats() {
        return workoutStatsItems;
    }

    static ArrayList<MetricType4> getDetailStatsItems() {
        return detailStatsItems;
    }

    /**
     * Used by loadStatItems when settings has no stored summary list. Cycling and other activity
     * types get the same items in a different order.
     */
    static ArrayList<MetricType4> defaultSummaryStats() {
        ArrayList<MetricType4> arrayList = new ArrayList<>();
        if (ActivityTypeInfo.getCurrentType() == ActivityType.Cycle) {
            arrayList.add(MetricType4.Comments);
            arrayList.add(MetricType4.RunTime);
            arrayList.add(MetricType4.Distance);
            arrayList.add(MetricType4.Ascent);
            arrayList.add(MetricType4.AverageSpeedPace);
            arrayList.add(MetricType4.Steps);
            arrayList.add(MetricType4.AverageHeartRate);
            arrayList.add(MetricType4.Calories);
            arrayList.add(MetricType4.FastestSpeedPace);
            arrayList.add(MetricType4.AverageCycleCadence);
            arrayList.add(MetricType4.Power);
            arrayList.add(MetricType4.AveragePower);
            arrayList.add(MetricType4.PowerOutput);
            arrayList.add(MetricType4.AverageStepCadence);
            arrayList.add(MetricType4.Temperature);
        } else {
            arrayList.add(MetricType4.Comments);
            arrayList.add(MetricType4.RunTime);
            arrayList.add(MetricType4.Distance);
            arrayList.add(MetricType4.AverageSpeedPace);
            arrayList.add(MetricType4.Steps);
            arrayList.add(MetricType4.AverageHeartRate);
            arrayList.add(MetricType4.Calories);
            arrayList.add(MetricType4.AverageStepCadence);
            arrayList.add(MetricType4.Ascent);
            arrayList.add(MetricType4.FastestSpeedPace);
            arrayList.add(MetricType4.AverageCycleCadence);
            arrayList.add(MetricType4.Power);
            arrayList.add(MetricType4.AveragePower);
            arrayList.add(MetricType4.PowerOutput);
            arrayList.add(MetricType4.Temperature);
        }
        return arrayList;
    }

    /**
     * Default live-workout list per activity type; both variants end with BatteryLevel.
     */
    static ArrayList<MetricType4> defaultWorkoutStats() {
        ArrayList<MetricType4> arrayList = new ArrayList<>();
        if (ActivityTypeInfo.getCurrentType() == ActivityType.Cycle) {
            arrayList.add(MetricType4.RunTime);
            arrayList.add(MetricType4.Distance);
            arrayList.add(MetricType4.Ascent);
            arrayList.add(MetricType4.SpeedPace);
            arrayList.add(MetricType4.AverageSpeedPace);
            arrayList.add(MetricType4.HeartRate);
            arrayList.add(MetricType4.AverageHeartRate);
            arrayList.add(MetricType4.Calories);
            arrayList.add(MetricType4.FastestSpeedPace);
            arrayList.add(MetricType4.CycleCadence);
            arrayList.add(MetricType4.AverageCycleCadence);
            arrayList.add(MetricType4.Power);
            arrayList.add(MetricType4.AveragePower);
            arrayList.add(MetricType4.PowerOutput);
            arrayList.add(MetricType4.Steps);
            arrayList.add(MetricType4.StepCadence);
            arrayList.add(MetricType4.AverageStepCadence);
            arrayList.add(MetricType4.Temperature);
            arrayList.add(MetricType4.BatteryLevel);
        } else {
            arrayList.add(MetricType4.RunTime);
            arrayList.add(MetricType4.Distance);
            arrayList.add(MetricType4.SpeedPace);
            arrayList.add(MetricType4.AverageSpeedPace);
            arrayList.add(MetricType4.Steps);
            arrayList.add(MetricType4.HeartRate);
            arrayList.add(MetricType4.AverageHeartRate);
            arrayList.add(MetricType4.Calories);
            arrayList.add(MetricType4.StepCadence);
            arrayList.add(MetricType4.AverageStepCadence);
            arrayList.add(MetricType4.Ascent);
            arrayList.add(MetricType4.FastestSpeedPace);
            arrayList.add(MetricType4.CycleCadence);
            arrayList.add(MetricType4.AverageCycleCadence);
            arrayList.add(MetricType4.Power);
            arrayList.add(MetricType4.AveragePower);
            arrayList.add(MetricType4.PowerOutput);
            arrayList.add(MetricType4.Temperature);
            arrayList.add(MetricType4.BatteryLevel);
        }
        return arrayList;
    }

    /**
     * Default detail list per activity type; cycling moves elevation and power items ahead of step
     * items.
     */
    static ArrayList<MetricType4> defaultDetailStats() {
        ArrayList<MetricType4> arrayList = new ArrayList<>();
        if (ActivityTypeInfo.getCurrentType() == ActivityType.Cycle) {
            arrayList.add(MetricType4.RunTime);
            arrayList.add(MetricType4.Distance);
            arrayList.add(MetricType4.FromAnyBMWTime);
            arrayList.add(MetricType4.RemainingDistance);
            arrayList.add(MetricType4.Calories);
            arrayList.add(MetricType4.Elevation);
            arrayList.add(MetricType4.Ascent);
            arrayList.add(MetricType4.Descent);
            arrayList.add(MetricType4.SpeedPace);
            arrayList.add(MetricType4.AverageSpeedPace);
            arrayList.add(MetricType4.FastestSpeedPace);
            arrayList.add(MetricType4.HeartRate);
            arrayList.add(MetricType4.AverageHeartRate);
            arrayList.add(MetricType4.MaximumHeartRate);
            arrayList.add(MetricType4.CycleCadence);
            arrayList.add(MetricType4.AverageCycleCadence);
            arrayList.add(MetricType4.MaximumCycleCadence);
            arrayList.add(MetricType4.Power);
            arrayList.add(MetricType4.AveragePower3Sec);
            arrayList.add(MetricType4.AveragePower20Sec);
            arrayList.add(MetricType4.AveragePower5Min);
            arrayList.add(MetricType4.AveragePower);
            arrayList.add(MetricType4.AdjustedPower);
            arrayList.add(MetricType4.PowerOutput);
            arrayList.add(MetricType4.PowerVariability);
            arrayList.add(MetricType4.PowerIntensity);
            arrayList.add(MetricType4.PowerScore);
            arrayList.add(MetricType4.PowerBalance);
            arrayList.add(MetricType4.AveragePowerBalance);
            arrayList.add(MetricType4.PeakPower20Sec);
            arrayList.add(MetricType4.PeakPower1Min);
            arrayList.add(MetricType4.PeakPower5Min);
            arrayList.add(MetricType4.PeakPower10Min);
            arrayList.add(MetricType4.PeakPower20Min);
            arrayList.add(MetricType4.PeakPower1Hr);
            arrayList.add(MetricType4.Steps);
            arrayList.add(MetricType4.StepCadence);
            arrayList.add(MetricType4.AverageStepCadence);
            arrayList.add(MetricType4.MaximumStepCadence);
            arrayList.add(MetricType4.Temperature);
            arrayList.add(MetricType4.BatteryLevel);
        } else {
            arrayList.add(MetricType4.RunTime);
            arrayList.add(MetricType4.Distance);
            arrayList.add(MetricType4.FromAnyBMWTime);
            arrayList.add(MetricType4.RemainingDistance);
            arrayList.add(MetricType4.Calories);
            arrayList.add(MetricType4.SpeedPace);
            arrayList.add(MetricType4.AverageSpeedPace);
            arrayList.add(MetricType4.FastestSpeedPace);
            arrayList.add(MetricType4.Steps);
            arrayList.add(MetricType4.StepCadence);
            arrayList.add(MetricType4.AverageStepCadence);
            arrayList.add(MetricType4.MaximumStepCadence);
            arrayList.add(MetricType4.HeartRate);
            arrayList.add(MetricType4.AverageHeartRate);
            arrayList.add(MetricType4.MaximumHeartRate);
            arrayList.add(MetricType4.Elevation);
            arrayList.add(MetricType4.Ascent);
            arrayList.add(MetricType4.Descent);
            arrayList.add(MetricType4.CycleCadence);
            arrayList.add(MetricType4.AverageCycleCadence);
            arrayList.add(MetricType4.MaximumCycleCadence);
            arrayList.add(MetricType4.Power);
            arrayList.add(MetricType4.AveragePower3Sec);
            arrayList.add(MetricType4.AveragePower20Sec);
            arrayList.add(MetricType4.AveragePower5Min);
            arrayList.add(MetricType4.AveragePower);
            arrayList.add(MetricType4.AdjustedPower);
            arrayList.add(MetricType4.PowerOutput);
            arrayList.add(MetricType4.PowerVariability);
            arrayList.add(MetricType4.PowerIntensity);
            arrayList.add(MetricType4.PowerScore);
            arrayList.add(MetricType4.PowerBalance);
            arrayList.add(MetricType4.AveragePowerBalance);
            arrayList.add(MetricType4.PeakPower20Sec);
            arrayList.add(MetricType4.PeakPower1Min);
            arrayList.add(MetricType4.PeakPower5Min);
            arrayList.add(MetricType4.PeakPower10Min);
            arrayList.add(MetricType4.PeakPower20Min);
            arrayList.add(MetricType4.PeakPower1Hr);
            arrayList.add(MetricType4.Temperature);
            arrayList.add(MetricType4.BatteryLevel);
        }
        return arrayList;
    }

    /**
     * An Azure URL takes priority and returns true even if it never links. Otherwise the link is
     * treated as an invitation: the UI is enabled, then the invitation is accepted at once when
     * signed in or the connect screen's check runs; returns false when no invite is pending or the
     * app is not ready.
     */
    static boolean handleUri(Uri uri) {
        String uriString = uri.toString();
        String azureUrl = AzureConnector.parseAzureUrl(uriString);
        if (AppUtils.length(azureUrl) > 0) {
            azureConnector = new AzureConnector();
            azureConnector.setAzureUrl(azureUrl);
            azureConnector.checkAzure();
            return true;
        }
        FriendInvitation.handleInviteLink(uriString);
        if (FriendInvitation.hasPendingInvite() && MeterApplication.isReady()) {
            if (!isUIEnabled()) {
                setFriendsUIEnabled(true);
            }
            if (isFriendsReady()) {
                MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                    @Override
                    void run(MeterBaseActivity activityHelper) {
                        new FriendInvitation().acceptInvitation(activityHelper);
                    }
                });
            } else {
                FriendsConnectActivity.checkInvitation();
            }
            return true;
        }
        return false;
    }

    /**
     * A null connector or an unmatched hash gives false.
     */
    static boolean isAzureLinked() {
        AzureConnector connector = azureConnector;
        return connector != null && connector.linked;
    }

    /**
     * Union of the three lists; an item in more than one list appears once.
     */
    static Set<MetricType4> getAllStatItems() {
        Set<MetricType4> statItems = new HashSet<>(getSummaryStats());
        statItems.addAll(getWorkoutStats());
        statItems.addAll(getDetailStatsItems());
        return statItems;
    }

    /**
     * A null time removes the run's entry; otherwise the time is stored as a UTC string. Settings
     * are saved in both cases.
     */
    static void setServerViewTime(TimePoint dateTime, ServerRun friend) {
        String key = friend.getKey();
        if (dateTime == null) {
            serverRunViewTimes.remove(key);
        } else {
            String formatUtcDate = SqlStatement.formatUtcDate(dateTime);
            try {
                serverRunViewTimes.put(key, formatUtcDate);
            } catch (JSONException e) {
                AppLog.logFormatted("Friends.setViewTime", "exception, %s", e.toString());
            }
        }
        saveViewTimes();
    }

    /**
     * Returns null when the run has no stored time; otherwise the stored UTC string is parsed.
     */
    static TimePoint getViewTime(ServerRun friend) {
        String key = friend.getKey();
        if (!serverRunViewTimes.has(key)) {
            return null;
        }
        return SqlStatement.parseUtcDate(serverRunViewTimes.optString(key));
    }

    // Drops view times of runs that are no longer in the friends list.
    private static void pruneViewTimes() {
        // Keeps only keys of runs in the current snapshot. If nothing was dropped the counts match
        // and nothing is saved; if any key was dropped, the pruned object replaces the old one in
        // both the field and settings.
        JSONObject viewTimes = serverRunViewTimes;
        JSONObject prunedViewTimes = new JSONObject();
        ArrayList<ServerRun> runs = snapshot.runs;
        if (AppUtils.isNotEmpty(runs)) {
            for (ServerRun friend : runs) {
                String key = friend.getKey();
                if (viewTimes.has(key)) {
                    String viewTime = viewTimes.optString(key);
                    try {
                        prunedViewTimes.put(key, viewTime);
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        if (viewTimes.length() != prunedViewTimes.length()) {
            serverRunViewTimes = prunedViewTimes;
            try {
                settings.put("serverRunViewTimes", prunedViewTimes);
                saveViewTimes();
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Unsubscribes the app listener, nulls the loaded data, resets and drops every request slot,
     * stops the timer and detaches the image cache listener. Fields not handled here, such as
     * friendsUIEnabled, azureConnector and lastFetchTime, keep their values.
     */
    static void clearState() {
        if (appEventListener != null) {
            NotificationCenter.unsubscribeAll(appEventListener);
            appEventListener = null;
        }
        settings = null;
        summaryStatsItems = null;
        workoutStatsItems = null;
        detailStatsItems = null;
        snapshot = null;
        serverRunViewTimes = null;
        commentsHashByUUID = null;
        commentsHashByRunId = null;
        if (runRequest != null) {
            runRequest.reset();
            runRequest = null;
        }
        if (commentsRequest != null) {
            commentsRequest.reset();
            commentsRequest = null;
        }
        if (friendListRequest != null) {
            friendListRequest.reset();
            friendListRequest = null;
        }
        if (refreshRequest != null) {
            refreshRequest.reset();
            refreshRequest = null;
        }
        if (shareRequest != null) {
            shareRequest.reset();
            shareRequest = null;
        }
        if (notificationRequest != null) {
            notificationRequest.reset();
            notificationRequest = null;
        }
        if (summaryRequest != null) {
            summaryRequest.reset();
            summaryRequest = null;
        }
        if (viewRequest != null) {
            viewRequest.reset();
            viewRequest = null;
        }
        if (avatarRequest != null) {
            avatarRequest.reset();
            avatarRequest = null;
        }
        if (inviteRequest != null) {
            inviteRequest.reset();
            inviteRequest = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (imageCache != null) {
            imageCache.setListener(null);
            imageCache = null;
        }
        pendingRunRef = null;
        lastCommentNotifyTime = null;
        logInTime = null;
        logOutTime = null;
        usageTime = null;
        shareRunTime = null;
        addCommentRunTime = null;
        acceptInvitationTime = null;
        inviteEmailTime = null;
        inviteMessageTime = null;
        inviteShareTime = null;
        localLabel = null;
    }

    /**
     * An exception gives a formatted message with its text; otherwise the server's text is used,
     * or the generic message when that text is empty.
     */
    private static AlertContent buildErrorAlert(FriendsRequest.FriendsResponse result) {
        Exception exception = result.getException();
        String title;
        String message;
        if (exception != null) {
            title = AppUtils.localize("FriendsErrorTitle");
            message = AppUtils.format(AppUtils.localize("FriendsErrorMessageFmt"), exception.toString());
        } else {
            title = AppUtils.localize("FriendsErrorTitle");
            String resultMessage = result.getText();
            // Text longer than 512 characters is cut down to 512.
            if (AppUtils.length(resultMessage) > 512) {
                resultMessage = AppUtils.truncate(resultMessage, 512);
            }
            message = AppUtils.length(resultMessage) <= 0 ? AppUtils.localize("FriendsErrorMessage") : resultMessage;
        }
        return new AlertContent(title, message);
    }

    /**
     * Builds the strings now and queues a one-button dialog for the next available activity.
     */
    static void showErrorAlert(final FriendsRequest.FriendsResponse result) {
        final AlertContent alertContent = buildErrorAlert(result);
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(MeterBaseActivity activityHelper) {
                AppAlertDialog appAlertDialog = new AppAlertDialog(activityHelper);
                appAlertDialog.setTitle(alertContent.title);
                appAlertDialog.setMessage(alertContent.message);
                appAlertDialog.setPositiveLabel(AppUtils.localize("OK"));
                appAlertDialog.show();
            }
        });
    }

    /**
     * A null title uses the default; a null detail uses the generic message instead of the
     * formatted one.
     */
    static void showError(String title, String detail) {
        final String alertTitle = title == null ? AppUtils.localize("FriendsErrorTitle") : title;
        final String alertMessage = detail != null ? AppUtils.format(AppUtils.localize("FriendsErrorMessageFmt"), detail) : AppUtils.localize("FriendsErrorMessage");
        MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(MeterBaseActivity activityHelper) {
                AppAlertDialog appAlertDialog = new AppAlertDialog(activityHelper);
                appAlertDialog.setTitle(alertTitle);
                appAlertDialog.setMessage(alertMessage);
                appAlertDialog.setPositiveLabel(AppUtils.localize("OK"));
                appAlertDialog.show();
            }
        });
    }

    /**
     * Shows once until handleAppActive resets the flag; force shows it anyway. The flag is set
     * when the dialog is queued, not when it appears.
     */
    static void showDownAlert(boolean force) {
        if (force || !downAlertShown) {
            MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                @Override
                void run(MeterBaseActivity activityHelper) {
                    AppAlertDialog alertDialog = new AppAlertDialog(activityHelper);
                    alertDialog.setTitle(AppUtils.localize ("FriendsDownTitle"));
                    alertDialog.setMessage(AppUtils.localize ("FriendsDownMessage"));
                    alertDialog.setPositiveLabel(AppUtils.localize ("OK"));
                    alertDialog.show();
                }
            });
            downAlertShown = true;
        }
    }

    /**
     * A finished refresh is discarded and a new one started, while one still pending is kept, so
     * repeated calls never stack requests. Its reply takes the listFriends branch of the shared
     * callback.
     */
    static void refreshFriendsRequest() {
        if (refreshRequest != null && !refreshRequest.isRequestPending()) {
            refreshRequest.reset();
            refreshRequest = null;
        }
        if (refreshRequest == null) {
            refreshRequest = new FriendsRequest();
            refreshRequest.setListener(requestCallback);
            refreshRequest.listFriends(null);
        }
    }
}
