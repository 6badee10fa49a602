/*
 * Makes the bytes for one MediaKey available through three cache sources: data, image and asset.
 * If none of them holds the key, a BinaryRequest fetches the bytes, stores them in the image cache
 * and then publishes a CacheChain over all three caches. If any cache already holds the key, the
 * chain is published at once with no request.
 */
package com.dorlero.farfaria.loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.cache.CacheChain;
import com.dorlero.farfaria.cache.CacheSource;
import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.requests.BinaryRequest;

public class PageLoader extends Loader<CacheChain> {
    /**
     * These three fields are set only in onLoad, which setUp runs, so isExpired needs setUp to
     * have been called first.
     */
    private CacheSource imageCache;
    private CacheSource dataCache;
    private CacheSource assetCache;

    @Override
    protected boolean isExpired() {
        // Expiry here depends only on the caches: once the entry is gone from all three,
        // addListener loads it again. A stored error does not by itself mark the load expired.
        return !imageCache.contains(getMediaKey()) &&
                !dataCache.contains(getMediaKey()) &&
                !assetCache.contains(getMediaKey());
    }

    public MediaKey getMediaKey() {
        return (MediaKey) getParams().getKey();
    }

    public String getPath() {
        return getMediaKey().getPath();
    }

    @Override
    protected void onLoad() {
        imageCache = getContext().getImageCache();
        dataCache = getContext().getDataCache();
        assetCache = getContext().getAssetCache();

        final MediaKey key = getMediaKey();

        if (!dataCache.contains(key) &&
            !imageCache.contains(key) &&
            !assetCache.contains(key))
        {
            Request request = new BinaryRequest(key, new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    // The fetched bytes go only into the image cache, before the result fires, so
                    // listeners find the key in the chain.
                    imageCache.put(key, response);
                    setResult(new CacheChain(key, dataCache, imageCache, assetCache));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The outer instance is named because this code runs inside an anonymous
                    // listener.
                    PageLoader.this.setError(error);
                }
            });

            getContext().getSession().getRequestQueue().add(request);
        } else {
            setResult(new CacheChain(key, dataCache, imageCache, assetCache));
        }
    }
}
