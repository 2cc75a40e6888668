package maps.delegate;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Binder interface for creating bitmap descriptors remotely.
 */
public interface BitmapDescriptorFactoryDelegate extends IInterface {

    /**
     * @param bitmap Source bitmap
     * @return The bitmap descriptor
     * @throws RemoteException on error reading or writing parcel
     */
    IObjectWrapper toBitmapDescriptor(Bitmap bitmap) throws RemoteException;

}
