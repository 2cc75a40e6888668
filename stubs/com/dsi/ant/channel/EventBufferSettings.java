/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.EventBufferSettings (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

/**
 * How long the adapter buffers events before it sends them; 0 ms sends them at once.
 */
public final class EventBufferSettings {

    private final int bufferTimeMillis;

    public EventBufferSettings(int bufferTimeMillis) {
        this.bufferTimeMillis = bufferTimeMillis;
    }

    @Override
    public String toString() {
        return "Event buffer settings: time=" + bufferTimeMillis + " ms";
    }
}
