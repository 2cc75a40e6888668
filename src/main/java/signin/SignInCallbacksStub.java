package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

/**
 * A base implementation of the {@link SignInCallbacks} interface.
 */
public abstract class SignInCallbacksStub extends y3.b_2 implements SignInCallbacks
    {
    /**
     * The descriptor string must match the remote interface name or the binder transactions will
     * not be accepted.
     */
    public SignInCallbacksStub()
        {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
        }

    /**
     * Binder dispatch: each case reads its arguments from the parcel in the order the sender wrote
     * them.
     */
    @Override
    protected final boolean q3(int code, Parcel parcel, Parcel reply, int flags)
        {
        switch (code)
            {
            case 3:
                {
                    ConnectionResult connectionResult = (ConnectionResult) y3.c_2.a(parcel, ConnectionResult.CREATOR);
                    zaa result = (zaa)y3.c_2.a(parcel, zaa.CREATOR);
                    // Checks that the whole payload was consumed before the transaction is
                    // acknowledged.
                    y3.c_2.b(parcel);
                }
                break;
            case 4:
                {
                    Status status = (Status) y3.c_2.a(parcel, Status.CREATOR);
                    y3.c_2.b(parcel);
                }
                break;
            case 6:
                {
                    Status status = (Status) y3.c_2.a(parcel, Status.CREATOR);
                    y3.c_2.b(parcel);
                }
                break;
            case 7:
                {
                    Status status = (Status) y3.c_2.a(parcel, Status.CREATOR);
                    GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) y3.c_2.a(parcel, GoogleSignInAccount.CREATOR);
                    y3.c_2.b(parcel);
                }
                break;
            case 8:
                {
                    zak signInResult = (zak) y3.c_2.a(parcel, zak.CREATOR);
                    y3.c_2.b(parcel);
                    // Code 8 is the only transaction forwarded to a callback; the others are read
                    // and then dropped.
                    this.onSignInResult(signInResult);
                }
                break;
            case 9:
                {
                    zag response = (zag) y3.c_2.a(parcel, zag.CREATOR);
                    y3.c_2.b(parcel);
                }
                break;
            // Unknown codes return false so the binder base class can handle them instead.
            default:
                return false;
            }
        // Every recognised code gets an empty success reply, even when nothing is delivered.
        reply.writeNoException();
        return true;
        }
    }
