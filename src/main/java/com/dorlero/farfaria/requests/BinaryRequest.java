/*
 * Downloads the raw bytes at a MediaKey's path with a GET and passes them to the listener
 * unchanged.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorlero.farfaria.bookshelf.MediaKey;

public class BinaryRequest extends BaseRequest<byte[]> {
    private final Response.Listener<byte[]> listener;

    public BinaryRequest(MediaKey key, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        // key.getPath() goes through BaseRequest's URL rewriting, so it also gets the platform and
        // build parameters.
        super(Method.GET, key.getPath(), errorListener);
        this.listener = listener;
        // Volley's response cache is turned off for these downloads.
        this.setShouldCache(false);
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes pass through with no decoding; the cache headers are parsed only to build
        // Volley's cache entry.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
