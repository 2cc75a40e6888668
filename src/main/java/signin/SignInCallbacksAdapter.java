package signin;

import com.google.android.gms.signin.internal.zak;

/**
 * An adapter for the {@link SignInCallbacks} interface.
 */
public class SignInCallbacksAdapter extends SignInCallbacksStub
    {
    /**
     * Ignores the sign-in result; subclasses override to act on it.
     */
    @Override
    public void onSignInResult(zak signInResult)
        {
        }
    }
