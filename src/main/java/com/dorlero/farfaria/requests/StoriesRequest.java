/*
 * Fetches one page of stories as a StoryList, either for a shelf entry's theme or for a search
 * query, sorted by a SortOrder. Each SortOrder has a label() string and an order_by value that is
 * sent to the server. The request goes through PublishableRequest, so the published filter may be
 * appended.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.Response;
import com.dorlero.farfaria.core.Analytics.Labeled;
import com.dorlero.farfaria.bookshelf.ShelfEntry;
import com.dorlero.farfaria.model.StoryList;

import java.util.HashMap;

public class StoriesRequest extends PublishableRequest<StoryList> {
    /**
     * label() gives a readable name for each sort order.
     */
    public static enum SortOrder implements Labeled {
        PUBLISHED,
        TITLE,
        READING_LEVEL,
        POPULARITY;
        
        @Override
        public String label() {
            switch (this) {
                case PUBLISHED:
                	return "newest";
                case TITLE:
                	return "title a-z";
                case READING_LEVEL:
                	return "reading level";
                case POPULARITY:
                	return "most popular";
                // This branch is never reached for the four constants, but it lets the switch
                // return on every path.
                default: return "error";
            }
        }
    }

    /**
     * Maps each SortOrder to its order_by query value. TITLE maps to an empty string, so title
     * sorting sends order_by with an empty value.
     */
    private static HashMap<SortOrder, String> ORDER_BY_PARAMS;
    static {
        ORDER_BY_PARAMS = new HashMap<SortOrder, String>();
        ORDER_BY_PARAMS.put(SortOrder.TITLE, "");
        ORDER_BY_PARAMS.put(SortOrder.PUBLISHED, "published_at");
        ORDER_BY_PARAMS.put(SortOrder.READING_LEVEL, "az_level");
        ORDER_BY_PARAMS.put(SortOrder.POPULARITY, "read_count");
    }

    /**
     * Theme listing: per and page set the page size and the page number, so perBatch 20 and batch
     * 3 add per=20&page=3.
     */
    public StoriesRequest(ShelfEntry entry, SortOrder order, String authToken, int perBatch, int batch, Response.Listener<StoryList> listener, Response.ErrorListener errorListener) {
        super(getBaseUri().buildUpon().appendPath("stories.json")
            .appendQueryParameter("v", "2")
            .appendQueryParameter("theme", entry.getTheme())
            .appendQueryParameter("order_by", ORDER_BY_PARAMS.get(order))
            .appendQueryParameter("auth_token", authToken)
            .appendQueryParameter("exclude_spread", "false")
              .appendQueryParameter("per", Integer.toString(perBatch))
                .appendQueryParameter("page", Integer.toString(batch)),
                  StoryList.class, null, listener, errorListener);
    }

    /**
     * Search variant: it is identical to the theme listing except that the query parameter takes
     * the place of theme.
     */
    public StoriesRequest(String query, SortOrder order, String authToken, int perBatch, int batch, Response.Listener<StoryList> listener, Response.ErrorListener errorListener) {
        super(getBaseUri().buildUpon().appendPath("stories.json")
            .appendQueryParameter("v", "2")
            .appendQueryParameter("query", query)
            .appendQueryParameter("order_by", ORDER_BY_PARAMS.get(order))
            .appendQueryParameter("auth_token", authToken)
            .appendQueryParameter("exclude_spread", "false")
              .appendQueryParameter("per", Integer.toString(perBatch))
                .appendQueryParameter("page", Integer.toString(batch)),
                  StoryList.class, null, listener, errorListener);
    }
}
