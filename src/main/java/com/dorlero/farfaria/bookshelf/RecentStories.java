/*
 * Keeps up to ten recently opened stories, newest first, and converts the list to and from a JSON
 * array with Gson. toString writes the same array form the constructor reads, so its output can be
 * passed back in to rebuild the list.
 */
package com.dorlero.farfaria.bookshelf;

import com.google.gson.Gson;
import com.dorlero.farfaria.catalog.model.StoryThumbnail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RecentStories {
    private LinkedList<StoryThumbnail> entries = new LinkedList<>();

    public RecentStories(String stringData) {
        // Gson returns null for null or empty input, which leaves the list empty.
        StoryThumbnail[] cachedEntries = new Gson().fromJson(stringData, StoryThumbnail[].class);
        if (cachedEntries != null) {
            Collections.addAll(entries, cachedEntries);
        }
    }

    /**
     * Moves a story to the front: an entry with the same id is removed first, so re-adding the
     * fifth entry keeps the size and makes it first, while adding a new story to a full list of 10
     * drops the oldest.
     */
    public void addRecent(HistoryItem story) {


        StoryThumbnail existing = null;
        for (StoryThumbnail entry : entries) {
            if (entry.getId().equals(story.getId())) {
                existing = entry;
                break;
            }
        }

        if (existing != null) {
            entries.remove(existing);
        }

        entries.addFirst(StoryThumbnail.fromStory(story));
        while (entries.size() > 10) {
            entries.removeLast();
        }
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(entries.toArray(new StoryThumbnail[entries.size()]), StoryThumbnail[].class);
    }

    public List<HistoryItem> getRecent() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(entries);
    }
}
