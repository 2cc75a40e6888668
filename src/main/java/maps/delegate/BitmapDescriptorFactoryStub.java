/*
 * Base for local bitmap descriptor factory objects, with a helper that turns a binder into a
 * factory delegate.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for {@link BitmapDescriptorFactoryDelegate}.
 */
public abstract class BitmapDescriptorFactoryStub extends RemoteStub implements BitmapDescriptorFactoryDelegate {

    /**
     * Returns null for a null binder, the local object when this binder has one attached under the
     * factory descriptor, and otherwise a proxy that sends each call over the binder.
     */
    public static BitmapDescriptorFactoryDelegate asBitmapDescriptorFactory(IBinder binder) {
        if (binder == null) {
            return null;
        }

        final IInterface iface = binder.queryLocalInterface(
                "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");

        if (iface instanceof BitmapDescriptorFactoryDelegate) {
            return (BitmapDescriptorFactoryDelegate) iface;
        }

        return new BitmapDescriptorFactoryProxy(binder);
    }

    protected BitmapDescriptorFactoryStub() {
        super(null);
    }

}
