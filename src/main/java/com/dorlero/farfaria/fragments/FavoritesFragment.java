/*
 * Shows the favorites shelf as one page of stories from the app's story cache, sorted by last sync
 * time with the newest first. loadPage gets that list from loadFavorites. About half a second
 * later, if the fragment has a view, it styles the grid, adds the books and hides both loading
 * indicators. The base BookshelfFragment gets the shelf entry, the analytics section and a
 * BookListAdapter from the overrides, and the sort and close buttons are hidden.
 */
package com.dorlero.farfaria.fragments;

import android.view.View;
import android.widget.ArrayAdapter;

import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.bookshelf.FavoritesShelf;
import com.dorlero.farfaria.bookshelf.ShelfEntry;
import com.dorlero.farfaria.catalog.model.Story;
import com.dorlero.farfaria.catalog.model.StoryRecord;
import com.dorlero.farfaria.helpers.BookListAdapter;
import com.dorlero.farfaria.helpers.LayoutUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * BookshelfFragment subclass that displays the user's favorites.
 */
public class FavoritesFragment extends BookshelfFragment {

    /**
     * Created once in the constructor and returned by getTheme for the fragment's whole lifetime.
     */
    private final ShelfEntry favoritesShelf;

    public FavoritesFragment() {
        super();
        favoritesShelf = new FavoritesShelf();
    }

    @Override
    protected void loadPage(int pageIndex) {
        // Null only when the app object is unavailable. pageIndex is ignored because getPageCount
        // reports a single page.
        final List<Story> stories = loadFavorites();
        if (stories == null) {
            // Not attached: no favorites to show.
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                applyStyle();
                addBooks(stories.toArray(new Story[stories.size()]));
                hideLoadingIndicator();
                getProgressBar().setVisibility(View.GONE);
            }
        };

        View view = getView();
        if (view != null) {
            // With a view, the UI work waits 500 ms; without one it runs at once on the calling
            // thread.
            view.postDelayed(runnable, 500);
        } else {
            runnable.run();
        }
    }

    @Override
    public void onStart() {
        // Clears any sort order before the base start logic runs; the list is already ordered by
        // sync time and the sort button is hidden.
        setSortOrder(null);
        super.onStart();
    }

    private List<Story> loadFavorites() {
        if (getFarFariaApp() == null) {
            return null;
        }

        Set<Story> favorites = getFarFariaApp().getStoryCache().getStories();
        List<Story> books = new ArrayList<>(favorites);

        // newest first
        Collections.sort(books, new Comparator<Story>() {
            @Override
            public int compare(Story lhs, Story rhs) {
                long lhsTime = lhs.getLastSyncTime();
                long rhsTime = rhs.getLastSyncTime();
                return lhsTime < rhsTime
                        ? 1 : lhsTime > rhsTime
                        ? -1 : 0;
            }
        });

        return books;
    }

    @Override
    protected ArrayAdapter<StoryRecord> createAdapter(List<StoryRecord> media) {
        if (getFarFariaApp() == null) {
            return null;
        }

        return new BookListAdapter(getActivity(), media,
                getFarFariaApp().getRequestHelper());
    }

    private void applyStyle() {
        LayoutUtils.applyGridBackground(getGridView(),
                0xaaffffff, 0x33ffffff);
    }


    @Override
    protected boolean showsSortButton() {
        return false;
    }

    @Override
    protected boolean showsCloseButton() {
        return false;
    }

    @Override
    protected int getPageCount() {
        return 1;
    }

    @Override
    protected ShelfEntry getTheme() {
        return favoritesShelf;
    }

    @Override
    protected Analytics.HomeSection getBookSource() {
        return Analytics.HomeSection.FAVORITES;
    }

}
