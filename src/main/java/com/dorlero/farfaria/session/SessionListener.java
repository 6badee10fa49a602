package com.dorlero.farfaria.session;

import com.dorlero.farfaria.fragments.BookshelfFragment;
import com.dorlero.farfaria.requests.StoriesRequest;

/**
 * Progress is held as a StoriesRequest.SortOrder value.
 */
public interface SessionListener {
    public void clear();

    public StoriesRequest.SortOrder getProgress();
    public void setProgress(StoriesRequest.SortOrder progress);
    public void setError(BookshelfFragment source);
}
