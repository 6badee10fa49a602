// Stand-in for Google Play services' com.google.android.gms.auth.api.Auth: the entry to Google sign-in.
// Plain: services available, no account signed in until the sign-in screen (SignInActivity) signs one in.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>();
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
