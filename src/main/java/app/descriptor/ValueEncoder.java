package app.descriptor;

import androidx.annotation.NonNull;

/** A strategy to write a particular value. */
public interface ValueEncoder<T> {
    /**
     * context is typed Object, so implementations must cast it themselves.
     */
    void encode(@NonNull T t, @NonNull Object context);
}
