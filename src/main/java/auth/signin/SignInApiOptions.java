package auth.signin;

import com.google.android.gms.common.api.Api;

/**
 * Options of the sign-in API for which no client can be built.
 */
final class SignInApiOptions implements Api.ApiOptions.Optional {
}
