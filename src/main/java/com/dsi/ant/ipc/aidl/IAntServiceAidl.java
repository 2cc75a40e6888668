/*
 * Binder interface with one call, c1, which sends an int and gets back a raw IBinder. Stub reads
 * transaction code 1 into its abstract c1 and writes the returned binder as a strong binder,
 * whether or not it is null. Proxy writes the interface token and the int, sends the transaction,
 * and reads the binder back without wrapping it in any interface. H returns null, the local object
 * or a Proxy, in the same way as the other stubs.
 */
package com.dsi.ant.ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAntServiceAidl extends IInterface {
    IBinder c1(int channelNumber);

    public static abstract class Stub extends Binder implements IAntServiceAidl {
        public static IAntServiceAidl H(IBinder obj) {
            if (obj == null)
                return null;
            IInterface ii = obj.queryLocalInterface("com.dsi.ant.ipc.aidl.IAntServiceAidl");
            return (ii == null || !(ii instanceof IAntServiceAidl)) ? new Proxy(obj) : (IAntServiceAidl) ii;
        }

        public Stub() {
            attachInterface(this, "com.dsi.ant.ipc.aidl.IAntServiceAidl");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1598968902) {
                if (code == 1) {
                    data.enforceInterface("com.dsi.ant.ipc.aidl.IAntServiceAidl");
                    // The int is read inline as the only argument. A null result is written as a
                    // null binder, which readStrongBinder on the Proxy side returns as null.
                    IBinder _result = c1(data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
                try {
                    return super.onTransact(code, data, reply, flags);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }
            // The descriptor query is answered here without any token check.
            reply.writeString("com.dsi.ant.ipc.aidl.IAntServiceAidl");
            return true;
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static class Proxy implements IAntServiceAidl {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public IBinder c1(int channelNumber) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dsi.ant.ipc.aidl.IAntServiceAidl");
                    _data.writeInt(channelNumber);
                    // Flags 0 make this a blocking call, so the reply is complete when transact
                    // returns.
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // The binder is returned unwrapped, so the caller decides which interface's H
                    // to apply to it.
                    return _reply.readStrongBinder();
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    // Both parcels are recycled whether the call returns or throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
