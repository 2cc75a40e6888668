package app.descriptor;

import androidx.annotation.NonNull;

/**
 * Context used when invoking {@link ValueEncoder}s. It allows for emitting string and
 * boolean values.
 */
public interface ValueEncoderContext {
    /**
     * Writes a string value.
     *
     * @param value The string to encode.
     */
    @NonNull ValueEncoderContext writeString(@NonNull String value);

    /**
     * Writes a boolean value.
     *
     * @param value The boolean to encode.
     */
    @NonNull ValueEncoderContext writeBoolean(boolean value);
}
