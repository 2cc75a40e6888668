/*
 * Binder interface with a single call, r1, which sends an optional Message and gets back an
 * optional AntIpcResult along with a filled Bundle. Stub turns transaction code 1 into a call to
 * its abstract r1 on the service side. Proxy packs the arguments and sends them through a remote
 * IBinder, and H chooses between the local object and a Proxy. The stub writes the result flag and
 * body before the Bundle, and Proxy reads them in that same order.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAntServiceGenericAidl extends IInterface {
    AntIpcResult r1(Message msg, Bundle returnParams);

    public static abstract class Stub extends Binder implements IAntServiceGenericAidl {
        public static IAntServiceGenericAidl H(IBinder obj) {
            if (obj == null)
                return null;
            IInterface ii = obj.queryLocalInterface("com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl");
            // Gives null for a null binder, the registered local object when one exists, and
            // otherwise a new Proxy.
            return (ii == null || !(ii instanceof IAntServiceGenericAidl)) ? new Proxy(obj) : (IAntServiceGenericAidl) ii;
        }

        public Stub() {
            attachInterface(this, "com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // The descriptor-query code skips this block and is answered after it, with no token
            // check. Every code other than 1 goes to Binder's default handling.
            if (code != 1598968902) {
                if (code == 1) {
                    data.enforceInterface("com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl");
                    Message _arg0 = data.readInt() != 0 ? Message.CREATOR.createFromParcel(data) : null;
                    // A fresh out-parameter: the caller's Bundle contents are never sent, and this
                    // Bundle only carries values back.
                    Bundle _arg3 = new Bundle();
                    AntIpcResult _result = r1(_arg0, _arg3);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    // Always flag 1, since the Bundle is never null. Proxy.r1 reads this flag
                    // after the result.
                    reply.writeInt(1);
                    _arg3.writeToParcel(reply, 1);
                    return true;
                }
                try {
                    return super.onTransact(code, data, reply, flags);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }
            reply.writeString("com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl");
            return true;
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static class Proxy implements IAntServiceGenericAidl {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public AntIpcResult r1(Message msg, Bundle returnParams) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl");
                    if (msg != null) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    AntIpcResult _result = _reply.readInt() != 0 ? AntIpcResult.CREATOR.createFromParcel(_reply) : null;
                    if (_reply.readInt() != 0) {
                        // The stub always sends flag 1, so this runs on every successful reply,
                        // and returnParams must not be null.
                        returnParams.readFromParcel(_reply);
                    }
                    return _result;
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    // Recycled on every path, including when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
