package com.dorlero.farfaria.helpers;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.GridView;

public class LayoutUtils {

    public static Point getDisplaySize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Small screens are those narrower than 600dp in their shortest direction.
     */
    public static boolean isSmallScreen(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * A page background of the given size, light at the top and shaded towards the bottom.
     */
    public static Drawable createGradientDrawable(int width, int height) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xffffffff, 0xffe8e0d0 });
        gradient.setSize(width, height);
        return gradient;
    }

    /**
     * A shade that darkens from the centre outwards. With a radius factor of 1 the gradient reaches
     * the corners of a width x height area.
     */
    public static GradientDrawable createRadialGradient(int width, int height, float radiusFactor) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x33000000, 0xaa000000 });
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradient.setGradientRadius(radiusFactor * (float) Math.hypot(width, height) / 2f);
        return gradient;
    }

    public static void applyGridBackground(GridView gridView, int topColor, int bottomColor) {
        gridView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { topColor, bottomColor }));
    }

    public static ViewGroup.LayoutParams createFullSizeParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
