/*
 * Builds a notification that opens the app when tapped. The constructor picks the target activity
 * from the notification kind and stores the message and kind as extras on an intent. putIntExtra
 * and putStringExtra can add more extras before build wraps that intent in a PendingIntent. build
 * then assembles the notification with the app-type icon, colour, channel and sound. Every extra
 * name gets the package-name prefix.
 */
package com.lanteza.meter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanteza.meter.cycle.R;

import java.lang.ref.WeakReference;

final class NotificationBuilder {
    /**
     * A null context from this reference makes build return null.
     */
    private final WeakReference<Context> contextRef;
    private final Intent intent;
    private final NotificationType kind;
    private final CharSequence message;

    private static String packagePrefix;

    private Context getContext() {
        return contextRef!= null ? contextRef.get() : null;
    }

    NotificationBuilder(Context context, NotificationType k, CharSequence msg) {
        contextRef = new WeakReference<>(context);
        kind = k;
        message = msg;

        // The four Friends kinds open SplashNotificationActivity as a view action and reuse an
        // existing top instance; every other kind opens SplashMainActivity as a main launch.
        switch (k) {
            case FriendsStart:
            case FriendsDone:
            case FriendsCommentRun:
            case FriendsCommentPhoto:
                intent = new Intent(context, SplashNotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction(Intent.ACTION_VIEW);
                break;

            default:
                intent = new Intent(context, SplashMainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                break;
        }

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The message extra is stored only when non-empty, while the kind code is always stored.
        if (AppUtils.isNotEmpty(msg)) {
            intent.putExtra(extraKey("notifyMessage"), msg);
        }

        intent.putExtra(extraKey("notifyKind"), k.getCode());
    }

    /**
     * Example: for package p, extraKey("notifyKind") gives "p.notifyKind". The prefix is computed
     * once and cached in a static.
     */
    static String extraKey(String value) {
        if (packagePrefix == null) {
            packagePrefix = MeterApplication.getContext().getPackageName() + ".";
        }
        return packagePrefix + value;
    }

    Notification build() {
        Notification notification = null;

        Context context = getContext();
        if (context != null) {
            int smallImageId;
            Bitmap smallImage;
            // The icon resource and large bitmap follow the app type; any type not listed gets the
            // icon_notify_runmeter pair.
            switch (AppUtils.getAppType()) {
                case Run5K:
                    smallImageId = R.drawable.icon_notify_runmeter5k;
                    smallImage = AppUtils.toBitmap(AppUtils.loadIcon("icon_title_runmeter5k.png"));
                    break;

                case Walk:
                    smallImageId = R.drawable.icon_notify_walkmeter;
                    smallImage = AppUtils.toBitmap(AppUtils.loadIcon("icon_title_walkmeter.png"));
                    break;

                case Cycle:
                    smallImageId = R.drawable.icon_notify_cyclemeter;
                    smallImage = AppUtils.toBitmap(AppUtils.loadIcon("icon_title_cyclemeter.png"));
                    break;

                default:
                    smallImageId = R.drawable.icon_notify_runmeter;
                    smallImage = AppUtils.toBitmap(AppUtils.loadIcon("icon_title_runmeter.png"));
                    break;
            }

            String title = AppUtils.getAppName();

            // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take on this intent's
            // extras, and every notification built here uses request code 0. Extras added after
            // this call do not reach this notification.
            PendingIntent notificationIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The channel is created before the builder refers to its id.
            kind.createChannel();

            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, kind.getChannelId());
            builder.setAutoCancel(true);
            builder.setSmallIcon(smallImageId);
            builder.setLargeIcon(smallImage);
            builder.setContentTitle(title);
            builder.setColor(Colors.activityColor(AppUtils.getAppType(), false));

            if (AppUtils.isNotEmpty(message)) {
                builder.setContentText(message);
                builder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(message));
            }

            // When the kind has its own sound, that URI is set and a different defaults mask is
            // passed than when it has none.
            Uri soundFile = kind.getSoundUri();
            if (soundFile != null) {
                builder.setSound(soundFile);
                builder.setDefaults(-2);
            } else {
                builder.setDefaults(-1);
            }

            builder.setContentIntent(notificationIntent);

            notification = builder.build();
        }//end of if

        return notification;
    }

    /**
     * Call before build; the name gets the package prefix from extraKey.
     */
    void putIntExtra(String name, int value) {
        intent.putExtra(extraKey(name), value);
    }

    void putStringExtra(String name, String value) {
        intent.putExtra(extraKey(name), value);
    }

}
