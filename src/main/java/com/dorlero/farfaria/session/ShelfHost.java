package com.dorlero.farfaria.session;

import com.dorlero.farfaria.fragments.BookshelfFragment;
import com.dorlero.farfaria.requests.StoriesRequest;

/**
 * The sort order is held as a StoriesRequest.SortOrder value.
 */
public interface ShelfHost {
    public void showSortPanel();

    public StoriesRequest.SortOrder getSortOrder();
    public void setSortOrder(StoriesRequest.SortOrder sortOrder);
    public void setActiveShelf(BookshelfFragment shelf);
}
