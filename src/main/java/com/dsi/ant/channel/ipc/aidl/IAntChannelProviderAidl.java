/*
 * Defines a Binder interface with five calls, and both sides of that interface. Stub is extended
 * by a service; it turns each incoming transaction code from 1 to 5 into a call to its own
 * abstract method. Proxy packs the same arguments into a Parcel and sends them through a remote
 * IBinder. H chooses between the local object and a new Proxy. Both sides must write and read in
 * exactly the same order. Each nullable Parcelable travels behind an int flag of 1 or 0, and each
 * Bundle parameter travels back after the result. A RemoteException from the binder is rethrown
 * unchecked through sneakyThrow.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.dsi.ant.channel.Capabilities;

public interface IAntChannelProviderAidl extends IInterface {
    /**
     * Through Proxy this is transaction code 1, and returnParams is filled from the reply. It must
     * not be null, because the stub always sends a Bundle back.
     */
    IAntChannelAidl L1(int channelNumber, Capabilities requiredCapabilities, Capabilities optionalCapabilities, Bundle returnParams);
    int i0(Capabilities requiredCapabilities);
    IAntChannelAidl x6(byte[] key, Capabilities requiredCapabilities, Capabilities optionalCapabilities, Bundle returnParams);
    boolean h2();
    AntIpcResult B0(Message msg, Bundle returnParams);

    public static abstract class Stub extends Binder implements IAntChannelProviderAidl {
        /**
         * Returns null for a null binder. If queryLocalInterface finds an instance registered
         * under this descriptor, it returns that object, so calls skip parceling. Otherwise it
         * returns a Proxy that sends every call through transact.
         */
        public static IAntChannelProviderAidl H(IBinder obj) {
            if (obj == null)
                return null;
            IInterface ii = obj.queryLocalInterface("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
            return (ii == null || !(ii instanceof IAntChannelProviderAidl)) ? new Proxy(obj) : (IAntChannelProviderAidl) ii;
        }

        public Stub() {
            // Registering under the descriptor is what lets H, given this same binder, hand back
            // this object instead of a Proxy.
            attachInterface(this, "com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token that Proxy wrote, then reads arguments in the
         * exact order Proxy wrote them. The default branch is written first, but it runs only for
         * codes that no case matches.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            Bundle _arg3;
            switch(code) {
            // This code is answered with the descriptor string alone, before any token check or
            // argument read.
            case 1598968902:
                reply.writeString("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                return true;

            default:
                try {
                    return super.onTransact(code, data, reply, flags);
                } catch (RemoteException e) {
                    // super.onTransact declares RemoteException and this override does not, so the
                    // exception is rethrown unchecked.
                    throw sneakyThrow(e);
                }

            case 3: {
                data.enforceInterface("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                Capabilities _arg0;
                // A leading int of 0 means the caller passed null. Any other value means a
                // Capabilities body follows and must be read next.
                if (data.readInt() != 0)
                    _arg0 = Capabilities.CREATOR.createFromParcel(data);
                else
                    _arg0 = null;
                int _result = i0(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case 1: {
                data.enforceInterface("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                int _arg0 = data.readInt();
                Capabilities _arg1;
                if (data.readInt() != 0)
                    _arg1 = Capabilities.CREATOR.createFromParcel(data);
                else
                    _arg1 = null;
                Capabilities _arg2;
                if (data.readInt() != 0)
                    _arg2 = Capabilities.CREATOR.createFromParcel(data);
                else
                    _arg2 = null;
                // The Bundle is an out-parameter. Nothing from the caller's Bundle is ever read:
                // the implementation fills this fresh one, and it is written back after the
                // result.
                _arg3 = new Bundle();
                IAntChannelAidl _result = L1(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                // A null channel is written as a null binder, so the Proxy side reads null for it.
                reply.writeStrongBinder(_result == null ? null : _result.asBinder());
                // The flag is always 1 because this Bundle is never null. Proxy reads the flag
                // only after reading the binder.
                reply.writeInt(1);
                _arg3.writeToParcel(reply, 1);
                return true;
            }

            case 2: {
                data.enforceInterface("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                // createByteArray mirrors Proxy's writeByteArray, so a null key arrives as null
                // and an empty key arrives as an empty array.
                byte[] _arg0 = data.createByteArray();
                Capabilities _arg1;
                if (data.readInt() != 0)
                    _arg1 = Capabilities.CREATOR.createFromParcel(data);
                else
                    _arg1 = null;
                Capabilities _arg2;
                if (data.readInt() != 0)
                    _arg2 = Capabilities.CREATOR.createFromParcel(data);
                else
                    _arg2 = null;
                // The out-parameter is handled the same way as for code 1, after the byte-array
                // key and both optional Capabilities.
                _arg3 = new Bundle();
                IAntChannelAidl _result = x6(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeStrongBinder(_result == null ? null : _result.asBinder());
                reply.writeInt(1);
                _arg3.writeToParcel(reply, 1);
                return true;
            }

            case 4: {
                data.enforceInterface("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                boolean _result = h2();
                reply.writeNoException();
                // The boolean travels as int 1 or 0. Proxy.h2 treats any non-zero int as true.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case 5: {
                data.enforceInterface("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                Message _arg0;
                if (data.readInt() != 0)
                    _arg0 = Message.CREATOR.createFromParcel(data);
                else
                    _arg0 = null;
                _arg3 = new Bundle();
                AntIpcResult _result = B0(_arg0, _arg3);
                reply.writeNoException();
                // A null result is sent as flag 0 with no body, which Proxy.B0 reads back as null.
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                reply.writeInt(1);
                _arg3.writeToParcel(reply, 1);
                return true;
            }
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast lets T be inferred as an unchecked type at each call site. That
            // allows throw sneakyThrow(e) in methods that declare no checked exceptions. The
            // method itself always throws and never returns.
            throw (T) thrown;
        }

        private static class Proxy implements IAntChannelProviderAidl {
            /**
             * The remote binder that every call goes through. asBinder also returns it, so the
             * proxy can be passed on as a binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public int i0(Capabilities requiredCapabilities) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written first, because the stub's enforceInterface rejects
                    // a parcel that does not start with this descriptor.
                    _data.writeInterfaceToken("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                    if (requiredCapabilities != null) {
                        _data.writeInt(1);
                        requiredCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With flags 0 this is a blocking two-way call, so _reply is filled when
                    // transact returns.
                    this.mRemote.transact(3, _data, _reply, 0);
                    // Rethrows an exception that the stub recorded in the reply. It must run
                    // before the result int is read, because that marker comes first in the reply.
                    _reply.readException();
                    return _reply.readInt();
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    // Both parcels are returned to the pool on every path, including when an
                    // exception is thrown.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IAntChannelAidl x6(byte[] key, Capabilities requiredCapabilities, Capabilities optionalCapabilities, Bundle returnParams) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                    // The key goes first because the stub calls createByteArray before reading
                    // either Capabilities flag.
                    _data.writeByteArray(key);
                    if (requiredCapabilities != null) {
                        _data.writeInt(1);
                        requiredCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (optionalCapabilities != null) {
                        _data.writeInt(1);
                        optionalCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // The binder is read before the Bundle flag because the stub writes them in
                    // that order.
                    IAntChannelAidl _result = IAntChannelAidl.Stub.H(_reply.readStrongBinder());
                    if (_reply.readInt() != 0) {
                        // The stub always writes flag 1, so this runs on every successful reply,
                        // and a null returnParams would fail here.
                        returnParams.readFromParcel(_reply);
                    }
                    return _result;
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Uses the same layout as x6, except an int channel number replaces the byte-array key
             * and the transaction code is 1.
             */
            public IAntChannelAidl L1(int channelNumber, Capabilities requiredCapabilities, Capabilities optionalCapabilities, Bundle returnParams) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                    _data.writeInt(channelNumber);
                    if (requiredCapabilities != null) {
                        _data.writeInt(1);
                        requiredCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (optionalCapabilities != null) {
                        _data.writeInt(1);
                        optionalCapabilities.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    IAntChannelAidl _result = IAntChannelAidl.Stub.H(_reply.readStrongBinder());
                    if (_reply.readInt() != 0) {
                        returnParams.readFromParcel(_reply);
                    }
                    return _result;
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean h2() {
                // The result starts true and becomes false only when the reply int is 0. For
                // example, a reply of 1 or of 5 both give true.
                boolean result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public AntIpcResult B0(Message msg, Bundle returnParams) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dsi.ant.channel.ipc.aidl.IAntChannelProviderAidl");
                    if (msg != null) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // Reads the result flag, and the body if the flag is set, before the Bundle
                    // flag, matching the stub's write order. A flag of 0 gives null.
                    AntIpcResult _result = _reply.readInt() != 0 ? AntIpcResult.CREATOR.createFromParcel(_reply) : null;
                    if (_reply.readInt() != 0) {
                        returnParams.readFromParcel(_reply);
                    }
                    return _result;
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
