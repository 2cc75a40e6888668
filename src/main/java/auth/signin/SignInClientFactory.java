package auth.signin;

import android.content.Context;
import android.os.Looper;

import app.core.ConnectionCallbacks;

/** Factory for creating the sign-in client */
final class SignInClientFactory extends com.google.android.gms.common.api.a_2.a_3 {

  @Override
  public final com.google.android.gms.common.api.a_2.f_2 a(
      Context context,
      Looper looper,
      ConnectionCallbacks clientSettings,
      Object options,
      com.google.android.gms.common.api.c_2.a_2 connectedListener,
      com.google.android.gms.common.api.c_2.b_2 connectionFailedListener) {
    // The cast throws ClassCastException if options is not a DefaultSignInOptions; the result is
    // otherwise unused.
    DefaultSignInOptions signInOptions = (DefaultSignInOptions) options;
    // Passes true and settings derived from clientSettings through m0; options never reach the
    // created client.
    return new com.google.android.gms.signin.internal.a_2(context, looper, true, clientSettings,
        com.google.android.gms.signin.internal.a_2.m0(clientSettings), connectedListener, connectionFailedListener);
  }
}
