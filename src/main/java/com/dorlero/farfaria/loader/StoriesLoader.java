package com.dorlero.farfaria.loader;

import com.android.volley.Request;
import com.dorlero.farfaria.catalog.model.StoryRecord;
import com.dorlero.farfaria.model.StoryList;
import com.dorlero.farfaria.requests.RecommendRequest;

/**
 * Fetches a StoryList for the StoryRecord held as the params key. ofStory builds those params from
 * the record.
 */
public class StoriesLoader extends RequestLoader<StoryList> {
    public static Params ofStory(StoryRecord story) {
        return new Params(story);
    }

    @Override
    protected Request buildRequest(String token) {
        StoryRecord story = (StoryRecord) getParams().getKey();
        // The story, the token and the fixed argument 12 go to the request.
        return new RecommendRequest(story, token, 12, this, this);
    }
}
