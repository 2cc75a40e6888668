/*
 * Holds one int tag, fixed at construction, on top of Spacer.
 */
package com.lanteza.meter;

final class IntKey extends Spacer {
    private final int tag;

    IntKey(int tag) {
        this.tag = tag;
    }
}
