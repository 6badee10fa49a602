package com.dorlero.farfaria.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.bookshelf.RecentStories;

import java.util.List;

/**
 * Keeps a RecentStories list serialised as one string in the shared "session" preferences.
 */
public class PromoStore {
    private final SharedPreferences preferences;

    public PromoStore(Context context) {
        preferences = SessionManager.getPreferences(context);
    }

    private RecentStories readPromoList() {
        // An absent value reads as an empty list.
        return new RecentStories(preferences.getString("Ll", "[]"));
    }

    public List<HistoryItem> getPromos() {
        return readPromoList().getRecent();
    }

    /**
     * Reads, changes and rewrites the whole list. RecentStories decides ordering and duplicates.
     */
    public void addPromo(HistoryItem story) {
        RecentStories promoList = readPromoList();
        promoList.addRecent(story);
        savePromoList(promoList);
    }

    private void savePromoList(RecentStories promoList) {
        preferences.edit().putString("Ll", promoList.toString()).apply();
    }
}
