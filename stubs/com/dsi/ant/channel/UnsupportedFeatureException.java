/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.UnsupportedFeatureException (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

/**
 * The ANT radio service does not support a feature that was asked for.
 */
public class UnsupportedFeatureException extends Exception {

    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
