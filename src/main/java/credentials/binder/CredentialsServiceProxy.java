package credentials.binder;

import android.os.IBinder;

/**
 * Client-side proxy for the remote credentials service.
 */
final class CredentialsServiceProxy extends RemoteProxy {

    CredentialsServiceProxy(IBinder binder) {
        // This descriptor string has to match the remote service's interface descriptor, or its
        // calls will not be accepted.
        super(binder, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    }
}
