package credentials.binder;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.GmsClient;

import auth.ServiceOptions;
import app.core.ConnectionCallbacks;

public final class CredentialsClient extends GmsClient {

    // Cached client options
    private final ServiceOptions.ClientSettings clientOptions;

    public CredentialsClient(
            Context context,
            Looper looper,
            ConnectionCallbacks connectionCallbacks,
            ServiceOptions.ClientSettings clientSettings,
            GoogleApiClient.ConnectionCallbacks apiConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The 68 is passed through to GmsClient unchanged.
        super(context, looper, 68, connectionCallbacks, apiConnectionCallbacks, connectionFailedListener);
        // A null settings argument is replaced by the defaults, so the builder always starts from
        // a non-null base.
        ServiceOptions.ClientSettings.ClientSettingsBuilder builder =
                new ServiceOptions.ClientSettings.ClientSettingsBuilder(
                        ((clientSettings == null) ? ServiceOptions.ClientSettings.DEFAULT_CLIENT_SETTINGS : clientSettings));
        // The service config is always overwritten here, whatever the caller's settings held.
        builder.setConfig(
                ServiceConfig.create());
        clientOptions = new ServiceOptions.ClientSettings(builder);
    }

    // Client options
    @Override
    protected final Bundle A() {
        return clientOptions.toBundle();
    }

    // Create interface
    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields a null interface rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        // This string must match the descriptor returned by E and the one the proxy writes as its
        // interface token.
        IInterface localInterface =
                iBinder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        // An in-process implementation is reused when it is already a proxy; otherwise the binder
        // is wrapped in a new one.
        return localInterface instanceof CredentialsServiceProxy ?
                (CredentialsServiceProxy) localInterface :
                new CredentialsServiceProxy(iBinder);
    }

    // Interface Descriptor
    @Override
    protected final String E() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    // Service Descriptor
    @Override
    protected final String F() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    // Client Version
    @Override
    public final int k() {
        // The returned value is a fixed version constant, passed on as given.
        return 12800000;
    }
}
