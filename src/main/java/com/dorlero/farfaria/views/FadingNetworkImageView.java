/*
 * A Volley NetworkImageView that decides for each image whether to fade it in. setImageUrl sets
 * the flag from the image loader's cache, so only a cache miss animates, while setImageUrlAnimated
 * lets the caller decide. setImageBitmap receives the loaded bitmap and either crossfades it in
 * from transparent over 250 ms or sets it directly. It then resets the flag and notifies the
 * optional listener.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Extension of {@link NetworkImageView} that fades an image in when it
 * was not already cached.
 */
public class FadingNetworkImageView extends NetworkImageView {
    /** Will we want to animate the next time an image is loaded? */
    private boolean shouldAnimate;
    /**
     * Optional; notified after each bitmap is displayed.
     */
    private OnImageLoadedListener loadedListener;

    public FadingNetworkImageView(Context context) {
        super(context);
    }

    public void setImageUrlAnimated(String url, ImageLoader imageLoader, boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
        // Calls the superclass directly so the override below does not replace the caller's flag
        // with a cache check.
        super.setImageUrl(url, imageLoader);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Without a context there are no resources to build the drawable from, so the bitmap is
        // dropped.
        if (getContext() == null) return;

        if (shouldAnimate) {
            TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(getContext().getResources(), bitmap)});
            setImageDrawable(drawable);
            drawable.startTransition(250);
        } else {
            setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
        }

        if (loadedListener != null) loadedListener.onImageLoaded(this);

        // Cleared so a later bitmap in this view is not animated unless a new URL request sets the
        // flag again.
        shouldAnimate = false;
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // A cache hit shows the image immediately; a miss fades it in once it arrives.
        shouldAnimate = !imageLoader.isCached(url, 0, 0);
        super.setImageUrl(url, imageLoader);
    }

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        this.loadedListener = listener;
    }

    public void setShouldAnimate(boolean should) {
        this.shouldAnimate = should;
    }

    public FadingNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(FadingNetworkImageView view);
    }
}
