/*
 * Subscribes to the PageLoader for a media key through app.getAuth(), either reporting artwork
 * completion to an AssetPreloader or handing results to the caller's own listener.
 */
package com.dorlero.farfaria.core;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.cache.CacheChain;
import com.dorlero.farfaria.cache.CacheSource;
import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.loader.Params;
import com.dorlero.farfaria.loader.ResultListener;

/**
 * Helpers for subscribing to page loaders by media key.
 */
@Deprecated
public class RequestHelper {
    private final AppContext app;

    public RequestHelper(AppContext app, CacheSource cacheSource) {
        this.app = app;
    }

    /**
     * Success and failure both call reportArtworkFinished, so the preloader hears back either way
     * but gets no error detail.
     */
    public void subscribe(final MediaKey key, final AssetPreloader preloader) {
        app.getAuth().subscribe(PageLoader.class, new Params(key), new ResultListener<PageLoader, CacheChain>() {
            @Override
            public void onSuccess(PageLoader pageLoader, CacheChain cacheChain) {
                preloader.reportArtworkFinished();
            }

            @Override
            public void onFailure(PageLoader pageLoader, Exception e) {
                preloader.reportArtworkFinished();
            }
        });
    }

    /**
     * The listener receives both outcomes unchanged.
     */
    public void subscribeWithCallback(final MediaKey key, final ResultListener<PageLoader, CacheChain> listener) {
        app.getAuth().subscribe(PageLoader.class, new Params(key), listener);
    }
}
