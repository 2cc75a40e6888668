/*
 * Declares a single-method callback that encodes one non-null value.
 */
package app.descriptor;

import androidx.annotation.NonNull;

/** Writes an object. */
public interface ObjectEncoder<T> {
    void encode(@NonNull T t, @NonNull Object ctx);
}
