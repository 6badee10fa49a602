/*
 * Adds a media key and an availability flag to the list item base type.
 */
package com.dorlero.farfaria.bookshelf;

public abstract class MediaListItem extends ListItem {
    public abstract MediaKey getMediaKey();

    public abstract boolean isAvailable();

}
