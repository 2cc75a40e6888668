/*
 * Feeds fixes from the Google Play services fused location provider into the LocationController
 * base. start subscribes to the app-foreground notification and asks for one-second updates. Each
 * delivered fix becomes a TrackPoint that is passed to the listener, stored as the last location
 * and sent to updateLocation. The started and locationUpdating flags guard the asynchronous
 * request, so a stop that arrives before the request completes still ends the updates. Each
 * foreground notification restarts elevation lookup and may queue a power-save or location-mode
 * warning dialog.
 */
package com.lanteza.meter;

import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

final class FusedLocationController extends LocationController {

    /**
     * These flags are shared by all controllers and set only when the dialog actually shows. After
     * that, no further warning of that kind is queued.
     */
    private static boolean locationMethodWarningShown;
    private static boolean powerSaveWarningShown;
    /**
     * Static, so once any controller matches the manufacturer, every later fix from every
     * controller gets the wall-clock time.
     */
    private static boolean useWallClockTimestamp;

    private FusedLocationProviderClient locationClient;
    /**
     * started follows start and stop calls. locationUpdating becomes true only after a request
     * succeeds, and it blocks a second request.
     */
    private boolean started;
    private boolean locationUpdating;
    private DelayedRunner notifier;
    private ValueSink activeListener;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(final LocationAvailability availability) {
            AppLog.logFormatted(
                    "LocationControllerFusedClient.onLocationAvailability",
                    "%s",
                    availability.toString()
            );
        }

        @Override
        public void onLocationResult(final LocationResult result) {
            List<Location> locations = result.getLocations();
            if (locations.size() > 0) {
                // The whole batch is dropped while a run is active. It is also dropped when only
                // mock locations are allowed and the first location's text form lacks "mock"; only
                // that first location is checked for the batch.
                if (RunModel.isRunActive() || ((AppUtils.mockLocationsOnly) && (!locations.get(0).toString().contains("mock")))) {
                    // these updates are skipped
                } else {
                    for (final Location item : result.getLocations()) {
                        // Each fix is paired with the current wall-clock time, which replaces the
                        // fix's own time stamp only when useWallClockTimestamp is set.
                        final TimePoint stamp = TimePoint.now();
                        final TrackPoint point = new TrackPoint(item, stamp, getElevation());
                        if (useWallClockTimestamp) {
                            point.setTimeStamp(stamp);
                        }
                        // The listener is called before the fix is stored, so during the callback
                        // getLastLocation still returns the previous fix.
                        final LocationListener2 listener = getListener();
                        if (listener != null) {
                            listener.onLocationChanged(FusedLocationController.this, point);
                        }

                        // The first fix received while no location is held also fires the
                        // receiving notification. Later fixes only replace the stored location.
                        if (getLastLocation() == null) {
                            setLocation(point);
                            NotificationCenter.fire("ModelLocationServicesReceivingNotification");
                        } else {
                            setLocation(point);
                        }
                        updateLocation(point);
                    }
                }
            } else {
                AppLog.logWithTag(
                        "LocationControllerFusedClient.onLocationResult",
                        "no locations"
                );
            }
        }
    };

    /**
     * Asks for an update every 1000 ms at priority 100, which the location library defines as high
     * accuracy.
     */
    private final LocationRequest locationRequest = new LocationRequest.Builder(1000L)
            .setPriority(100)
            .build();

    FusedLocationController() {
        // The match is case-insensitive, because both the manufacturer and the search text are
        // lower-cased before the substring test.
        if (Build.MANUFACTURER.toLowerCase().contains("BullittGroupLimited".toLowerCase())) {
            useWallClockTimestamp = true;
        }
        // location time stamps from this manufacturer are replaced by the wall clock
        if (useWallClockTimestamp) {
            AppLog.log("LocationControllerFusedClient.useWallClockTimestamp");
        }
    }

    /**
     * Leaves the client alone if none was created yet. It always stops elevation lookup and clears
     * locationUpdating, so a later requestLocationUpdates can ask again.
     */
    private void stopLocationUpdates() {
        final FusedLocationProviderClient client = locationClient;
        if (client != null) {
            client.removeLocationUpdates(locationCallback);
        }
        stopElevationLookup();
        locationUpdating = false;
    }

    /**
     * Called from the foreground notification. The power-save warning needs power-save mode on and
     * battery optimisation not ignored. The location-mode warning appears unless the mode is high
     * accuracy or sensors only.
     */
    private void checkPowerAndLocation() {
        startElevationLookup();
        if (!powerSaveWarningShown) {
            if (isPowerSaveMode()) {
                if (!isIgnoringBatteryOptimizations()) {
                    // The dialog is queued as an activity action because it needs an activity to
                    // show.
                    MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                        @Override
                        void run(MeterBaseActivity activity) {
                            final AppAlertDialog dialog = new AppAlertDialog(activity);
                            dialog.setTitle(AppUtils.localize("PowerSaveModeTitle"));
                            dialog.setMessage(AppUtils.localize("PowerSaveModeMessage"));
                            dialog.setPositiveLabel(AppUtils.localize("OK"));
                            dialog.show();
                            powerSaveWarningShown = true;
                        }
                    });
                }
            }
        }
        if (!locationMethodWarningShown) {
            final int locationMode = getLocationMode();
            if ((locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) && (locationMode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY)) {
                MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
                    @Override
                    void run(MeterBaseActivity activity) {
                        final AppAlertDialog dialog = new AppAlertDialog(activity);
                        dialog.setTitle(AppUtils.localize("LocationMethodTitle"));
                        dialog.setMessage(AppUtils.localize("LocationMethodMessage"));
                        dialog.setPositiveLabel(AppUtils.localize("OK"));
                        dialog.show();
                        locationMethodWarningShown = true;
                    }
                });
            }
        }
    }

    /**
     * The listener is kept in activeListener so that stop can unsubscribe exactly this instance.
     */
    private void registerForegroundListener() {
        activeListener = new ValueSink() {
            @Override
            public void put(String eventName, Object payload) {
                switch (eventName) {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        checkPowerAndLocation();
                        break;
                }
            }
        };
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", activeListener);
    }

    /**
     * Does nothing unless start has run and no successful request is active. The client is fetched
     * anew on each attempt. A SecurityException, which Android throws when location permission is
     * missing, is logged and leaves locationUpdating false.
     */
    private void requestLocationUpdates() {
        if (started) {
            if (!locationUpdating) {
                locationClient = LocationServices.getFusedLocationProviderClient(MeterApplication.getContext());
                try {
                    // The request is asynchronous, and its result arrives in the completion
                    // listener, possibly after stop has already run.
                    Task<Void> task = locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    task.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(final Task<Void> task) {
                            if (task.isSuccessful()) {
                                AppLog.logFormatted(
                                        "LocationControllerFusedClient.requestLocationUpdates",
                                        "success, manufacturer=\"%s\", model=\"%s\"",
                                        Build.MANUFACTURER,
                                        Build.MODEL
                                );
                                // If stop ran while the request was pending, the updates are
                                // removed again here so that no fixes keep arriving after stop.
                                if (!started) {
                                    stopLocationUpdates();
                                    return;
                                }
                                locationUpdating = true;
                                startElevationLookup();
                            } else {
                                // On failure locationUpdating stays false, so only a later call to
                                // requestLocationUpdates can retry.
                                Exception ex = task.getException();
                                if (ex != null) {
                                    AppLog.logFormatted(
                                            "LocationControllerFusedClient.requestLocationUpdates",
                                            "exception, %s",
                                            ex.toString()
                                    );
                                } else {
                                    AppLog.logWithTag(
                                            "LocationControllerFusedClient.requestLocationUpdates",
                                            "failure"
                                    );
                                }
                            }
                        }
                    });
                } catch (SecurityException ex) {
                    AppLog.logFormatted(
                            "LocationControllerFusedClient.requestLocationUpdates",
                            "exception, %s",
                            ex.toString()
                    );
                }
            }
        }
    }

    private void unregisterListener() {
        if (activeListener != null) {
            NotificationCenter.unsubscribeAll(activeListener);
            activeListener = null;
        }
    }

    @Override
    void start() {
        // Repeated start calls are ignored until stop. The foreground listener is registered
        // before updates are requested.
        if (!started) {
            started = true;
            notifier = new DelayedRunner();
            registerForegroundListener();
            requestLocationUpdates();
        }
    }

    @Override
    void stop() {
        // Updates and elevation lookup stop first, then the listener and the pending notifier
        // tasks go. started is cleared last, which lets a late request completion see the stop and
        // remove its updates.
        if (started) {
            stopLocationUpdates();
            unregisterListener();
            if (notifier != null) {
                notifier.cancelAll();
                notifier = null;
            }
            started = false;
        }
    }
}
