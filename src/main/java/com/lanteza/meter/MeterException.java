/*
 * Unchecked exception that carries a message together with its underlying cause.
 */
package com.lanteza.meter;

final class MeterException extends RuntimeException {
    MeterException(String message, Throwable cause) {
        super(message, cause);
    }
}
