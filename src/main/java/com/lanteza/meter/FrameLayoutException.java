/*
 * Unchecked exception with a message and an optional cause; SafeFrameLayout throws it when a
 * measure failure has no fallback.
 */
package com.lanteza.meter;

final class FrameLayoutException extends RuntimeException {
	FrameLayoutException(String message) {
		super(message);
	}

	FrameLayoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
