/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.ipc.aidl.IAntChannelAidl (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of one channel: one generic call that carries a Message and returns an
 * AntIpcResult plus an out Bundle, using transaction code 1.
 */
public interface IAntChannelAidl extends IInterface {

    String DESCRIPTOR = "com.dsi.ant.channel.ipc.aidl.IAntChannelAidl";

    AntIpcResult r1(Message msg, Bundle returnParams) throws RemoteException;

    abstract class Stub extends Binder implements IAntChannelAidl {

        public static IAntChannelAidl H(IBinder obj) {
            if (obj == null)
                return null;
            IInterface ii = obj.queryLocalInterface(DESCRIPTOR);
            return (ii instanceof IAntChannelAidl) ? (IAntChannelAidl) ii : new Proxy(obj);
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Message msg = data.readInt() != 0 ? Message.CREATOR.createFromParcel(data) : null;
            Bundle returnParams = new Bundle();
            AntIpcResult result = r1(msg, returnParams);
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, 1);
            } else {
                reply.writeInt(0);
            }
            reply.writeInt(1);
            returnParams.writeToParcel(reply, 1);
            return true;
        }

        private static class Proxy implements IAntChannelAidl {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public AntIpcResult r1(Message msg, Bundle returnParams) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (msg != null) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    AntIpcResult result = reply.readInt() != 0 ? AntIpcResult.CREATOR.createFromParcel(reply) : null;
                    if (reply.readInt() != 0) {
                        returnParams.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
