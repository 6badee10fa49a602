/*
 * A relative layout that reads and sets its position as a fraction of its own width or height, so
 * a slide can be given in view sizes instead of pixels.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SlideableRelativeLayout extends RelativeLayout {
    public SlideableRelativeLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    public SlideableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideableRelativeLayout(Context context) {
        super(context);
    }

    /**
     * While the view is unmeasured the width is 0, and 0 is returned instead of dividing by zero.
     */
    public float getXFraction() {
        final int width = getWidth();
        return width == 0 ? 0 : getX() / width;
    }

    public float getYFraction() {
        final int height = getHeight();
        return height == 0 ? 0 : getY() / height;
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        // With width 400, xFraction -1 gives x -400, exactly one width to the left; before layout
        // the view is placed at 0.
        setX((width > 0) ? (xFraction * width) : 0);
    }

    public void setYFraction(float yFraction) {
        final int height = getHeight();
        setY((height > 0) ? (yFraction * height) : 0);
    }
}
