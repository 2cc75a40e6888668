/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.ExtendedAssignment (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.message;

/**
 * The extended assignment flags of an assign channel message.
 */
public final class ExtendedAssignment {

    private static final int BACKGROUND_SCANNING = 0x01;

    private int flags;

    public ExtendedAssignment() {
    }

    /**
     * Enables background scanning.
     */
    public void a() {
        flags |= BACKGROUND_SCANNING;
    }

    /**
     * @return the flags byte as sent
     */
    public int c() {
        return flags;
    }

    @Override
    public String toString() {
        return "Extended Assignment: Background scanning=" + ((flags & BACKGROUND_SCANNING) != 0);
    }
}
