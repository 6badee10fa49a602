/*
 * Posts an analytics Event to a path named after the event. The form body is built by hand and
 * carries the auth token, on some builds the subscription status, and the event's own data.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.Response;
import com.dorlero.farfaria.core.SubscriptionManager;
import com.dorlero.farfaria.model.EmptyBody;
import com.dorlero.farfaria.event.Event;
import com.dorlero.farfaria.helpers.BuildFlags;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EventRequest extends GsonRequest<EmptyBody> {
    private final Event payload;
    private final String authToken;
    private final SubscriptionManager.SubscriptionType subscription;

    public EventRequest(
            Event payload,
            String authToken,
            SubscriptionManager.SubscriptionType subscription,
            Response.Listener<EmptyBody> listener,
            Response.ErrorListener errorListener) {

        // appendPath escapes the event name, so it becomes a single path segment under the base
        // URI.
        super(Method.POST, getBaseUri().buildUpon()
                .appendPath(payload.getName())
                .toString(),
              EmptyBody.class, null, listener, errorListener);

        this.subscription = subscription;
        this.authToken = authToken;
        this.payload = payload;
    }

    @Override
    public byte[] getBody() {

        try {
            String result = "auth_token=" + URLEncoder.encode(authToken, "UTF-8");
            if (BuildFlags.isGooglePlay) {
                // This is added only when BuildFlags.isGooglePlay is true, and subscription is
                // dereferenced only in that case.
                result += "&is_subscribed_user=" + (subscription.isPaid() ? "true" : "false");
            }
            result += '&' + payload.getData();
            return result.getBytes("UTF-8");
            
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this branch is not reached in practice.
            throw new RuntimeException(e);
        }
    }
}
