/*
 * Declares what a story history entry exposes: id, media key, title, level letter and new flag.
 */
package com.dorlero.farfaria.bookshelf;

public interface HistoryItem {

    public abstract String getId();

    public abstract MediaKey getMediaKey();

    public abstract String getTitle();

    public abstract char getLevelLetter();

    public abstract boolean isNew();



}
