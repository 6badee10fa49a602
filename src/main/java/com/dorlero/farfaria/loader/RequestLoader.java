/*
 * Runs the load as a Volley request: process builds it with the token and adds it to the session's
 * request queue. The loader is both response and error listener, so Volley's callbacks end in
 * setResult or setError.
 */
package com.dorlero.farfaria.loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Handles creating a network request.
 */
public abstract class RequestLoader<T> extends AsyncLoader<T> implements Response.Listener<T>, Response.ErrorListener {

    @Override
    protected void process(final String token) {
        Request request = buildRequest(token);
        getContext().getSession().getRequestQueue().add(request);
    }

    protected abstract Request buildRequest(String token);

    @Override
    public void onErrorResponse(VolleyError error) {
        setError(error);
    }

    @Override
    public void onResponse(T response) {
        setResult(response);
    }
}
