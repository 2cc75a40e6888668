/*
 * Declares the remote polyline operations; each one can throw RemoteException because the object
 * behind it may live in another process.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Binder interface for a remote map polyline.
 */
public interface PolylineDelegate extends IInterface {

    boolean equalsPolyline(@Nullable PolylineDelegate other) throws RemoteException;

    void setColor(int color) throws RemoteException;

    void setWidth(float width) throws RemoteException;

    int getColor() throws RemoteException;

    /**
     * The proxy writes this list with writeTypedList, so its elements must be Parcelable.
     */
    void setPoints(List points) throws RemoteException;

    void remove() throws RemoteException;

}
