// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): the store's user
// who made the purchases.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("marketplace", marketplace);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }
}
