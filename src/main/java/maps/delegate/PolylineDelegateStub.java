/*
 * Base for local polyline objects, with a helper that turns a binder into a PolylineDelegate.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for {@link PolylineDelegate}.
 */
public abstract class PolylineDelegateStub extends RemoteStub implements PolylineDelegate {

    /**
     * Null binder gives null; a local object attached under the polyline descriptor is returned as
     * is; any other binder is wrapped in a proxy.
     */
    public static PolylineDelegate asPolylineDelegate(IBinder binder) {
        if (binder == null) {
            return null;
        }

        final IInterface iface = binder.queryLocalInterface(
                "com.google.android.gms.maps.model.internal.IPolylineDelegate");

        if (iface instanceof PolylineDelegate) {
            return (PolylineDelegate) iface;
        }

        return new PolylineDelegateProxy(binder);
    }

    /**
     * Attaching the polyline descriptor lets queryLocalInterface in asPolylineDelegate find this
     * object within the same process.
     */
    protected PolylineDelegateStub() {
        super("com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

}
