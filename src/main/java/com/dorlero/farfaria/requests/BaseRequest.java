/*
 * Base class for every network call in this package. It appends platform and build query
 * parameters to the URL, sets the retry policy and attaches the app credential headers. Subclasses
 * build their URLs from getBaseUri, which is parsed once from ApiConfig.BASE_URL.
 */
package com.dorlero.farfaria.requests;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlero.farfaria.ApiConfig;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.FeedbackHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T> extends Request<T> {
    private static final Uri BASE_URI;

    static {
        BASE_URI = Uri.parse(ApiConfig.BASE_URL);
    }

    public BaseRequest(int method, String url, Response.ErrorListener listener) {
        super(method, appendPlatformParams(url), listener);
        // The first attempt times out after 10000 ms and one retry is allowed; with a backoff
        // multiplier of 1, Volley doubles the retry's timeout to 20000 ms.
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
    }

    /**
     * Example: stories.json?v=2 becomes stories.json?v=2&platform=android&build=N, and a URL
     * without a '?' gets ?platform=android&build=N. The flavor parameter is appended only when
     * BuildFlags.isGooglePlay is false.
     */
    private static String appendPlatformParams(String url) {
        url += String.format(
                "%splatform=android&build=%s",
                url.contains("?") ? "&" : "?",
                FeedbackHelper.versionCode);
        if (!BuildFlags.isGooglePlay) {
            url += "&flavor=" + BuildFlags.getFlavorName();
        }
        return url;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map is built on each call; GsonRequest replaces it entirely when it is given its
        // own header map.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-MYTS-APP-ID", ApiConfig.APP_ID);
        headers.put("X-MYTS-APP-SECRET", ApiConfig.APP_SECRET);
        return headers;
    }

    protected static Uri getBaseUri() {
        return BASE_URI;
    }
}
