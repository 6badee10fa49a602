/*
 * Defines a shelf's name, theme, accent, background and logo, with optional logo and background
 * URLs and a default layout. writeToParcel flattens any subclass into seven values, and CREATOR
 * always rebuilds them as a SavedShelf. A shelf read back from a parcel is therefore a snapshot of
 * its getter values, not an instance of its first class.
 */
package com.dorlero.farfaria.bookshelf;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlero.farfaria.R;

import java.net.URL;

public abstract class ShelfEntry implements Parcelable {
    public static final Creator<ShelfEntry> CREATOR = new Creator<ShelfEntry>() {
        @Override
        public ShelfEntry createFromParcel(Parcel source) {
            return new SavedShelf(source);
        }

        @Override
        public ShelfEntry[] newArray(int size) {
            return new ShelfEntry[size];
        }
    };
    /**
     * Accent value that shelves return from getAccentColor when they have no accent colour.
     */
    public static int NO_COLOR = -1;

    public abstract String getName();

    public abstract String getTheme();

    public abstract int getAccentColor();
    public abstract int getBackgroundRes();
    public abstract String getLogoName();

    public URL getLogoUrl() {
        return null;
    }
    public URL getBackgroundUrl() {
        return null;
    }

    public int getLayout() {
        return R.layout.fragment_bookshelf;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Calls the getters, so a subclass that computes values, such as one reading an Intent, is
     * saved with the values it returns at this moment.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTheme());
        dest.writeString(getName());
        dest.writeInt(getAccentColor());
        dest.writeString(getLogoName());
        dest.writeInt(getBackgroundRes());
        dest.writeSerializable(getLogoUrl());
        dest.writeSerializable(getBackgroundUrl());
    }
}
