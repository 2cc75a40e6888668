/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.NetworkKey (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

/**
 * The 8-byte key of a private ANT network.
 */
public final class NetworkKey {

    private final byte[] key;

    public NetworkKey(byte[] key) {
        if (key == null || key.length != 8) {
            throw new IllegalArgumentException("A network key has 8 bytes");
        }
        this.key = key.clone();
    }

    /**
     * @return the key bytes
     */
    public byte[] a() {
        return key.clone();
    }
}
