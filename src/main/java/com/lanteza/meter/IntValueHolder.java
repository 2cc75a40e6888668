package com.lanteza.meter;

/// A spacer holding an integer value
final class IntValueHolder extends Spacer {

    /// The integer value of this spacer
    private final int value;

    /// Create a new spacer with the specified integer value
    IntValueHolder(int value) {

        // Store the integer
        this.value = value;
    }
}
