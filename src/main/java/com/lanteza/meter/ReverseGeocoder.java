/*
 * Resolves a latitude and longitude into one formatted address line on a background thread, then
 * reports back on the main thread through a listener. lookupAddress does nothing when no listener
 * is set. The background job asks Geocoder for at most one result and posts onResult with the
 * formatted text, or with null when nothing is found. Any exception posts onError instead. Each
 * posted callback reads the listener again, so calling setListener(null) before delivery drops the
 * outcome.
 */
package com.lanteza.meter;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;

final class ReverseGeocoder {
    private ReverseGeocoderListener listener;

    abstract static class ReverseGeocoderListener {
        abstract void onError(ReverseGeocoder reverseGeocoder, Exception exception);

        abstract void onResult(ReverseGeocoder reverseGeocoder, String str);
    }

    ReverseGeocoder() {
    }

    void lookupAddress(double latitude, double longitude) {
        if (listener != null) {
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 1 caps the result list at one address, and only index 0 is ever
                        // formatted.
                        List<Address> fromLocation = new Geocoder(MeterApplication.getContext()).getFromLocation(latitude, longitude, 1);
                        if (AppUtils.isNotEmpty(fromLocation)) {
                            final String addressText = AppUtils.formatAddress(fromLocation.get(0));
                            AppUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The listener may have been replaced or cleared between the
                                    // background work and this main-thread run, so it is checked
                                    // again here.
                                    if (listener != null) {
                                        listener.onResult(ReverseGeocoder.this, addressText);
                                    }
                                }
                            });
                            // Returning here keeps the null-result post below from also firing
                            // after a successful lookup.
                            return;
                        }
                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onResult(ReverseGeocoder.this, null);
                                }
                            }
                        });
                    } catch (Exception exception) {
                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(ReverseGeocoder.this, exception);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    void setListener(ReverseGeocoderListener reverseGeocoderListener) {
        listener = reverseGeocoderListener;
    }
}
