/*
 * Holds the user's raw fields as strings and parses the two dates on first use. The parsed
 * DateTime values go into transient fields, which Java serialization skips, and later calls return
 * them from there.
 */
package com.dorlero.farfaria.model;

import com.dorlero.farfaria.helpers.DateUtils;

import org.joda.time.DateTime;

public class User {
    private String _id;
    private String created_at;
    private String authentication_token;
    private boolean is_teacher;
    private String email;

    private String subscription_expiration_date;
    private transient DateTime subscriptionExpiry;
    private transient DateTime createdAt;

    public String getAuthenticationToken() {
        return authentication_token;
    }

    public String getId() {
        return _id;
    }

    public DateTime getSubscriptionExpiration() {
        if (subscriptionExpiry == null) {
            if (subscription_expiration_date == null) {
                // A missing expiry date becomes the epoch, a point in the past, so callers get a
                // DateTime and never null.
                subscriptionExpiry = new DateTime(0L);
            } else {
                subscriptionExpiry = DateUtils.parseDateTime(subscription_expiration_date);
            }
        }

        return subscriptionExpiry;
    }

    public DateTime getCreatedDate() {
        if (createdAt == null) {
            createdAt = DateUtils.parseDateTime(created_at);
        }

        return createdAt;
    }
}
