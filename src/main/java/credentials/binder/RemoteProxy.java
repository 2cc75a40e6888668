package credentials.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base Binder proxy. Holds the remote binder and its interface descriptor and provides the request helpers.
 */
public class RemoteProxy implements IInterface {

    // Binder interface
    private final IBinder binder;

    // Interface Descriptor String
    private final String descriptor;

    /**
     * Obtain a parcel for the request, with the binder interface token written.
     *
     * @return The Parcel for the request.
     */
    protected final Parcel obtainRequestParcel() {
        // The token must come first so the receiving stub's enforceInterface check matches this
        // descriptor before any arguments are read.
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * Attempt a transaction, and read the response
     *
     * @param method Transaction method type
     * @param request Request Parcel
     * @throws RemoteException If an error occurs whilst transacting
     */
    protected final void transactAndRead(int method, Parcel request) throws RemoteException {
        // The request parcel is owned by this method from here on; callers must not reuse or
        // recycle it after the call.
        Parcel response = Parcel.obtain();

        try {
            // Attempt transaction
            binder.transact(method, request, response, 0);

            // Read response
            response.readException();
        } finally {
            // Both parcels are recycled even when transact or readException throws, so no pooled
            // parcel leaks.
            request.recycle();
            response.recycle();
        }
    }

    /**
     * Constructor. Sets the binder and descriptor fields.
     */
    protected RemoteProxy(IBinder binder, String descriptor) {
        // The descriptor must equal the one the remote stub attached, or the interface token check
        // on the other side fails.
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

}
