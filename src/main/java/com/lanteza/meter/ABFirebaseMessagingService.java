/*
 * Turns an incoming push data message into a system notification. The numeric notifyKind picks a
 * NotificationType and notifyMessage supplies the text. Optional run identifiers from the payload
 * are attached as extras. A message is dropped silently if either required field is missing, if
 * its kind maps to NotificationType.None, or if a numeric field fails to parse.
 */
package com.lanteza.meter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class ABFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // The application context is needed both to build the notification and to reach the
        // notification service, so nothing can be shown while it is null.
        Context context = MeterApplication.getContext();
        if (context == null) {
            return;
        }

        Map<String, String> data = message.getData();

        String notifyKindStr = data.get("notifyKind");
        String notifyMessage = data.get("notifyMessage");

        if (notifyKindStr == null || notifyMessage == null) {
            return;
        }

        try {
            // If notifyKind is not numeric, the catch at the end of the method swallows the
            // NumberFormatException and the message is dropped.
            int notifyKindCode = Integer.parseInt(notifyKindStr);

            NotificationType kind = NotificationType.fromCode(notifyKindCode);
            if (kind == NotificationType.None) {
                return;
            }

            NotificationBuilder builder = new NotificationBuilder(
                context,
                kind,
                notifyMessage);

            
            String runUserID = data.get("runUserID");
            if (runUserID != null) {
                builder.putStringExtra("runUserID", runUserID);
            }

            String runAppInstanceIDEncoded = data.get("runAppInstanceIDEncoded");
            if (runAppInstanceIDEncoded != null) {
                builder.putStringExtra("runAppInstanceIDEncoded", runAppInstanceIDEncoded);
            }

            String runID = data.get("runID");
            if (runID != null) {
                // A non-numeric runID throws inside the same try, so the whole notification is
                // discarded, not just this extra.
                builder.putIntExtra("runID", Integer.parseInt(runID));
            }

            Notification notification = builder.build();

            NotificationManager manager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The kind's code is used as the notification id, so a later message of the same
                // kind replaces the earlier one instead of adding a second entry.
                manager.notify(kind.getCode(), notification);
            }
        } catch (NumberFormatException ex) {
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is only passed to the superclass; nothing here stores or forwards it.
        super.onNewToken(token);
    }
}
