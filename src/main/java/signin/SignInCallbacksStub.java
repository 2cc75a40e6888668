/*
 * Binder stub that dispatches incoming transactions by code. Each known code reads its parcelable
 * arguments in order with zac.zaa and then calls zac.zab. Only code 8 passes its value on, to
 * onSignInResult, while codes 3, 4, 6, 7 and 9 read their arguments and discard them. Known codes
 * answer with writeNoException and true; unknown codes return false without writing a reply.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

/**
 * A base implementation of the {@link SignInCallbacks} interface.
 */
public abstract class SignInCallbacksStub extends zab implements SignInCallbacks
    {
    public SignInCallbacksStub()
        {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
        }

    @Override
    protected final boolean zaa(int code, Parcel parcel, Parcel reply, int flags)
        {
        switch (code)
            {
            case 3:
                {
                    // Arguments must be read in the order the sender wrote them, or later reads
                    // consume the wrong bytes.
                    ConnectionResult connectionResult = (ConnectionResult) zac.zaa(parcel, ConnectionResult.CREATOR);
                    zaa result = (zaa)zac.zaa(parcel, zaa.CREATOR);
                    zac.zab(parcel);
                }
                break;
            case 4:
                {
                    Status status = (Status) zac.zaa(parcel, Status.CREATOR);
                    zac.zab(parcel);
                }
                break;
            case 6:
                {
                    Status status = (Status) zac.zaa(parcel, Status.CREATOR);
                    zac.zab(parcel);
                }
                break;
            case 7:
                {
                    Status status = (Status) zac.zaa(parcel, Status.CREATOR);
                    GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) zac.zaa(parcel, GoogleSignInAccount.CREATOR);
                    zac.zab(parcel);
                }
                break;
            case 8:
                {
                    zak signInResult = (zak) zac.zaa(parcel, zak.CREATOR);
                    zac.zab(parcel);
                    // The callback runs only after its argument has been read and zac.zab has
                    // returned.
                    this.onSignInResult(signInResult);
                }
                break;
            case 9:
                {
                    zag response = (zag) zac.zaa(parcel, zag.CREATOR);
                    zac.zab(parcel);
                }
                break;
            default:
                // Returning false skips writeNoException below, leaving reply empty.
                return false;
            }
        reply.writeNoException();
        return true;
        }
    }
