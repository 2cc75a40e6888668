/*
 * A Spacer subclass carrying one int that is fixed at construction.
 */
package com.lanteza.meter;

final class IntHolder extends Spacer {
    private final int value;

    IntHolder(int value) {
        this.value = value;
    }
}
