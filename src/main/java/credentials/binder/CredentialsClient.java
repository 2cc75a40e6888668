/*
 * Connects to the Google Play services credentials service through the GmsClient base class. The
 * base class uses the start action and descriptor strings here to reach the service, passes the
 * Bundle from getGetServiceRequestExtraArgs along with the request, and hands the returned binder
 * to createServiceInterface, which yields a CredentialsServiceProxy. The options sent are fixed
 * when the client is built.
 */
package credentials.binder;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.GmsClient;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.internal.ClientSettings;

public final class CredentialsClient extends GmsClient {

    // Cached client options
    private final Auth.AuthCredentialsOptions clientOptions;

    public CredentialsClient(
            Context context,
            Looper looper,
            ClientSettings connectionCallbacks,
            Auth.AuthCredentialsOptions clientSettings,
            GoogleApiClient.ConnectionCallbacks apiConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, connectionCallbacks, apiConnectionCallbacks, connectionFailedListener);
        // A null options argument falls back to Auth.AuthCredentialsOptions.zba, so the builder
        // always starts from a non-null options object.
        Auth.AuthCredentialsOptions.Builder builder =
                new Auth.AuthCredentialsOptions.Builder(
                        ((clientSettings == null) ? Auth.AuthCredentialsOptions.zba : clientSettings));
        // Applied to the builder after the base options and before the options object is built, so
        // the stored clientOptions include this ServiceConfig value.
        builder.zba(
                ServiceConfig.create());
        clientOptions = new Auth.AuthCredentialsOptions(builder);
    }

    // Client options
    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The Bundle is derived from the options built in the constructor, so every service
        // request carries the same extras.
        return clientOptions.zba();
    }

    // Create interface
    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // This string must match the descriptor returned by getServiceDescriptor and the one the proxy writes as its
        // interface token.
        IInterface localInterface =
                iBinder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        // queryLocalInterface returns an object only for a binder in this process whose attached
        // interface matches the descriptor; a CredentialsServiceProxy found that way is reused,
        // otherwise the remote binder is wrapped in a new proxy.
        return localInterface instanceof CredentialsServiceProxy ?
                (CredentialsServiceProxy) localInterface :
                new CredentialsServiceProxy(iBinder);
    }

    // Interface Descriptor
    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    // Service Descriptor
    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    // Client Version
    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }
}
