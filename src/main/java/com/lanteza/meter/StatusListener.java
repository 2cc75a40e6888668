package com.lanteza.meter;

/**
 * Callbacks for something that starts, updates and stops.
 */
interface StatusListener {
    void onStarted();

    void onUpdated();

    void onStopped();
}
