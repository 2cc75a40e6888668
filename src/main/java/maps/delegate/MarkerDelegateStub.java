/*
 * Base for local marker objects, with a helper that turns a binder into a MarkerDelegate.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for {@link MarkerDelegate}.
 */
public abstract class MarkerDelegateStub extends RemoteStub implements MarkerDelegate {

    /**
     * Null binder gives null; a local object attached under the marker descriptor is returned as
     * is; any other binder is wrapped in a proxy.
     */
    public static MarkerDelegate asMarkerDelegate(IBinder binder) {
        if (binder == null) {
            return null;
        }

        final IInterface iface = binder.queryLocalInterface(
                "com.google.android.gms.maps.model.internal.IMarkerDelegate");

        if (iface instanceof MarkerDelegate) {
            return (MarkerDelegate) iface;
        }

        return new MarkerDelegateProxy(binder);
    }

    protected MarkerDelegateStub() {
        super(null);
    }

}
