/*
 * Builds the app's Volley networking over an OkHttp client: a general request queue, a memory
 * bitmap cache, and an ImageLoader created lazily on that queue and cache. createRequestQueue
 * builds a separate queue with a disk cache under the app cache directory and a single network
 * thread.
 */
package com.dorlero.farfaria.core;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dorlero.farfaria.cache.BitmapLruCache;
import com.dorlero.farfaria.helpers.OkHttpStack;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;

public class NetworkManager {
    private RequestQueue requestQueue;

    private ImageLoader imageLoader;

    private BitmapLruCache imageCache;

    public NetworkManager(Context context) {
        OkHttpClient http = new OkHttpClient();
        requestQueue = Volley.newRequestQueue(context, new OkHttpStack(http));
        // creates and starts a serial request queue
        createRequestQueue(context, http);
        imageCache = new BitmapLruCache(context);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        // Created on first use and reused afterwards, so all image requests share one loader and
        // cache.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, imageCache);
        }
        return imageLoader;
    }

    public void clearImageCache() {
        imageCache.evictAll();
    }

    public static RequestQueue createRequestQueue(Context context, OkHttpClient http) {
        File cacheDir = new File(context.getCacheDir(), "volley-serial");
        BasicNetwork network = new BasicNetwork(new OkHttpStack(http));
        // A network thread pool size of 1 makes requests on this queue run one at a time.
        RequestQueue serialRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network, 1);
        serialRequestQueue.start();
        return serialRequestQueue;
    }
}
