/*
 * Registers a new user by posting to users.json. The device id serves as the password and as the
 * local part of an email address on a fixed domain.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.Response;
import com.dorlero.farfaria.model.User;

public class CreateUserRequest extends UserAuthRequest {
	public CreateUserRequest(
            String deviceId,
            boolean subscribed,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener) {

        // Example: device id abc yields an email of abc at the fixed domain, a password of abc and
        // a device of abc.
        super(deviceId + "@storiesapp.com", deviceId, deviceId, subscribed, listener, errorListener, "users.json");
	}
}
