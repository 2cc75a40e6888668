/*
 * Sends each MarkerDelegate call as one binder transaction headed by the marker interface token;
 * getId and equalsMarker read a reply and recycle it before returning.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Binder proxy for {@link MarkerDelegate}.
 */
final class MarkerDelegateProxy extends RemoteProxy implements MarkerDelegate {

    MarkerDelegateProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public int getId() throws RemoteException {
        // Code 17 carries no arguments and its reply holds the id as one int.
        Parcel response = transactAndRead(17, obtainRequest());
        int id = response.readInt();
        response.recycle();
        return id;
    }

    @Override
    public void remove() throws RemoteException {
        transactOneway(1, obtainRequest());
    }

    @Override
    public boolean equalsMarker(MarkerDelegate other) throws RemoteException {
        Parcel request = obtainRequest();
        // The other marker goes in as an interface through ParcelHelper, and the reply to code 16
        // holds a boolean.
        ParcelHelper.writeInterface(request, other);
        Parcel response = transactAndRead(16, request);
        boolean eq = ParcelHelper.readBoolean(response);
        response.recycle();
        return eq;
    }

    @Override
    public void setPosition(LatLng latlng) throws RemoteException {
        Parcel request = obtainRequest();
        // The position follows the token as a Parcelable; code 3 yields no reply data.
        ParcelHelper.writeParcelable(request, latlng);
        transactOneway(3, request);
    }

}
