/*
 * A land of the map read from JSON, which supplies to the bookshelf its name, logo resource name,
 * accent colour and a rectangle stored as top, left, width and height.
 */
package com.dorlero.farfaria.catalog.model;

import android.graphics.Color;

import com.dorlero.farfaria.bookshelf.ShelfEntry;

/**
 * A land of the map: the theme shelf it opens, its logo, its accent colour and its bounds.
 */
public class Land extends ShelfEntry {
    private String name;
    private String logo;
    private String accent;
    private transient int accentColor = -1;
    private int top;
    private int left;
    private int width;
    private int height;

    @Override
    public int getAccentColor() {
        // Parses the accent string with Color.parseColor while the stored value is negative, then
        // stores the parsed colour.
        return accentColor < 0 ? accentColor = Color.parseColor(accent) : accentColor;
    }

    @Override
    public int getBackgroundRes() {
        return 0;
    }

    @Override
    public String getLogoName() {
        return "bookshelf_logo_" + logo;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTheme() {
        return name;
    }

    /**
     * Bottom and right are derived edges: a top of 40 with a height of 100 gives a bottom of 140.
     */
    public int getBottom() {
        return top + height;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return left + width;
    }

    public int getTop() {
        return top;
    }
}
