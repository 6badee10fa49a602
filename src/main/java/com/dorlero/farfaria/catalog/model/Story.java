/*
 * Adds page data, a cover card and sync bookkeeping to the catalog record. Pages are handed out as
 * stored or, for spread layouts, paired into StoryPage spreads that are built once. The card, the
 * raw JSON and the last sync time live in transient fields.
 */
package com.dorlero.farfaria.catalog.model;

import com.dorlero.farfaria.bookshelf.RawJsonHolder;
import com.dorlero.farfaria.bookshelf.StoryPage;

/**
 * A full story with its pages and the people who made it.
 */
public class Story extends StoryRecord implements RawJsonHolder {
    private Page[] pages;
    String slug;
    String cover_voice_over_filename;
    boolean spread_layout;
    Person[] people;

    private transient StoryPage[] cachedSpreads;
    private transient String rawJson;
    private transient StoryCard cachedStoryCard;
    private transient long lastSyncTime;

    /**
     * Spread i joins pages 2i and 2i+1, so six pages make the spreads (0,1), (2,3) and (4,5).
     */
    private StoryPage[] buildSpreads() {
        StoryPage[] spreads = new StoryPage[getSpreadCount()];
        for (int i = 0; i < spreads.length; ++i) {
            spreads[i] = new StoryPage(pages[2 * i], pages[2 * i + 1]);
        }
        return spreads;
    }

    @Override
    public void setRawJson(String json) {
        this.rawJson = json;
    }

    public StoryCard getStoryCard() {
        if (cachedStoryCard == null) {
            cachedStoryCard = new StoryCard(this);
        }
        return cachedStoryCard;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public String getRawJson() {
        return rawJson;
    }

    public int getSpreadCount() {
        // With spreads the count is halved by integer division, so seven pages give three spreads.
        return pages.length / (spread_layout ? 2 : 1);
    }

    public BasePage[] getPages() {
        if (!isSpreadLayout()) {
            return pages;
        } else {
            if (cachedSpreads == null) {
                cachedSpreads = buildSpreads();
            }
            return cachedSpreads;
        }
    }

    /**
     * A record parsed without pages counts as incomplete.
     */
    public boolean isComplete() {
        return pages != null;
    }

    public boolean isSpreadLayout() {
        return spread_layout;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
