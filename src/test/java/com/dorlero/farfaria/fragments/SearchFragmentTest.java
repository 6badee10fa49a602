/*
 * Robolectric test of story search. It opens search from the explore overlay and submits queries
 * through the keyboard's search action. It then checks the result count text, the grid order, the
 * recent searches a new search shows and the requests the test server saw. Finally it checks that
 * going back brings up the first search with its results. The server is started once for the
 * class.
 */
package com.dorlero.farfaria.fragments;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.catalog.model.StoryRecord;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startServer();
    }

    /** The search button of the Explore overlay opens a search. */
    private static SearchFragment openSearch(HomeActivity home) throws InterruptedException {
        home.onExploreTouched(null);
        // The overlay's views appear only after its transaction runs, so the button is awaited.
        waitFor(() -> home.findViewById(R.id.button_search) != null);
        home.findViewById(R.id.button_search).performClick();
        waitFor(() -> overlay(home) instanceof SearchFragment);
        return (SearchFragment) overlay(home);
    }

    private static void search(SearchFragment search, String query) {
        EditText field = (EditText) search.getView().findViewById(R.id.edittext_search);
        field.setText(query);
        // The editor action is what submits the query, as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void showsTheCountAndStoriesAndKeepsTheQueryAsRecent() throws Exception {
        HomeActivity home = home(null).get();
        SearchFragment search = openSearch(home);

        search(search, "?!");
        // A query of only punctuation keeps the suggestions shown, and the request count below
        // shows it was never sent.
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.suggestions).getVisibility());

        search(search, "little red");
        GridView grid = search.getGridView();
        // Results arrive asynchronously, so the grid count is awaited.
        waitFor(() -> count(search) == 2);
        TextView count = (TextView) search.getView().findViewById(R.id.search_result_count);
        assertEquals("We found 2 STORIES for \"little red\"", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("fox", ((StoryRecord) grid.getAdapter().getItem(0)).getId());
        assertEquals("hen", ((StoryRecord) grid.getAdapter().getItem(1)).getId());

        // A new search lists the query among its recent searches; "?!" was never searched.
        SearchFragment next = openSearch(home);
        ViewGroup recent = (ViewGroup) next.getView().findViewById(R.id.recent_buttons);
        assertEquals(1, recent.getChildCount());
        assertEquals("little red", ((Button) recent.getChildAt(0)).getText().toString());
        // Exactly one stories request: the search for little red.
        long searches = server.requests().stream().filter(r -> r.startsWith("GET /api/stories.json")).count();
        assertEquals(1, searches);
        // The query is sent percent-encoded and ordered by read count.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("query=little%20red&order_by=read_count&")));

        // Back (as the platform's onBackPressed does) to the first search: its recreated grid
        // shows the results again.
        home.getFragmentManager().popBackStackImmediate();
        // Two pops undo what the second openSearch added and return to the first search.
        home.getFragmentManager().popBackStackImmediate();
        assertEquals(search, overlay(home));
        // Its grid fills again after the view is recreated.
        waitFor(() -> count(search) == 2);
    }
}
