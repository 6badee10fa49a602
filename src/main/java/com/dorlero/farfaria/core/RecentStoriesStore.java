/*
 * Persists the recently read stories as one string under a single preference key, rebuilding a
 * RecentStories from that string on every read.
 */
package com.dorlero.farfaria.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.bookshelf.RecentStories;

import java.util.List;

public class RecentStoriesStore {
    private final SharedPreferences preferences;

    public RecentStoriesStore(Context context) {
        preferences = SessionManager.getPreferences(context);
    }

    private RecentStories readRecentStories() {
        // A missing key yields "[]", which gives an empty history.
        return new RecentStories(preferences.getString("Ll", "[]"));
    }

    public List<HistoryItem> getRecentStories() {
        return readRecentStories().getRecent();
    }

    /**
     * Reads, adds and writes back; nothing is cached, so each call starts from the stored value.
     */
    public void addRecentStory(HistoryItem story) {
        RecentStories recentStories = readRecentStories();
        recentStories.addRecent(story);
        saveRecentStories(recentStories);
    }

    private void saveRecentStories(RecentStories recentStories) {
        preferences.edit().putString("Ll", recentStories.toString()).apply();
    }
}
