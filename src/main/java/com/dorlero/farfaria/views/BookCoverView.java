/*
 * Shows one book cover as a centre-cropped network image and passes taps on it to the home
 * fragment. A view is reused by calling bind with another item, which replaces both the image URL
 * being loaded and the item that a later tap opens.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dorlero.farfaria.catalog.model.SectionItem;
import com.dorlero.farfaria.fragments.HomeFragment;

public class BookCoverView extends FrameLayout implements View.OnClickListener {
    private NetworkImageView coverImage;

    private final HomeFragment listener;
    /**
     * Only bind sets this, so a tap before the first bind passes null to openSectionItem.
     */
    private SectionItem pendingBook;

    public BookCoverView(final Context context, HomeFragment listener) {
        super(context);
        this.listener = listener;

        coverImage = new FadingNetworkImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setOnClickListener(this);
        addView(coverImage);
    }

    public void bind(SectionItem book, ImageLoader loader) {
        pendingBook = book;
        coverImage.setImageUrl(book.getImage().pickUrl(), loader);
    }

    @Override
    public void onClick(View v) {
        listener.openSectionItem(pendingBook);
    }
}
