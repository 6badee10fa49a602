/*
 * Fetches the stories recommended for a given story as a StoryList, limited to perBatch results.
 * The request goes through PublishableRequest, so the published filter may be added.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.Response;
import com.dorlero.farfaria.catalog.model.StoryRecord;
import com.dorlero.farfaria.model.StoryList;

public class RecommendRequest extends PublishableRequest<StoryList> {
    public RecommendRequest(
            StoryRecord story,
            String authToken,
            int perBatch,
            Response.Listener<StoryList> listener,
            Response.ErrorListener errorListener) {

        // appendEncodedPath keeps the slash in stories/recommend.json, while the builder encodes
        // story_id and the other query values. For example, a perBatch of 10 adds per=10.
        super(getBaseUri().buildUpon()
                .appendEncodedPath("stories/recommend.json")
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("exclude_spread", "false")
                .appendQueryParameter("per", Integer.toString(perBatch))
                .appendQueryParameter("story_id", story.getId())
                .appendQueryParameter("v", "2"),
              StoryList.class, null, listener, errorListener);
    }

}
