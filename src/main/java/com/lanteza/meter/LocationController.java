/*
 * Holds the current position set through setLocation, forwards points given to updateLocation to
 * an optional elevation lookup, and stores one listener; subclasses implement start and stop. The
 * lookup's callback stores the latest elevation delta and clears the lookup when calibration is
 * needed. Read-only helpers query power saving, battery optimisation, GPS provider state and
 * location mode from system services.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;

abstract class LocationController {

    /**
     * Null when no lookup is running; a non-null value keeps startElevationLookup from creating a
     * second one.
     */
    private ElevationCalibrator elevationLookup;

    private TrackPoint location;
    /**
     * Boxed so it stays null until the first delta arrives; it then holds the latest delta and
     * keeps it after the lookup stops.
     */
    private Double elevation;
    private LocationListener2 locationListener;

    Double getElevation() {
        return elevation;
    }

    void startElevationLookup() {
        if (!FeatureGate.isAvailable(Feature.ElevationLookup)) {
            return;
        }
        if (elevationLookup != null) {
            return;
        }
        elevationLookup = new ElevationCalibrator();
        final ElevationCalibrator.ElevationCallback elevationCallback = new ElevationCalibrator.ElevationCallback() {
            @Override
            void onCalibrationNeeded(final ElevationCalibrator calibrator) {
                // Drops the reference so a later startElevationLookup can create a new calibrator;
                // this calibrator is not cancelled here.
                elevationLookup = null;
            }

            @Override
            void onElevationDelta(final ElevationCalibrator calibrator, final double delta) {
                elevation = delta;
            }
        };
        elevationLookup.setListener(elevationCallback);
    }

    void stopElevationLookup() {
        if (elevationLookup != null) {
            // The callback is detached before cancelling, so this controller's callback is no
            // longer registered when the lookup is cancelled.
            elevationLookup.setListener(null);
            elevationLookup.cancelLookup();
            elevationLookup = null;
        }
    }

    /**
     * Points are forwarded only while a lookup is running; this does not change the stored
     * location.
     */
    void updateLocation(final TrackPoint trackPoint) {
        if (elevationLookup != null) {
            elevationLookup.onLocation(trackPoint);
        }
    }

    abstract void start();

    abstract void stop();

    LocationListener2 getListener() {
        return locationListener;
    }

    boolean isIgnoringBatteryOptimizations() {
        final PowerManager powerManager =
                (PowerManager) MeterApplication.getContext().getSystemService(Context.POWER_SERVICE);
        // Returns true when no PowerManager is available.
        return (powerManager == null) ||
                powerManager.isIgnoringBatteryOptimizations(MeterApplication.getAppPackageName());
    }

    @SuppressLint("ObsoleteSdkInt")
    boolean isPowerSaveMode() {
        final PowerManager powerManager =
                (PowerManager) MeterApplication.getContext().getSystemService(Context.POWER_SERVICE);
        return (powerManager != null) && powerManager.isPowerSaveMode();
    }

    boolean isGpsEnabled() {
        final LocationManager locationManager =
                (LocationManager) MeterApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing service or a SecurityException both yield false, and the exception is also
        // logged.
        if (locationManager == null) {
            return false;
        }
        boolean enabled;
        try {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (final SecurityException ex) {
            AppLog.logFormatted("LocationControllerFusedApi.gpsLocationProviderEnabled",
                    "exception, %s", ex.toString());
            return false;
        }
        return enabled;
    }

    TrackPoint getLastLocation() {
        return location;
    }

    /**
     * Both location getters return the same field, set by setLocation.
     */
    TrackPoint getCurrentLocation() {
        return location;
    }

    @SuppressLint("ObsoleteSdkInt")
    int getLocationMode() {
        // This value is kept when the setting cannot be found, so high accuracy is the fallback.
        int mode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        try {
            mode = Settings.Secure.getInt(MeterApplication.getContext().getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
        } catch (final Settings.SettingNotFoundException ex) {
            // ignore
        }
        return mode;
    }

    void setListener(final LocationListener2 listener) {
        locationListener = listener;
    }

    void setLocation(final TrackPoint trackPoint) {
        location = trackPoint;
    }

    static abstract class LocationListener2 {
        abstract void onLocationChanged(final LocationController controller,
                                        final TrackPoint trackPoint);
    }

}
