/*
 * Declares a callback that receives one value under a string key.
 */
package com.lanteza.meter;

interface ValueSink {
    void put(String key, Object value);
}
