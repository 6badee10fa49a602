package com.dorlero.farfaria.catalog.model;

import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.bookshelf.MediaListItem;
import com.dorlero.farfaria.bookshelf.Pinspot;

/**
 * We wrap the pages in this common base class, in order to allow us to create a single type of
 * interaction with a page object, irrespective of whether the underlying story is a spread or not.
 */
public abstract class BasePage extends MediaListItem {
    public abstract MediaKey getBackgroundUri();
    /**
     * Page returns an empty array, never null, when it has no pinspot data.
     */
    public abstract Pinspot[] getHotspots();
    public abstract String getText();
}
