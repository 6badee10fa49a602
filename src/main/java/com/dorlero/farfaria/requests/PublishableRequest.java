/*
 * Base for GET requests whose URL may get a published query parameter, chosen from two
 * DatePickerHelper flags, before the URL string is built.
 */
package com.dorlero.farfaria.requests;

import android.net.Uri;

import com.android.volley.Response;
import com.dorlero.farfaria.helpers.DatePickerHelper;

import java.util.Map;

public abstract class PublishableRequest<T> extends GsonRequest<T> {
    public PublishableRequest(Uri.Builder builder, Class<T> type, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(addPublishedParam(builder).toString(), type, headers, listener, errorListener);
    }

    // The "published" filter is only sent when the two flags differ.
    private static Uri.Builder addPublishedParam(Uri.Builder builder) {
        if (DatePickerHelper.pickerEnabled == DatePickerHelper.dateFlag) {
            return builder;
        } else if (DatePickerHelper.dateFlag) {
            return builder.appendQueryParameter("published", "false");
        } else {
            return builder.appendQueryParameter("published", "true");
        }
    }
}
