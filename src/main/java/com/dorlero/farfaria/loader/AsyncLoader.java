package com.dorlero.farfaria.loader;

public abstract class AsyncLoader<T> extends Loader<T> {
    @Override
    protected final void onLoad() {
        // A true return must follow a setResult call, otherwise the loader stays LOADING.
        if (loadCached()) {
            return;
        }

        // The token is read only once prefs are ready, then handed to process.
        getContext().getPrefs().runWhenAuthenticated(new Runnable() {
            @Override
            public void run() {
                process(getContext().getPrefs().getToken());
            }
        });
    }

    /**
     * Returns true if the result has already been set, in which case the load operation is not
     * queued.
     */
    protected boolean loadCached() {
        return false;
    }

    /**
     * Queues the load operation for the given token. That operation should call setResult() or
     * setError() once it is complete.
     */
    protected abstract void process(final String token);
}
