/*
 * Holds a single Roboto Black typeface in a static field, so one instance serves every caller in
 * the process.
 */
package com.dorlero.farfaria.helpers;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {

    private static Typeface robotoBlack;

    /**
     * Loaded from the assets once, then shared.
     */
    public static Typeface getRobotoBlack(Context context) {
        // Only the first call reads the asset. Later calls return the cached typeface, whatever
        // context they pass.
        if (robotoBlack == null) {
            robotoBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
        }
        return robotoBlack;
    }
}
