/*
 * Disabled settings hooks: isEnabled returns false, while init and reset do nothing.
 */
package com.lanteza.meter;

final class SettingsHelper {
    static boolean isEnabled() { return false; }
    static void init() {}
    static void reset() {}
}
