/*
 * Base for client proxies: obtainRequest builds a parcel headed by the interface token, and the
 * two transact methods send it and check the reply for a remote exception. Both transact methods
 * recycle the request, so a request parcel must not be used again once it has been sent.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder proxy that writes the interface token and runs transactions
 * against the remote binder.
 */
public class RemoteProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    /**
     * Returns the reply, which the caller must recycle; readException rethrows an exception
     * written by the remote side, and on a runtime failure the reply is recycled here before
     * rethrowing.
     */
    protected final Parcel transactAndRead(int nCode, Parcel send) throws RemoteException {
        Parcel read = Parcel.obtain();
        try {
            remote.transact(nCode, send, read, 0);
            read.readException();
        } catch (RuntimeException re) {
            read.recycle();
            throw re;
        } finally {
            send.recycle();
        }
        return read;
    }

    protected final Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    /**
     * Passes flags 0, so the call still waits for the reply; the reply is only checked for an
     * exception and then recycled.
     */
    protected final void transactOneway(int nCode, Parcel send) throws RemoteException {
        Parcel consume = Parcel.obtain();
        try {
            remote.transact(nCode, send, consume, 0);
            consume.readException();
        } finally {
            send.recycle();
            consume.recycle();
        }
    }

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

}
