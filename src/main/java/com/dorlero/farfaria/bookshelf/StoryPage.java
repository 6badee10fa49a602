package com.dorlero.farfaria.bookshelf;

import com.dorlero.farfaria.catalog.model.BasePage;
import com.dorlero.farfaria.catalog.model.Page;

/**
 * Text, background and availability come from primary, hotspots from fallback, and audio from
 * primary unless it is the blank placeholder.
 */
public class StoryPage extends BasePage {
    private final Page fallback;
    private final Page primary;

    public StoryPage(Page fallback, Page primary) {
        this.fallback = fallback;
        this.primary = primary;
    }

    @Override
    public MediaKey getMediaKey() {
        MediaKey key = primary.getMediaKey();
        // A blank placeholder track defers to the fallback page's media, when it has one
        if (key != null && key.getPath().contains("0-blank.mp3")) {
            MediaKey fallbackKey = fallback.getMediaKey();
            if (fallbackKey != null) {
                return fallbackKey;
            }
        }

        return key;
    }

    @Override
    public boolean isAvailable() {
        return primary.isAvailable();
    }

    @Override
    public MediaKey getBackgroundUri() {
        return primary.getBackgroundUri();
    }

    @Override
    public Pinspot[] getHotspots() {
        return fallback.getHotspots();
    }

    @Override
    public String getText() {
        return primary.getText();
    }

    /**
     * Reads the fallback page's background, not its audio.
     */
    public MediaKey getFallbackMedia() {
        return fallback.getBackgroundUri();
    }

    /**
     * Returns the fallback page's text.
     */
    public String getFallbackName() {
        return fallback.getText();
    }

}
