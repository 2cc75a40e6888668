/*
 * Client builder whose buildClient never returns a client, because throw null raises a
 * NullPointerException.
 */
package auth.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/** Factory that cannot build a client; it always throws */
final class UnsupportedSignInClientFactory extends Api.AbstractClientBuilder {

  @Override
  public final Api.Client buildClient(
      Context context,
      Looper looper,
      ClientSettings clientSettings,
      Object options,
      GoogleApiClient.ConnectionCallbacks connectedListener,
      GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    // The cast runs first, so options of any other non-null type fail with ClassCastException
    // before the NullPointerException.
    SignInApiOptions signInOptions = (SignInApiOptions) options;
    throw null;
  }
}
