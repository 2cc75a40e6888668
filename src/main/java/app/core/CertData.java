package app.core;

import android.os.IInterface;
import android.os.RemoteException;

import app.dynamic.ObjectWrapper;

/**
 * Binder interface with two calls: a certificate wrapper and a version number.
 */
public interface CertData extends IInterface {

   ObjectWrapper getCertificate() throws RemoteException;

   int getVersion() throws RemoteException;

}
