/*
 * Keeps a scroll view pinned to its end: every constructor registers the view for global layout
 * callbacks, and each layout pass then smoothly scrolls toward the bottom.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class AutoScrollingScrollView extends ScrollView implements ViewTreeObserver.OnGlobalLayoutListener{

    public AutoScrollingScrollView(Context context) {
        super(context);
        registerLayoutListener();
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Log.d("TAG", "Laid out.");
        // ScrollView clamps the target y of 100000 to its maximum scroll offset, so any shorter
        // content ends up scrolled to its bottom.
        this.smoothScrollTo(0, 100000);
    }

    public AutoScrollingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerLayoutListener();
    }

    public AutoScrollingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerLayoutListener();
    }

}
