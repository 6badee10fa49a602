/*
 * Base for the sign-in and sign-up requests, whose replies are parsed as a User. Each is a form
 * POST to a path the caller supplies. The body carries the user's device, email, password, time
 * zone offset, platform, flavor, manufacturer and model, plus a subscription flag.
 */
package com.dorlero.farfaria.requests;

import android.os.Build;

import com.android.volley.Response;
import com.dorlero.farfaria.Placeholders;
import com.dorlero.farfaria.model.User;
import com.dorlero.farfaria.helpers.DateUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class UserAuthRequest extends GsonRequest<User> {
    protected String device;
    protected String email;
    protected String password;
    protected boolean subscribed;

    public UserAuthRequest(String email, String password, String device, boolean subscribed, Response.Listener<User> listener, Response.ErrorListener errorListener, String path) {
        // The path is added with appendEncodedPath, so multi-segment paths such as
        // users/sign_in.json keep their slashes.
        super(Method.POST, getBaseUri().buildUpon().appendEncodedPath(path).
            toString(), User.class, null, listener, errorListener);

        this.device = device;
        this.password = password;
        this.email = email;
        this.subscribed = subscribed;
    }

    private String getTimezone() {
        // The value is sent as the decimal string of DateUtils.getTimeZoneOffsetSeconds().
        return Integer.toString(DateUtils.getTimeZoneOffsetSeconds());
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("[user][device]", device);
        params.put("[user][email]", email);
        params.put("[user][password]", password);
        params.put("[user][tz]", getTimezone());
        params.put("[user][platform]", "android");

        String flavor = Placeholders.EMPTY;
        // The flavor falls back to onebook when Placeholders.EMPTY is null.
        if (null == flavor) {
            flavor = "onebook";
        }
        params.put("[user][flavor]", flavor);
        // Build.MANUFACTURER and Build.MODEL come from the Android platform.
        params.put("[user][manufacturer]", Build.MANUFACTURER);
        params.put("[user][model]", Build.MODEL);

        // This flag is sent outside the [user] group, as 1 or 0.
        params.put("[subscription_is_active]", subscribed ? "1" : "0");

        return params;
    }
}
