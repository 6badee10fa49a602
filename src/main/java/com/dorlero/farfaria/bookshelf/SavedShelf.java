/*
 * Rebuilds a shelf entry from a Parcel and keeps each value as read for its getters to return. The
 * read order (theme, name, accent, logo name, background resource, logo URL, background URL) must
 * match ShelfEntry.writeToParcel, since Parcel values are read by position.
 */
package com.dorlero.farfaria.bookshelf;

import android.os.Parcel;

import java.net.URL;

public class SavedShelf extends ShelfEntry {
    private String theme;
    private String name;
    private int accentColor;
    private String logoName;
    private int backgroundRes;
    private URL logoUrl;
    private URL backgroundUrl;


    public SavedShelf(Parcel source) {
        theme = source.readString();
        name = source.readString();
        accentColor = source.readInt();
        logoName = source.readString();
        backgroundRes = source.readInt();
        // A null URL written with writeSerializable reads back as null.
        logoUrl = (URL) source.readSerializable();
        backgroundUrl = (URL) source.readSerializable();
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTheme() {
        return theme;
    }

    @Override
    public int getAccentColor() {
        return accentColor;
    }

    @Override
    public int getBackgroundRes() {
        return backgroundRes;
    }


    @Override
    public String getLogoName() {
        return logoName;
    }

    @Override
    public URL getLogoUrl() {
        return logoUrl;
    }

    @Override
    public URL getBackgroundUrl() {
        return backgroundUrl;
    }
}
