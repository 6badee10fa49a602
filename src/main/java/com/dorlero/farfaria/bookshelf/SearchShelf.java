/*
 * Describes the search screen as a shelf: constant name and theme, no accent, no logo name and a
 * background resource of -1. It also overrides getLayout, so it returns a different layout from
 * the default.
 */
package com.dorlero.farfaria.bookshelf;

import com.dorlero.farfaria.R;

public class SearchShelf extends ShelfEntry {
    @Override
    public String getName() {
        return "Search";
    }

    @Override
    public String getTheme() {
        return "search";
    }

    @Override
    public int getAccentColor() {
        return NO_COLOR;
    }

    @Override
    public int getBackgroundRes() {
        return -1;
    }

    @Override
    public String getLogoName() {
        return null;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_search;
    }
}
