package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.BaseStub;
import app.binder.ParcelCodec;
import app.dynamic.ObjectWrapper;

/**
 * Server side of ICertData: dispatches codes 1 and 2 to the abstract methods.
 */
public abstract class CertDataStub extends BaseStub implements CertData {


   public CertDataStub() {
      super("com.google.android.gms.common.internal.ICertData");
   }

   /**
    * Returns the local object directly when the binder lives in this process, otherwise a proxy.
    */
   public static CertData asInterface(IBinder binder) {
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
      return (CertData)(localInterface instanceof CertData ? localInterface : new CertDataProxy(binder));
   }

   @Override  // app.binder.BaseStub
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Any code other than 1 or 2 returns false so the base class can handle or reject it.
      if(code != 1) {
         if(code != 2) {
            return false;
         }
         int version = this.getVersion();
         // The no-exception marker must precede the payload, matching what the proxy reads.
         reply.writeNoException();
         reply.writeInt(version);
         return true;
      }
      ObjectWrapper certificate = this.getCertificate();
      reply.writeNoException();
      ParcelCodec.writeStrongInterface(reply, certificate);
      return true;
   }
}
