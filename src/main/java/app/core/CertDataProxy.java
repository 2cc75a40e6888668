/*
 * Client side of CertData over a binder. Each call sends a request under the ICertData descriptor,
 * with code 1 for the certificate or code 2 for the version, the same codes CertDataStub
 * dispatches on.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

import maps.delegate.RemoteProxy;

public final class CertDataProxy extends RemoteProxy implements CertData {

   CertDataProxy(IBinder binder) {
      super(binder, "com.google.android.gms.common.internal.ICertData");
      
   }

   @Override  // app.core.CertData
   public final IObjectWrapper getCertificate() throws RemoteException {
      // The reply is read before recycle, since a recycled Parcel must not be used again.
      Parcel reply = this.transactAndRead(1, this.obtainRequest());
      IObjectWrapper certificate = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
      reply.recycle();
      return certificate;
   }

   @Override  // app.core.CertData
   public final int getVersion() throws RemoteException {
      Parcel reply = this.transactAndRead(2, this.obtainRequest());
      int version = reply.readInt();
      reply.recycle();
      return version;
   }
}
