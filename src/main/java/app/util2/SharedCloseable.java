/*
 * acquire returns one shared instance whatever arguments it is given, and close has an empty body,
 * so closing it any number of times changes nothing.
 */
package app.util2;

import androidx.annotation.Nullable;

import java.io.Closeable;

public final class SharedCloseable implements Closeable {

    private static final SharedCloseable INSTANCE = new SharedCloseable(false, null);

    public static SharedCloseable acquire(boolean shouldBeClosed, @Nullable CloseableRequest owner) {
        return INSTANCE;
    }

    private SharedCloseable(boolean shouldBeClosed, @Nullable CloseableOwner owner) {

    }

    @Override
    public final void close() {

    }
}
