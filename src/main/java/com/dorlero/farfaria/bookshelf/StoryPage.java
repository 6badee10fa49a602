package com.dorlero.farfaria.bookshelf;

import com.dorlero.farfaria.catalog.model.BasePage;
import com.dorlero.farfaria.catalog.model.Page;

/**
 * Text, background and availability come from the right page, hotspots from the left page, and
 * audio from the right page unless it is the blank placeholder.
 */
public class StoryPage extends BasePage {
    private final Page leftPage;
    private final Page rightPage;

    public StoryPage(Page leftPage, Page rightPage) {
        this.leftPage = leftPage;
        this.rightPage = rightPage;
    }

    @Override
    public MediaKey getMediaKey() {
        MediaKey key = rightPage.getMediaKey();
        // A blank placeholder track defers to the left page's media, when it has one
        if (key != null && key.getPath().contains("0-blank.mp3")) {
            MediaKey leftKey = leftPage.getMediaKey();
            if (leftKey != null) {
                return leftKey;
            }
        }

        return key;
    }

    @Override
    public boolean isAvailable() {
        return rightPage.isAvailable();
    }

    @Override
    public MediaKey getBackgroundUri() {
        return rightPage.getBackgroundUri();
    }

    @Override
    public Pinspot[] getHotspots() {
        return leftPage.getHotspots();
    }

    @Override
    public String getText() {
        return rightPage.getText();
    }

    /**
     * Reads the left page's background, not its audio.
     */
    public MediaKey getLeftBackgroundUri() {
        return leftPage.getBackgroundUri();
    }

    /**
     * Returns the left page's text.
     */
    public String getLeftText() {
        return leftPage.getText();
    }

}
