/*
 * Loads one Story, keyed by a string slug, through a network request built with the session token.
 * When the user is not signed in, a cached story is used and no request is made. A network error
 * falls back to the cached story whatever the sign-in state, and other errors pass on to setError.
 */
package com.dorlero.farfaria.loader;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.catalog.model.Story;
import com.dorlero.farfaria.requests.StoryRequest;

public class ItemLoader extends RequestLoader<Story> {
    public static Params ofId(String slug) {
        return new Params(slug);
    }

    private Story findCached() {
        return getContext().getStoryCache().findStory(getKey());
    }

    @Override
    protected Request buildRequest(String token) {
        return new StoryRequest(getKey(), token, this, this);
    }

    @Override
    protected boolean isExpired() {
        // A result that is not complete counts as expired, so the next addListener starts the load
        // again and does not hand back the partial story.
        return super.isExpired() || !getResult().isComplete();
    }

    @Override
    protected boolean loadCached() {
        // bail if we have a cached story
        if (!getContext().getPrefs().isAuthenticated()) {
            Story cachedStory = findCached();
            if (cachedStory != null) {
                setResult(cachedStory);
                return true;
            }
        }

        return false;
    }

    public String getKey() {
        return (String) getParams().getKey();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only NetworkError takes this fallback; other Volley errors, or a miss in the cache,
        // still fail the load.
        if (error instanceof NetworkError) {
            // fall back to the cached story on network errors
            Story cachedStory = findCached();
            if (cachedStory != null) {
                setResult(cachedStory);
                return;
            }
        }

        super.onErrorResponse(error);
    }
}
