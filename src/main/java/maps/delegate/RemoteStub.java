/*
 * Server-side binder base that attaches itself under a descriptor and routes incoming transactions
 * to dispatchTransaction.
 */
package maps.delegate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder base that checks the interface token before dispatching transactions.
 */
public class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above IBinder.LAST_CALL_TRANSACTION (0xFFFFFF) are Binder system transactions and
        // go to the framework first; every other code needs a matching interface token, or
        // enforceInterface throws.
        if (code > 0xFFFFFF) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransaction(code, data, reply, flags);
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException { throw null; }

    @Override
    public final IBinder asBinder() {
        return this;
    }

}
