package com.dorlero.farfaria.loader;

/**
 * Callbacks that a loader fires once, on success or on failure.
 */
public interface ResultListener<O extends Loader, R> {
    public void onSuccess(final O loader, final R result);
    public void onFailure(final O loader, final Exception error);
}
