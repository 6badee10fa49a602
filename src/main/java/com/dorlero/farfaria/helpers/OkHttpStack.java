/*
 * Connects OkHttp to Volley by overriding the one method HurlStack uses to open connections. All
 * other request handling stays in HurlStack.
 */
package com.dorlero.farfaria.helpers;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley's HttpURLConnection stack, with the connections opened through OkHttp.
 */
public class OkHttpStack extends HurlStack {

    private final OkUrlFactory urlFactory;

    public OkHttpStack(OkHttpClient client) {
        // Every connection opened here uses the given client and its settings.
        this.urlFactory = new OkUrlFactory(client);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return urlFactory.open(url);
    }
}
