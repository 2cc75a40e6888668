/*
 * Holds eight independent boolean flags, each with a getter and a setter, plus hides queries that
 * read the same fields. Each setter writes its like-named field. hidesDistance, hidesFastest,
 * hidesElevation, hidesAltitude, hidesCalories, hidesLocation and hidesTemperature read what
 * setVisible, setPaused, setActive, setConnected, setMuted, setEnabled and setDirty stored. No
 * hides query reads the field that setReady writes.
 */
package com.lanteza.meter;

final class FeatureFlags2 {

    private boolean connected;
    private boolean enabled;
    private boolean ready;
    private boolean active;
    private boolean visible;
    private boolean muted;
    private boolean paused;
    private boolean dirty;

    /**
     * Four getters read a differently named field: isActive returns what setVisible stored,
     * isVisible what setActive stored, isConnected what setReady stored and isReady what
     * setConnected stored.
     */
    boolean isActive() {
        return visible;
    }

    boolean isConnected() {
        return ready;
    }

    boolean isDirty() {
        return dirty;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isMuted() {
        return muted;
    }

    boolean isPaused() {
        return paused;
    }

    boolean isReady() {
        return connected;
    }

    boolean isVisible() {
        return active;
    }

    void setActive(final boolean value) {
        active = value;
    }

    void setConnected(final boolean value) {
        connected = value;
    }

    void setDirty(final boolean value) {
        dirty = value;
    }

    void setEnabled(final boolean value) {
        enabled = value;
    }

    void setMuted(final boolean value) {
        muted = value;
    }

    void setPaused(final boolean value) {
        paused = value;
    }

    void setReady(final boolean value) {
        ready = value;
    }

    void setVisible(final boolean value) {
        visible = value;
    }

    // What each flag hides in a run's summaries, exports and graphs (RunStore.getRunFeatureFlags
    // sets them): distance and speed, fastest, ascent and descent, altitude, calories, location
    // and temperature.
    boolean hidesDistance() {
        return visible;
    }

    boolean hidesFastest() {
        return paused;
    }

    boolean hidesElevation() {
        return active;
    }

    boolean hidesAltitude() {
        return connected;
    }

    boolean hidesCalories() {
        return muted;
    }

    boolean hidesLocation() {
        return enabled;
    }

    boolean hidesTemperature() {
        return dirty;
    }
}
