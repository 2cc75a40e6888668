package maps.delegate;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Binder proxy for {@link BitmapDescriptorFactoryDelegate}.
 */
final class BitmapDescriptorFactoryProxy extends RemoteProxy implements BitmapDescriptorFactoryDelegate {

    BitmapDescriptorFactoryProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    /**
     * @param bitmap Source bitmap
     * @return The bitmap descriptor
     * @throws RemoteException on error reading or writing parcel
     */
    @Override
    public IObjectWrapper toBitmapDescriptor(Bitmap bitmap) throws RemoteException {
        Parcel request = obtainRequest();
        ParcelHelper.writeParcelable(request, bitmap);
        // Code 6 is fixed by the remote interface.
        Parcel response = transactAndRead(6, request);
        // The reply carries a binder rather than data. It is wrapped before the parcel is
        // recycled.
        IObjectWrapper bh = IObjectWrapper.Stub.asInterface(response.readStrongBinder());
        // The reply belongs to this method and is recycled once the binder has been read.
        response.recycle();
        return bh;
    }

}
