/*
 * Pairs a Sensor2 target with an int index that starts at 0.
 */
package com.lanteza.meter;

final class IndexedRef
{
    int index=0;
    Sensor2 target;
}
