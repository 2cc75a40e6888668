/*
 * Wraps one map camera update and a flag that callers set once they have applied it. The update is
 * built at construction from bounds with padding, from a full camera position, from a point and
 * zoom, or from a point alone.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

final class CameraUpdateHolder {
    private final CameraUpdate cameraUpdate;
    /**
     * Starts false and only markApplied changes it; nothing resets it, so the holder reports
     * applied from then on.
     */
    private boolean applied;

    CameraUpdateHolder(LatLngBounds bounds, int width, int height, int padding) {
        this.cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
    }

    CameraUpdateHolder(LatLng target, float zoom, float tilt, float bearing) {
        this.cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(target, zoom, tilt, bearing));
    }

    CameraUpdateHolder(LatLng coordinates, float zoom) {
        this.cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinates, zoom);
    }

    CameraUpdateHolder(LatLng coordinates) {
        this.cameraUpdate = CameraUpdateFactory.newLatLng(coordinates);
    }

    CameraUpdate getCameraUpdate() {
        return this.cameraUpdate;
    }


    boolean isApplied() {
        return this.applied;
    }

    void markApplied() {
        this.applied = true;
    }
}
