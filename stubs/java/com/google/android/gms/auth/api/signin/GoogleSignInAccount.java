// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

/**
 * Just idToken; real accounts hold more.
 */
public class GoogleSignInAccount implements Serializable {
	private final String idToken;

	public GoogleSignInAccount(String idToken) {
		this.idToken = idToken;
	}

	public String getIdToken() {
		return idToken;
	}
}
