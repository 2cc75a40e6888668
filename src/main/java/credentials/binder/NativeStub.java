package credentials.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base Binder stub. Attaches the interface and dispatches incoming transactions.
 */
public class NativeStub extends Binder implements IInterface {

    /**
     * Constructor. Attaches the binder interface.
     *
     * @param descriptor The interface descriptor
     */
    protected NativeStub(String descriptor) {
        // Registering this object under the descriptor lets queryLocalInterface return it directly
        // for in-process callers.
        attachInterface(this, descriptor);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above 0x00FFFFFF are the system range, handled by Binder first; only codes at or
        // below it are application calls and need the interface token checked.
        if (code > 0x00FFFFFF) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        // System codes that Binder did not handle also fall through to the dispatcher.
        return dispatchTransaction(code, data, reply, flags);
    }

    /**
     * Transact dispatcher method.
     *
     * @param code Transaction Method type code
     * @param data Request data
     * @param reply Response data
     * @param flags Transaction flags
     * @return Boolean success
     */
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Subclasses must override this; the base version always throws a NullPointerException.
        throw null;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
