/*
 * Two-valued mode enum, SINGLE or DOUBLE, with no codes or behaviour attached.
 */
package app.feature;

public enum PedalMode {
    SINGLE,
    DOUBLE
}
