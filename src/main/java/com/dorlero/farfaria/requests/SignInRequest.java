/*
 * Signs an existing user in by posting email, password and device id to users/sign_in.json and
 * parses the reply as a User.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.Response;
import com.dorlero.farfaria.model.User;

public class SignInRequest extends UserAuthRequest {	
	public SignInRequest(
            String email,
            String password,
            String deviceId,
            boolean subscribed,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener) {

        super(email, password, deviceId, subscribed, listener, errorListener, "users/sign_in.json");
	}
}
