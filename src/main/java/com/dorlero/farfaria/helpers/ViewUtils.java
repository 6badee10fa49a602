/*
 * Thin wrappers over View calls, so background setting and layout-listener removal each go through
 * a single call site.
 */
package com.dorlero.farfaria.helpers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtils {

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener, View view) {
        // The listener must be the same instance that was registered.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
