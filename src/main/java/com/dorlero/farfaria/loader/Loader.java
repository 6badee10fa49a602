package com.dorlero.farfaria.loader;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

import com.dorlero.farfaria.AppContext;

/**
 * State is derived from mParams, mResult and mError; setUp runs once, and listeners are only
 * accepted after it.
 */
public abstract class Loader<T> {
    private static final String TAG = "d";

    public enum State {
        /** setUp() has not been called. */
        NOT_STARTED,

        /** The operation has been queued and no result or error has been returned yet. */
        LOADING,

        /** mResult is non-null and the operation has not expired. */
        SUCCESS,

        /** mError is non-null and the operation has not expired. */
        FAILED,

        /** The operation has expired and should be re-performed. */
        EXPIRED;
    }

    /**
     * Set when each load starts, so expiry counts from the start, not the completion.
     */
    protected DateTime loadedAt;

    // dependencies
    private AppContext mContext;

    // setup parameters
    private Params mParams;

    // state
    private T mResult;
    private Exception mError;

    // listeners
    private Set<ResultListener<Loader<T>, T>> mListeners = new HashSet<>();

    /**
     * Stores the context and parameters and starts loading the result specified by the
     * parameters.
     *
     * @param params loader parameters
     */
    public void setUp(final AppContext context, Params params) {
        // A second setUp throws, since mParams is already set.
        if (getState() != State.NOT_STARTED) {
            throw new RuntimeException(this + " setUp called when in state " + getState());
        }

        mContext = context;
        mParams = params;
        startLoading();
    }

    /**
     * Clears any previous result or error and starts the operation again.
     */
    private void startLoading() {
        if (mParams == null) {
            throw new RuntimeException(this + " called start() before setUp().");
        }

        loadedAt = new DateTime();
        // Clearing both returns the state to LOADING before onLoad, which may complete
        // synchronously.
        mResult = null;
        mError = null;
        onLoad();
    }

    /**
     * Called when the operation starts. Implementations should call setResult() or setError()
     * once the operation is complete.
     */
    protected abstract void onLoad();

    /**
     * Called by loaders to fire the onSuccess() callback.
     */
    protected final void setResult(final T result) {
        mResult = result;

        // Callbacks must not call removeListener: changing the HashSet while iterating throws
        // ConcurrentModificationException. A null result leaves the state LOADING.
        for (ResultListener<Loader<T>, T> listener : mListeners) {
            listener.onSuccess(this, result);
        }
        // Each listener fires once per load, then must be added again.
        mListeners.clear();
    }

    protected final void setError(final Exception error) {
        Log.d(TAG, getClass().getSimpleName() + " onError: " + error);
        mError = error;

        for (ResultListener<Loader<T>, T> listener : mListeners) {
            listener.onFailure(this, mError);
        }
        mListeners.clear();
    }

    public final void addListener(final ResultListener<Loader<T>, T> listener) {
        Log.d(TAG, getClass().getSimpleName() + " listener added in state " + getState());

        // In SUCCESS or FAILED the listener is called at once and never stored.
        switch (getState()) {
            case NOT_STARTED:
                throw new RuntimeException("Tried to add listener before operation started. Have " +
                        "you called setUp()?");
            case LOADING:
                mListeners.add(listener);
                break;
            case SUCCESS:
                listener.onSuccess(this, mResult);
                break;
            case FAILED:
                listener.onFailure(this, mError);
                break;
            case EXPIRED:
                // Added before restarting so a result set synchronously inside onLoad still
                // reaches it.
                mListeners.add(listener);
                startLoading();
                break;
        }
    }

    public final void removeListener(final ResultListener<Loader<T>, T> listener) {
        mListeners.remove(listener);
    }

    protected AppContext getContext() {
        return mContext;
    }

    public Params getParams() {
        return mParams;
    }

    public T getResult() {
        return mResult;
    }

    public State getState() {
        // mParams is null only before setUp.
        if (mParams == null && mResult == null && mError == null) {
            return State.NOT_STARTED;
        } else if (mParams != null && mResult == null && mError == null) {
            return State.LOADING;
        } else if (mParams != null && isExpired() && (mResult != null || mError != null)) {
            return State.EXPIRED;
        } else if (mParams != null && mResult != null && mError == null) {
            return State.SUCCESS;
        } else if (mParams != null && mResult == null && mError != null) {
            return State.FAILED;
        } else {
            throw new RuntimeException(this + " is in an inconsistent state. mParams: " + mParams +
                " mResult: " + mResult + " mError: " + mError + " expired: " + isExpired());
        }
    }

    protected boolean isExpired() {
        if (mResult != null) {
            // kill success results after six hours
            return loadedAt != null && loadedAt.isBefore(new DateTime().minusHours(6));
        } else if (mError != null) {
            // Errors always count as expired, so the base class never reports FAILED; the next
            // addListener retries.
            return true;
        } else {
            return false;
        }
    }

}
