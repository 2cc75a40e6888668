/*
 * Turns each PolylineDelegate call into one binder transaction: a request headed by the polyline
 * interface token with the arguments written in order, and for getColor and equalsPolyline a reply
 * that is read and then recycled.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder proxy for {@link PolylineDelegate}.
 */
final class PolylineDelegateProxy extends RemoteProxy implements PolylineDelegate {

    PolylineDelegateProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
    }

    @Override
    public boolean equalsPolyline(PolylineDelegate other) throws RemoteException {
        Parcel request = obtainRequest();
        ParcelHelper.writeInterface(request, other);
        // Code 15 replies with a boolean read through ParcelHelper.
        Parcel response = transactAndRead(15, request);
        boolean isEq = ParcelHelper.readBoolean(response);
        response.recycle();
        return isEq;
    }

    @Override
    public void setColor(int color) throws RemoteException {
        Parcel request = obtainRequest();
        // The color int is the only argument after the token.
        request.writeInt(color);
        transactOneway(7, request);
    }

    @Override
    public void setWidth(float width) throws RemoteException {
        Parcel request = obtainRequest();
        request.writeFloat(width);
        transactOneway(5, request);
    }

    @Override
    public int getColor() throws RemoteException {
        // Code 16 takes no arguments and replies with the color as one int.
        Parcel response = transactAndRead(16, obtainRequest());
        int color = response.readInt();
        response.recycle();
        return color;
    }

    @Override
    public void setPoints(List points) throws RemoteException {
        Parcel request = obtainRequest();
        // writeTypedList writes the element count and then each element in list order.
        request.writeTypedList(points);
        transactOneway(3, request);
    }

    @Override
    public void remove() throws RemoteException {
        transactOneway(1, obtainRequest());
    }

}
