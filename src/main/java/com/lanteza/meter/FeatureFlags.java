/*
 * Build and licence switches that all return false; setDemoMode ignores its argument.
 */
package com.lanteza.meter;

final class FeatureFlags {
    static boolean isDebugBuild() {
        return false;
    }

    static boolean isTestBuild() {
        return false;
    }

    static boolean isTrial() {
        return false;
    }

    static boolean isPremium() {
        return false;
    }

    static void setDemoMode(boolean z) {
    }
}
