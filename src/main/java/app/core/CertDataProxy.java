package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.BaseProxy;
import app.dynamic.ObjectWrapper;

/**
 * Client-side proxy for the ICertData binder interface; transaction codes must match CertDataStub.
 */
public final class CertDataProxy extends BaseProxy implements CertData {

   CertDataProxy(IBinder binder) {
      super(binder, "com.google.android.gms.common.internal.ICertData");
      
   }

   @Override  // app.core.CertData
   public final ObjectWrapper getCertificate() throws RemoteException {
      // Code 1 returns a strong binder wrapped as an ObjectWrapper.
      Parcel reply = this.transact(1, this.obtainData());
      ObjectWrapper certificate = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
      // The reply parcel is recycled after the value has been read, since reading after recycle is
      // invalid.
      reply.recycle();
      return certificate;
   }

   @Override  // app.core.CertData
   public final int getVersion() throws RemoteException {
      Parcel reply = this.transact(2, this.obtainData());
      int version = reply.readInt();
      reply.recycle();
      return version;
   }
}
