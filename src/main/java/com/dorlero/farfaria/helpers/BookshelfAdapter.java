/*
 * Supplies one BookView per StoryRecord for a shelf list. It inflates a view only when the list
 * has none to recycle, and asks the view to load its cover only when the view is not already
 * showing that story.
 */
package com.dorlero.farfaria.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.catalog.model.StoryRecord;
import com.dorlero.farfaria.views.BookView;

import java.util.List;

/**
 * The shelf's covers, loaded from the network through Volley's ImageLoader.
 */
public class BookshelfAdapter extends ArrayAdapter<StoryRecord> {

    final private LayoutInflater inflater;
    final private ImageLoader imageLoader;

    public BookshelfAdapter(Context context, List<StoryRecord> objects, ImageLoader imageLoader) {
        // Resource id 0 is passed because getView inflates R.layout.book_bookshelf itself, so
        // ArrayAdapter never creates views from a resource.
        super(context, 0, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookView bookView;
        if (convertView == null) {
            bookView = (BookView) inflater.inflate(R.layout.book_bookshelf, parent, false);
        } else {
            // A recycled view must come from this adapter, since the cast assumes a BookView.
            bookView = (BookView) convertView;
        }
        StoryRecord storyRecord = getItem(position);
        HistoryItem shown = bookView.getStoryInfo();

        // A new view (no story info yet) or one showing another id reloads its artwork. A redraw
        // that hands back a view already showing this id skips the load. storyRecord.getId() must
        // not be null, because equals is called on it.
        if (shown == null || !storyRecord.getId().equals(shown.getId())) {
            bookView.loadArtwork(storyRecord, imageLoader);
        }

        return bookView;
    }
}
