/*
 * Loads one full Story by id with a GET to stories/<id>.json and asks for its timings in the
 * pinspot format.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.Response;
import com.dorlero.farfaria.catalog.model.Story;

public class StoryRequest extends GsonRequest<Story> {

	public StoryRequest(String storyId, String authToken, Response.Listener<Story> listener, Response.ErrorListener errorListener) {
		// The id and the .json suffix form one escaped path segment; for example, id 42 gives
		// stories/42.json.
		super(getBaseUri().buildUpon().appendPath("stories").appendPath(storyId + ".json").
                appendQueryParameter("timings_format", "pinspot").
                appendQueryParameter("auth_token", authToken).
				toString(), Story.class, null, listener, errorListener);
	}

}
