/*
 * Items come either from JSON, with image, url, story and caption, or from forStory, which sets
 * only the transient local story.
 */
package com.dorlero.farfaria.catalog.model;

import com.dorlero.farfaria.bookshelf.HistoryItem;

/**
 * An entry of a section: a story, a link, or neither.
 */
public class SectionItem {
    private ImageSet image;
    private String url;
    private StoryRecord story;
    private String caption;
    private transient HistoryItem localStory;

    public enum SectionItemKind {
        STORY,
        URL,
        UNKNOWN
    }

    public static SectionItem forStory(HistoryItem story) {
        SectionItem item = new SectionItem();
        item.localStory = story;
        return item;
    }

    public ImageSet getImage() {
        return image;
    }

    public HistoryItem getStory() {
        // A local story takes precedence over the parsed story record.
        return localStory != null ? localStory : story;
    }

    public SectionItemKind getKind() {
        // The story is checked first, so an item with both a story and a url is STORY. An empty
        // url string counts as no url.
        if (story != null || localStory != null) {
            return SectionItemKind.STORY;
        }
        if (url != null && url.length() > 0) {
            return SectionItemKind.URL;
        }
        return SectionItemKind.UNKNOWN;
    }

    public String getUrl() {
        return url;
    }

    public String getCaption() {
        return caption;
    }
}
