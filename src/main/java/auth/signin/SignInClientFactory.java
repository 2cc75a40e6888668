/*
 * Builds the platform SignInClientImpl for the sign-in Api and takes the client's bundle from the
 * client settings, not from the options object.
 */
package auth.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

/** Factory for creating the sign-in client */
final class SignInClientFactory extends Api.AbstractClientBuilder {

  @Override
  public final Api.Client buildClient(
      Context context,
      Looper looper,
      ClientSettings clientSettings,
      Object options,
      GoogleApiClient.ConnectionCallbacks connectedListener,
      GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    // The options must be a DefaultSignInOptions or null; any other type makes the cast throw
    // ClassCastException.
    DefaultSignInOptions signInOptions = (DefaultSignInOptions) options;
    // The true flag, the settings, the derived bundle and both listeners go straight to the
    // platform constructor.
    return new SignInClientImpl(context, looper, true, clientSettings,
        SignInClientImpl.createBundleFromClientSettings(clientSettings), connectedListener, connectionFailedListener);
  }
}
