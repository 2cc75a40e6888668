/*
 * Turns GPS fixes into running speed samples. setContext registers this object for GPS updates at
 * most once a second, with no distance threshold, delivered on the main looper. onLocationChanged
 * stores each fix that reports a speed, getSample returns the latest one, and release unregisters
 * the listener. The stateful methods are synchronized, so the main-thread callback and readers on
 * other threads share one lock.
 */
package app.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.feature.SampleSource;
import app.logging.Logger;
import units.Speed;

/**
 * Reference running speed taken from the phone's GPS. Location updates start with setContext and
 * stop with release; the sample is the speed of the latest fix that carried one.
 */
public class RunActivityConfig implements SampleSource, LocationListener {

    /**
     * Null before setContext, after release, or when the system has no location service, which is
     * why release checks it first.
     */
    private LocationManager locationManager;

    /**
     * Null until a fix with a speed arrives; release leaves it set, so the last sample is still
     * returned after updates stop.
     */
    private Sample lastSample;

    @SuppressLint("MissingPermission")
    public synchronized void setContext(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Logger.warn("RunActivityConfig", "setContext no location service");
            return;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // A SecurityException means the location permission is missing; either failure is only
            // logged, updates never start, and the manager stays set.
            Logger.warn("RunActivityConfig", "setContext cannot request location", e.getMessage());
        }
    }

    public synchronized void release() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    @Override
    public synchronized Sample getSample() {
        return lastSample;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if (location.hasSpeed()) {
            lastSample = new Sample(location.getTime(), Speed.fromMps(location.getSpeed()));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
