/*
 * Holds one Listener reference, replaced on each setListener call.
 */
package com.lanteza.meter;

final class ListenerHolder {
    static abstract class Listener {
    }

    private Listener listener = null;

    void setListener(Listener listener_) {
        listener = listener_;
    }

    void reset() {
    }
}
