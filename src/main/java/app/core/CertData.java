/*
 * Binder interface whose two remote calls return a certificate wrapper and an integer version.
 */
package app.core;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CertData extends IInterface {

   IObjectWrapper getCertificate() throws RemoteException;

   int getVersion() throws RemoteException;

}
