/*
 * Declares the remote marker operations; each one can throw RemoteException because the object
 * behind it may live in another process.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Binder interface for a remote map marker.
 */
public interface MarkerDelegate extends IInterface {

    public boolean equalsMarker(MarkerDelegate other) throws RemoteException;

    public void remove() throws RemoteException;

    public int getId() throws RemoteException;

    public void setPosition(LatLng latlng) throws RemoteException;

}
