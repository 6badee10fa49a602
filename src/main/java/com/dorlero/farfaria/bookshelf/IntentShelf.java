/*
 * Builds a shelf from the data URI of an Intent, reading name, theme, accent, logo and background
 * from its query parameters on every call instead of caching them. Logo and background come only
 * as URLs, so the logo name is null and the background resource is 0.
 */
package com.dorlero.farfaria.bookshelf;

import android.content.Intent;
import android.graphics.Color;

import java.net.MalformedURLException;
import java.net.URL;

public class IntentShelf extends ShelfEntry {

    private final Intent intent;

    public IntentShelf(Intent intent) {
        this.intent = intent;
    }

    @Override
    public String getName() {
        return intent.getData().getQueryParameter("name");
    }

    @Override
    public String getTheme() {
        return intent.getData().getQueryParameter("theme");
    }

    @Override
    public int getBackgroundRes() {
        return 0;
    }

    @Override
    public int getAccentColor() {
        // A missing or empty parameter and an unparseable colour all map to NO_COLOR.
        String accent = intent.getData().getQueryParameter("accent");
        if (accent == null || accent.isEmpty()) {
            return NO_COLOR;
        }
        try {
            return Color.parseColor(accent);
        } catch (IllegalArgumentException e) {
            return NO_COLOR;
        }
    }

    @Override
    public String getLogoName() {
        return null;
    }

    @Override
    public URL getLogoUrl() {
        // A logo value that the URL constructor rejects gives null instead of an exception.
        try {
            return new URL(intent.getData().getQueryParameter("logo"));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public URL getBackgroundUrl() {
        // Follows the same rule as the logo, so an unparseable background parameter gives null.
        try {
            return new URL(intent.getData().getQueryParameter("background"));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
