/*
 * Search screen built on the paged story results: the user types a query or picks a recent or
 * suggested one, performSearch resets the shelf sorted by popularity, and createRequest fetches
 * each page of results for currentQuery. Recent queries are kept in shared preferences as a JSON
 * list, newest first and capped at 8, and are turned into buttons when the view is created. A
 * known result count switches between the no-results view and the count label, whose bottom
 * padding follows the scroll offset. The keyboard is shown on start and hidden after each search
 * and on pause.
 */
package com.dorlero.farfaria.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.SessionManager;
import com.dorlero.farfaria.bookshelf.SearchShelf;
import com.dorlero.farfaria.bookshelf.ShelfEntry;
import com.dorlero.farfaria.helpers.LayoutUtils;
import com.dorlero.farfaria.helpers.ViewUtils;
import com.dorlero.farfaria.requests.StoriesRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchFragment extends PagedResultsFragment
        implements TextView.OnEditorActionListener, TextWatcher {

    private EditText searchField;
    private View noResultsView;
    private ImageView maskView;
    private View suggestionsView;
    private TextView resultCountView;
    /**
     * The query last searched; createRequest reads it, so performSearch sets it before resetting
     * the shelf.
     */
    private String currentQuery;
    private View clearButton;

    private final ShelfEntry searchShelf = new SearchShelf();

    @Override
    protected ShelfEntry getTheme() {
        return searchShelf;
    }

    @Override
    protected Analytics.HomeSection getBookSource() {
        return Analytics.HomeSection.SEARCH;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Shows the clear button only while the field has text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String searchText = searchField.getText().toString();
        clearButton.setVisibility((searchText.length() > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the recent searches stored as a JSON string list under RECENT_SEARCHES_KEY, or an
     * empty list when none are stored.
     */
    public List<String> loadRecentSearches(){
        String recentString = SessionManager.getPreferences(getActivity()).getString(RECENT_SEARCHES_KEY, null);
        if (recentString == null) return new ArrayList<>();

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        return gson.fromJson(recentString, type);
    }

    /**
     * Moves the query to the front without duplicates and keeps at most 8. For example, [b, a]
     * plus a gives [a, b].
     */
    private void addRecentSearch(String query) {
        List<String> recentSearches = loadRecentSearches();
        recentSearches.remove(query);
        recentSearches.add(0, query);
        recentSearches = recentSearches.subList(0, Math.min(recentSearches.size(), 8));
        saveRecentSearches(recentSearches);
    }

    /**
     * Rebuilds the recent buttons from storage on each call and points both them and the layout's
     * fixed suggestion buttons at onClick. The recent label is hidden when no searches are stored.
     */
    private void populateRecentButtons(LayoutInflater inflater) {
        List<String> recents = loadRecentSearches();

        suggestionsView.setVisibility(View.VISIBLE);
        ViewGroup recentButtonParent = (ViewGroup) suggestionsView.findViewById(R.id.recent_buttons);
        recentButtonParent.removeAllViews();
        if (recents.size() == 0) {
            suggestionsView.findViewById(R.id.recent_label).setVisibility(View.GONE);
        }
        for (String search : recents) {
            Button button = (Button) inflater.inflate(R.layout.recent_search_button, recentButtonParent, false);
            button.setText(search);
            button.setOnClickListener(this);
            recentButtonParent.addView(button);
        }

        ViewGroup suggestionButtons = (ViewGroup) suggestionsView.findViewById(R.id.suggestion_buttons);
        for (int i = 0; i < suggestionButtons.getChildCount(); i++) {
            View view = suggestionButtons.getChildAt(i);
            if (view instanceof Button) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Matches any single word character, so a query needs at least one letter, digit or
     * underscore: "?!" is rejected and "a?" is accepted.
     */
    private final Pattern wordPattern = Pattern.compile("[\\w\\d]");

    private boolean isValidQuery(String query) {
        return wordPattern.matcher(query).find();
    }

    /**
     * Only the IME search action runs a search, and it is consumed even when the query is
     * rejected; other actions are passed on.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            final String query = searchField.getText().toString();
            if (isValidQuery(query)) {
                addRecentSearch(query);
                performSearch(query);
            }
            return true;
        }
        return false;
    }

    private void hideKeyboard() {
        ((InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchField.getWindowToken(), 0
                );
    }

    /**
     * Hides the suggestions and puts the query into the field, which matters for button searches,
     * with the caret at the end. Then it logs the query, hides the keyboard and reloads the shelf
     * sorted by popularity.
     */
    private void performSearch(String query) {
        suggestionsView.setVisibility(View.GONE);
        searchField.setText(query);
        searchField.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchField.setSelection(searchField.getText().length());
            }
        }, 20);
        currentQuery = query;
        Analytics.instance.trackSearch(query);
        hideKeyboard();
        noResultsView.setVisibility(View.GONE);
        this.resetShelf(StoriesRequest.SortOrder.POPULARITY);
    }

    /**
     * Asks for 21 stories per page for the current query, sort order and token, passing this
     * fragment as both callbacks.
     */
    @Override
    protected Request createRequest(int page) {
        return new StoriesRequest(currentQuery, getSortOrder(), authManager.getToken(),
                21, page, this, this);
    }

    @Override
    public boolean allowsSortOrderSwitch() {
        return false;
    }

    /**
     * Walks up the parent chain, so any Button nested anywhere under the suggestions view counts,
     * whether it is a recent or a fixed suggestion.
     */
    private boolean isSuggestionButton(View view) {
        if (!(view instanceof Button)) {
            return false;
        }
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == suggestionsView) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Suggestion and recent buttons search their own label without adding it to the recents; the
     * clear button empties the field; any other view goes to the superclass.
     */
    @Override
    public void onClick(View view) {
        if (isSuggestionButton(view)) {
            performSearch(((Button)view).getText().toString());
        } else if (view.getId() == R.id.button_clear_text) {
            searchField.setText("");
            clearButton.setVisibility(View.GONE);
        } else {
            super.onClick(view);
        }
    }

    /**
     * A count of zero shows the no-results view and hides the label, and 1 uses the singular
     * wording. For example, 5 with the query cats gives: We found 5 STORIES for "cats".
     */
    @Override
    protected void onResultCountKnown(int count) {
        noResultsView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        resultCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (count == 1) {
            resultCountView.setText("We found 1 STORY for \"" + currentQuery + "\"");
        } else {
            resultCountView.setText("We found " + count + " STORIES for \"" + currentQuery + "\"");
        }
    }

    /**
     * Sizes the background gradient to the whole display and fills the mask with a faded
     * screenshot from HomeActivity, which the cast requires to be the host activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View ret = super.onCreateView(inflater, container, savedInstanceState);
        assert ret != null;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ViewUtils.setBackground(ret, LayoutUtils.createRadialGradient(size.x, size.y, 1.0f));

        searchField = (EditText) ret.findViewById(R.id.edittext_search);
        searchField.setOnEditorActionListener(this);
        searchField.addTextChangedListener(this);
        noResultsView = ret.findViewById(R.id.search_no_results);
        noResultsView.setVisibility(View.GONE);
        suggestionsView = ret.findViewById(R.id.suggestions);
        // Needs suggestionsView, which is assigned on the line above.
        populateRecentButtons(inflater);
        resultCountView = (TextView) ret.findViewById(R.id.search_result_count);
        resultCountView.setVisibility(View.GONE);
        clearButton = ret.findViewById(R.id.button_clear_text);
        clearButton.setVisibility(View.GONE);
        requireClickListener(clearButton);

        maskView = (ImageView) ret.findViewById(R.id.mask);

        Bitmap bitmap = ((HomeActivity)getFarFariaActivity()).captureFadedScreenshot();
        maskView.setImageBitmap(bitmap);

        return ret;
    }

    /**
     * Stores the list as JSON under RECENT_SEARCHES_KEY; apply writes it in the background.
     */
    public void saveRecentSearches(List<String> recents){
        Gson gson = new Gson();
        String recentString = gson.toJson(recents);

        SessionManager.getPreferences(getActivity()).edit()
                .putString(RECENT_SEARCHES_KEY, recentString)
                .apply();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    /**
     * Moves the count label with scrolling. The first call fixes base = padding + y, and later
     * calls set the padding to base - y; for example, padding 10 at y 0 followed by y 4 gives
     * padding 6.
     */
    @Override
    public void onScrollOffset(int y) {
        Log.w("SBF", "onScrollPositionChanged " + y);
        if (scrollPaddingBase < 0) {
            scrollPaddingBase = resultCountView.getPaddingBottom() + y;
        }
        resultCountView.setPadding(0, 0, 0, scrollPaddingBase - y);
    }

    /**
     * -1 means not yet captured; the first onScrollOffset call sets it.
     */
    private int scrollPaddingBase = -1;

    /**
     * Focuses the field and asks for the keyboard each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        Analytics.instance.trackSearchOpened();
        searchField.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Preference key for the stored recent searches; changing it would leave previously saved
     * searches unread.
     */
    private static final String RECENT_SEARCHES_KEY = "CO";
}
