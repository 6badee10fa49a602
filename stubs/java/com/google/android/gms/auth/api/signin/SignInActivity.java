// Stand-in for Google Play services' sign-in screen (the account chooser). The device has no Google
// account unless a test's own call gives one (setAccount): without one the screen returns cancelled;
// with one it signs that account in and returns it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
	static final String EXTRA_ACCOUNT = "googleSignInAccount";
	private static GoogleSignInAccount deviceAccount;

	public static void setAccount(GoogleSignInAccount account) {
		deviceAccount = account;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (deviceAccount == null) {
			setResult(RESULT_CANCELED);
		} else {
			GoogleSignInApi.signIn(this, deviceAccount);
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, deviceAccount));
		}
		finish();
	}
}
