package com.lanteza.meter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the geocoding vendor's key registry: the vendor SDK is not available, so the keys the
 * app registers are only kept by name.
 */
final class ServiceKeys {
    private ServiceKeys() {
    }

    static final class Registry {
        private static final Map<String, String> keys = new HashMap<>();

        private Registry() {
        }

        static void register(String name, String value, Context context) {
            keys.put(name, value);
        }
    }
}
