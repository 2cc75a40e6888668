/*
 * Declares the single binder callback, which receives a zak result.
 */
package signin;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface
    {
    void onSignInResult(zak signInResult);
    }
