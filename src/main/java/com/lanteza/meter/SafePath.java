/*
 * Path that clears its contours when finalized. A TimeoutException from that step is logged, and
 * any other throwable is rethrown without a throws clause.
 */
package com.lanteza.meter;

import android.graphics.Path;

import java.util.concurrent.TimeoutException;

final class SafePath extends Path {

    @Override
    protected void finalize() {
        try {
            try {
                reset();
                super.finalize();
            } catch (TimeoutException ex) {
                AppLog.logFormatted("ABPath.finalize", "exception, %s", ex.toString());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so nothing is checked here. At the call site, T is
        // inferred as an unchecked type, so no throws clause is needed.
        throw (T) thrown;
    }
}
