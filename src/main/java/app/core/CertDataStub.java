/*
 * Service side of CertData: subclasses supply getCertificate and getVersion, and
 * dispatchTransaction runs them for codes 1 and 2, writing the no-exception marker before the
 * result. asInterface returns the in-process object when the binder has one, and otherwise wraps
 * the binder in a CertDataProxy.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import maps.delegate.ParcelHelper;
import maps.delegate.RemoteStub;

public abstract class CertDataStub extends RemoteStub implements CertData {


   public CertDataStub() {
      super("com.google.android.gms.common.internal.ICertData");
   }

   public static CertData asInterface(IBinder binder) {
      // The descriptor must match the one passed to the constructor and used by the proxy, or the
      // local lookup never succeeds.
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
      return (CertData)(localInterface instanceof CertData ? localInterface : new CertDataProxy(binder));
   }

   @Override  // maps.delegate.RemoteStub
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if(code != 1) {
         if(code != 2) {
            // Codes other than 1 and 2 return false, which reports the transaction as unhandled.
            return false;
         }
         int version = this.getVersion();
         reply.writeNoException();
         reply.writeInt(version);
         return true;
      }
      IObjectWrapper certificate = this.getCertificate();
      reply.writeNoException();
      ParcelHelper.writeInterface(reply, certificate);
      return true;
   }
}
