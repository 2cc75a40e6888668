package auth.signin;

import android.content.Context;
import android.os.Looper;

import app.core.ConnectionCallbacks;

/** Factory that cannot build a client; it always throws */
final class UnsupportedSignInClientFactory extends com.google.android.gms.common.api.a_2.a_3 {

  /**
   * Never returns a client; callers must not pick this factory when a client is needed.
   */
  @Override
  public final com.google.android.gms.common.api.a_2.f_2 a(
      Context context,
      Looper looper,
      ConnectionCallbacks clientSettings,
      Object options,
      com.google.android.gms.common.api.c_2.a_2 connectedListener,
      com.google.android.gms.common.api.c_2.b_2 connectionFailedListener) {
    // The cast fails first with ClassCastException if options is not a SignInApiOptions.
    SignInApiOptions signInOptions = (SignInApiOptions) options;
    int value = com.google.android.gms.signin.internal.a_2.M;
    // Throwing null raises a NullPointerException.
    throw null;
  }
}
