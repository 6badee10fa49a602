/*
 * Holds a count and an array of StoryRecord; the getters return both as stored.
 */
package com.dorlero.farfaria.model;

import com.dorlero.farfaria.catalog.model.StoryRecord;

public class StoryList {
    private int count;
    private StoryRecord[] stories;

    public int getCount() {
        return count;
    }

    public StoryRecord[] getStories() {
        return stories;
    }
}
