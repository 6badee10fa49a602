/*
 * Signs a user up for the newsletter with a form POST to users/newsletter.json, then reads the
 * email field of the JSON reply. A string there counts as success and is wrapped in EmailParams.
 * An array is read as a list of error messages, and its first entry is sent to the error listener
 * as an EmailError.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorlero.farfaria.model.EmailParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsletterRequest extends GsonRequest<EmailParams> {
    private final String userId;
    private final String deviceId;
    private final String email;
    private final String authToken;

	public NewsletterRequest(
            String userId,
            String deviceId,
            String email,
            String authToken,
            Response.Listener<EmailParams> listener,
            Response.ErrorListener errorListener) {

		super(Method.POST, getBaseUri().buildUpon().appendEncodedPath("users/newsletter.json").
				toString(), EmailParams.class, null, listener, errorListener);

        this.userId = userId;
        this.deviceId = deviceId;
        this.email = email;
        this.authToken = authToken;
	}

	@Override
    protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();

        params.put("[user][id]", userId);
        params.put("[user][device]", deviceId);
        params.put("[user][email]", email);
        params.put("auth_token", authToken);
        params.put("[user][platform]", "android");

        return params;
	}

    /**
     * Carries the server's first email error message to the error listener.
     */
    public class EmailError extends VolleyError {
		public EmailError(String error) {
			super(error);
		}
	}

    @Override
	protected Response<EmailParams> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, as in GsonRequest.
			String json = new String(
				response.data, HttpHeaderParser.parseCharset(response.headers));
			
			JSONObject parsed = new JSONObject(json);
			// JSONObject.get throws JSONException when email is absent, and the catch below turns
			// that into a ParseError.
			Object emailResponse = parsed.get("email");
			if (emailResponse instanceof String) {

                return Response.success(
                    new EmailParams((String) emailResponse),
                    HttpHeaderParser.parseCacheHeaders(response));

			} else if (emailResponse instanceof JSONArray) {
				
				JSONArray errors = (JSONArray) emailResponse;
				// Only the first message is kept. An empty array makes get(0) throw JSONException,
				// which also ends up as a ParseError.
				String error = (String) errors.get(0);
				return Response.error(new EmailError(error));
			
			} else {
				// Any other value type, such as a number or a nested object, is turned into a
				// ParseError by the catch below.
				throw new JSONException("'email' key maps to neither a string nor an array.");
			}
			
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

}
