/*
 * Generic request that parses a JSON response body into an instance of the given class with Gson
 * and delivers it to the listener. It uses the caller's header map when one is given and otherwise
 * falls back to BaseRequest's credential headers. Decoding and syntax failures come back as
 * ParseError responses instead of thrown exceptions.
 */
package com.dorlero.farfaria.requests;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorlero.farfaria.bookshelf.RawJsonHolder;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends BaseRequest<T> {
    /**
     * Each request gets its own Gson instance.
     */
    private final Gson gson = new Gson();
    private final Class<T> type;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    /**
     * Shorthand constructor that always issues a GET.
     */
    public GsonRequest(String url, Class<T> type, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.type = type;
        this.headers = headers;
        this.listener = listener;
    }

    public GsonRequest(int method, String url, Class<T> type, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.type = type;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A non-null map replaces the credential headers entirely instead of adding to them; every
        // request class in this package passes null.
        return headers == null ? super.getHeaders() : headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset from the Content-Type header, which Volley
            // treats as ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.e("GsonRequest", "parseNetworkResponse: " + json);
            T model = gson.fromJson(json, type);
            // Models that implement RawJsonHolder also receive the raw JSON text after parsing.
            if (model instanceof RawJsonHolder) {
                ((RawJsonHolder) model).setRawJson(json);
            }
            // The cache headers are parsed so that Volley can store and reuse the response entry.
            return Response.success(model, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both an unsupported charset and malformed JSON reach the error listener as a
            // ParseError.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
