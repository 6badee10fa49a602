package com.dorlero.farfaria.helpers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

public class ViewUtils {

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener, View view) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Called from the web view's first layout: the listener is dropped so the page is prepared
     * only once.
     */
    public static void prepareView(ViewTreeObserver.OnGlobalLayoutListener listener, WebView webView) {
        removeOnGlobalLayoutListener(listener, webView);
    }
}
