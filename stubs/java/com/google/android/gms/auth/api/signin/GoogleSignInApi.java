// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi. The app's
// signed-in account is kept in the app's own preferences: set by the sign-in screen, cleared by
// signOut and revokeAccess.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
	private static final String PREFS = "google_sign_in";
	private static final String ID_TOKEN = "id_token";

	public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		String idToken = prefs(client.getContext()).getString(ID_TOKEN, null);
		return new OptionalPendingResult<GoogleSignInResult>(
				new GoogleSignInResult(idToken != null ? new GoogleSignInAccount(idToken) : null));
	}

	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(client.getContext(), SignInActivity.class);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		return new GoogleSignInResult(data != null ? (GoogleSignInAccount) data.getSerializableExtra(SignInActivity.EXTRA_ACCOUNT) : null);
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		prefs(client.getContext()).edit().remove(ID_TOKEN).commit();
		return new PendingResult<Status>(new Status());
	}

	// Withdraws the app's access, which also signs the account out.
	public PendingResult<Status> revokeAccess(GoogleApiClient client) {
		return signOut(client);
	}

	static void signIn(Context context, GoogleSignInAccount account) {
		prefs(context).edit().putString(ID_TOKEN, account.getIdToken()).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
