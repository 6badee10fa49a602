/*
 * A light HistoryItem copy that holds only the id, title, level letter and the path of the
 * source's media key. The path is turned back into a MediaKey through MediaKey.intern on each
 * request.
 */
package com.dorlero.farfaria.catalog.model;

import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.bookshelf.MediaKey;

public class StoryThumbnail implements HistoryItem {
    String id;
    String title;
    char faz_level;
    String thumb;

    public static StoryThumbnail fromStory(HistoryItem source) {
        StoryThumbnail thumb = new StoryThumbnail();
        thumb.populateFrom(source);
        return thumb;
    }

    public void populateFrom(HistoryItem source) {
        // Copies from any HistoryItem, so a full StoryRecord can be reduced to this form.
        assign(source.getId(), source.getTitle(), source.getLevelLetter(), source.getMediaKey().getPath());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    private void assign(String id, String title, char levelLetter, String thumb) {
        this.id = id;
        this.title = title;
        this.faz_level = levelLetter;
        this.thumb = thumb;
    }

    @Override
    public MediaKey getMediaKey() {
        return MediaKey.intern(thumb);
    }

    @Override
    public boolean isNew() {
        // Thumbnails never report new, whatever the state of the source.
        return false;
    }

    @Override
    public char getLevelLetter() {
        // An unset letter, the char zero, reads as '?'.
        return faz_level != 0 ? faz_level : '?';
    }
}
