/*
 * Supplies a fixed shelf: its name, theme and logo name are constants, its background is a bundled
 * resource, and NO_COLOR is its accent, so it reads no outside data.
 */
package com.dorlero.farfaria.bookshelf;

import com.dorlero.farfaria.R;

public class FavoritesShelf extends ShelfEntry {

    @Override
    public String getName() {
        return "Favorites";
    }

    @Override
    public int getBackgroundRes() {
        return R.drawable.bookshelf_bg_my_favorites;
    }

    @Override
    public int getAccentColor() {
        return NO_COLOR;
    }

    @Override
    public String getTheme() {
        return "favorites";
    }

    @Override
    public String getLogoName() {
        return "bookshelf_logo_favorites";
    }
}
