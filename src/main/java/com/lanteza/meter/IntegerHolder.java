/*
 * A mutable wrapper for one nullable Integer value; the field starts null.
 */
package com.lanteza.meter;

final class IntegerHolder {

    Integer value;
}
