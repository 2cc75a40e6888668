/*
 * A final class with no fields or methods, carrying no state or behaviour.
 */
package com.lanteza.meter;

public final class EmptyMarker {
}
