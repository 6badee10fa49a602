package com.dorlero.farfaria.helpers;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.dorlero.farfaria.AppContext;

/**
 * Picks image variants for this device: mdpi or xhdpi by screen density, and the iphone, 7inch
 * or ipad size by the screen's shortest width.
 */
public class ImageSelectionHelper {

    private static boolean xhdpi = false;
    /**
     * 0 for phones (iphone), 1 for 7-inch tablets, 2 for larger tablets (ipad).
     */
    private static int sizeClass = 0;

    public static void setUp(AppContext app) {
        xhdpi = app.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
        int shortestWidth = app.getResources().getConfiguration().smallestScreenWidthDp;
        sizeClass = shortestWidth < 600 ? 0 : shortestWidth < 720 ? 1 : 2;
    }

    /**
     * "x.png" becomes "mdpi_x.png" or "xhdpi_x.png".
     */
    public static String withPrefix(String filename) {
        return (xhdpi ? "xhdpi_" : "mdpi_") + filename;
    }

    /**
     * @return the variant for this device's density and size, or else the first one given.
     */
    public static String chooseBest(String mdpiIphone, String mdpi7inch, String mdpiIpad,
                                    String xhdpiIphone, String xhdpi7inch, String xhdpiIpad) {
        String[] variants = { mdpiIphone, mdpi7inch, mdpiIpad, xhdpiIphone, xhdpi7inch, xhdpiIpad };
        String best = variants[(xhdpi ? 3 : 0) + sizeClass];
        if (best != null) {
            return best;
        }
        for (String variant : variants) {
            if (variant != null) {
                return variant;
            }
        }
        return null;
    }
}
