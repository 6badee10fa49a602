package com.dorlero.farfaria.fragments;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.catalog.model.StoryRecord;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeResultsFragmentTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startServer();
    }

    @Test
    public void pagesThroughTheThemeAndResortsOnASortRow() throws Exception {
        HomeActivity home = home(null).get();
        // As MapFragment does on a land tap.
        ThemeResultsFragment shelf = new ThemeResultsFragment();
        Bundle args = new Bundle();
        args.putParcelable("THEME", home.getAppComponent().getLandRepository().getLand("animals"));
        shelf.setArguments(args);
        home.onBookshelfChanged(shelf);

        waitFor(() -> count(shelf) == 21);
        // The shelf removed (as for one free book), then Back: its view is made anew and keeps the
        // loaded page.
        home.onWelcomeTryOneFreeBookTouched(null);
        shadowOf(Looper.getMainLooper()).idle();
        home.getFragmentManager().popBackStackImmediate();
        GridView grid = shelf.getGridView();
        waitFor(() -> grid.getAlpha() == 1f);
        assertEquals(21, count(shelf));
        // Scrolling near the end of the first page asks for the second.
        grid.setSelection(20);
        waitFor(() -> count(shelf) == 23);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("theme=animals&order_by=&") && r.contains("&page=2&")));

        // The sort button opens the sort panel over the shelf; a row re-sorts the shelf.
        shelf.getView().findViewById(R.id.button_sort).performClick();
        waitFor(() -> home.findViewById(R.id.sort_row_newest) != null);
        home.findViewById(R.id.sort_row_newest).performClick();
        // (The panel then closes through onBackPressed, which Robolectric's activity only finishes.)
        waitFor(() -> count(shelf) == 21);
        assertEquals("bee", ((StoryRecord) grid.getAdapter().getItem(0)).getId());
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("order_by=published_at&") && r.contains("&page=1&")));
        // Only the pages the count gives, and no page of the old order after the re-sort.
        assertEquals(3, server.requests().stream().filter(r -> r.startsWith("GET /api/stories.json")).count());
    }
}
