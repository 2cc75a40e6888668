/*
 * A foreground service that the static helpers start and stop through the application context.
 * Each start posts a workout notification with id 1000 that names the current activity, the app
 * and the clock time. The service does not ask the system to restart it after it is killed.
 */
package com.lanteza.meter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public final class MeterService extends Service {

    private static Intent intentFor(Context ctx) {
        return new Intent(ctx, MeterService.class);
    }

    static void startMeterService() {
        Context ctx = MeterApplication.getContext();
        // Nothing is started or stopped when no application context exists.
        if (ctx == null) {
            return;
        }
        Intent intent = intentFor(ctx);
        // From API 26 a background start must use startForegroundService, and onStartCommand then
        // calls startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    static void stopMeterService() {
        Context ctx = MeterApplication.getContext();
        if (ctx == null) {
            return;
        }
        Intent intent = intentFor(ctx);
        // Any RuntimeException from stopService is swallowed, so stopping never throws.
        try {
            ctx.stopService(intent);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: returning null refuses every bind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Activity2 activity = RunModel.getCurrentActivity();
        // With no current activity, the notification text stays null.
        String text = null;
        if (activity != null) {
            text = AppUtils.format(
                    AppUtils.localize("AutoMessageCommaSepOnFmt"),
                    activity.getNameOrDefault(), AppUtils.getAppName(),
                    AppUtils.formatClock(TimePoint.now(), true));
        }
        startForeground(1000, new NotificationBuilder(this, NotificationType.OnWorkout, text).build());
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        AppLog.log("MeterService.onTaskRemoved");
    }
}
