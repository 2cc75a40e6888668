/*
 * Maps integer codes to notification kinds and creates one Android notification channel per kind.
 * createChannel builds the channel from getChannelId, getChannelName, getImportance and
 * getSoundUri. It does nothing below API 26 or when this constant has already recorded its
 * channel. None has no id or name, so it never gets a channel. The four Friends kinds show a
 * badge, and three of them also play a custom sound taken from the app's raw resources.
 */
package com.lanteza.meter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.lanteza.meter.cycle.R;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

enum NotificationType {
    None(0),
    Time(1),
    Distance(2),
    BeginSplit(3),
    EndSplit(4),
    BeginInterval(5),
    EndInterval(6),
    Target(7),
    LowMemory(8),
    OnWorkout(9),
    Default(10),
    FriendsStart(11),
    FriendsDone(12),
    FriendsCommentRun(13),
    FriendsCommentPhoto(14);

    final private int code;
    /**
     * Filled once in the static initializer. Codes 0 to 14 map to the constants in declaration
     * order.
     */
    private static final SparseArray<NotificationType> byCode = new SparseArray<NotificationType>();

    NotificationType(int c) {
        code = c;
    }

    static {
        // Only the first constant for a given code is stored. The check matters only if two codes
        // ever collide.
        for (NotificationType status : EnumSet.allOf(NotificationType.class)) {
            if (byCode.get(status.getCode()) == null)
                byCode.put(status.getCode(), status);
        }
    }

    /**
     * SparseArray.get returns null for a code that was never stored, so callers get null for
     * unknown codes such as 15 or -1.
     */
    static NotificationType fromCode(int code) {
        return byCode.get(code);
    }

    int getCode() {
        return code;
    }

    /**
     * Each enum constant holds its own set, so contains(this) only ever checks whether this
     * constant has created its channel.
     */
    private final Set<NotificationType> createdChannels = new HashSet<>();

    void createChannel() {
        // Notification channels exist only from Android O (API 26) onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || createdChannels.contains(this))
            return;
        final String id = getChannelId();
        final String name = getChannelName();
        // None returns null here, and it is recorded as done so that later calls return straight
        // away.
        if (id == null || name == null) {
            createdChannels.add(this);
            return;
        }
        final Context ctx = MeterApplication.getContext();
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        // This return does not record the constant, so a later call tries again.
        if (manager == null)
            return;
        NotificationChannel channel = new NotificationChannel(id, getChannelName(), getImportance());
        // Badges are shown only for the Friends kinds.
        channel.setShowBadge(isFriendsType());
        Uri soundUri = getSoundUri();
        // FriendsStart, FriendsDone and FriendsCommentRun get a custom sound. Every other kind,
        // including FriendsCommentPhoto, keeps the channel's default sound.
        if (soundUri != null) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(soundUri, attrs);
        }
        manager.createNotificationChannel(channel);
        createdChannels.add(this);
    }

    /**
     * Builds an android.resource URI from the package name and the raw resource id. It returns
     * null when the package name is unavailable or when the kind has no sound.
     */
    Uri getSoundUri() {
        String packageName = MeterApplication.getAppPackageName();
        if (packageName == null)
            return null;
        final String prefix = "android.resource://" + packageName + "/";
        switch (this) {
            case FriendsStart:
                return Uri.parse(prefix + R.raw.gameon_active);
            case FriendsDone:
                return Uri.parse(prefix + R.raw.game_active);
            case FriendsCommentRun:
                return Uri.parse(prefix + R.raw.dance_loop_active);
        }
        return null;
    }

    private boolean isFriendsType() {
        switch (this) {
            case FriendsStart:
            case FriendsDone:
            case FriendsCommentRun:
            case FriendsCommentPhoto:
                return true;
        }
        return false;
    }

    /**
     * Below API 26 it returns the plain value 3. From API 26, LowMemory is raised to high
     * importance and None is set to none.
     */
    private int getImportance() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return 3;
        switch (this) {
            case None:
                return NotificationManager.IMPORTANCE_NONE;
            case LowMemory:
                return NotificationManager.IMPORTANCE_HIGH;
        }
        return NotificationManager.IMPORTANCE_DEFAULT;
    }

    /**
     * These strings become the channel ids that the system stores. None, through default, returns
     * null, and that makes createChannel skip it.
     */
    String getChannelId() {
        switch (this) {
            case Time:
                return "time";
            case Distance:
                return "distance";
            case BeginSplit:
                return "begin_split";
            case EndSplit:
                return "end_split";
            case BeginInterval:
                return "begin_interval";
            case EndInterval:
                return "end_interval";
            case Target:
                return "target";
            case LowMemory:
                return "low_memory";
            case OnWorkout:
                return "workout";
            case Default:
                return "default";
            case FriendsStart:
                return "friendsStart";
            case FriendsDone:
                return "friendsDone";
            case FriendsCommentRun:
                return "friendsComment";
            case FriendsCommentPhoto:
                return "friendsCommentPhoto";
            default:
                return null;
        }
    }

    /**
     * Each kind's name is a localized string looked up by key. None falls through to null.
     */
    private String getChannelName() {
        switch (this) {
            case Time:
                return AppUtils.localize("AutoMessageAtTimeInterval");
            case Distance:
                return AppUtils.localize("AutoMessageAtDistanceInterval");
            case BeginSplit:
                return AppUtils.localize("AnnouncementsSettingBeginSplit");
            case EndSplit:
                return AppUtils.localize("AnnouncementsSettingEndSplit");
            case BeginInterval:
                return AppUtils.localize("AnnouncementsSettingBeginInterval");
            case EndInterval:
                return AppUtils.localize("AnnouncementsSettingEndInterval");
            case Target:
                return AppUtils.localize("NotificationsTarget");
            case LowMemory:
                return AppUtils.localize("LowMemoryWarning");
            case OnWorkout:
                return AppUtils.localize("NotifyOnWorkout");
            case Default:
                return AppUtils.localize("Miscellaneous");
            case FriendsStart:
                return AppUtils.localize("FriendsStartWorkoutTitle");
            case FriendsDone:
                return AppUtils.localize("FriendsDoneWorkoutTitle");
            case FriendsCommentRun:
                return AppUtils.localize("FriendsCommentWorkoutTitle");
            case FriendsCommentPhoto:
                return AppUtils.localize("FriendsCommentPhotoTitle");
        }
        return null;
    }
}
