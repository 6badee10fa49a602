/*
 * Supplies book cover views for a list of story records, reusing recycled views and loading a
 * cover only when the view shows a different story.
 */
package com.dorlero.farfaria.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.RequestHelper;
import com.dorlero.farfaria.catalog.model.StoryRecord;
import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.views.BookView;

import java.util.List;

public class BookListAdapter extends ArrayAdapter<StoryRecord> {

    final private LayoutInflater inflater;
    final private RequestHelper requestHelper;

    public BookListAdapter(Context context, List<StoryRecord> objects, RequestHelper requestHelper) {
        // The resource id is 0 because getView inflates its own layout instead of using
        // ArrayAdapter's default one.
        super(context, 0, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.requestHelper = requestHelper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookView bookView;
        if (convertView == null) {
            bookView = (BookView) inflater.inflate(R.layout.book_disk_cache_bookshelf, parent, false);
            assert bookView != null;
        } else {
            bookView = (BookView) convertView;
        }
        StoryRecord storyRecord = getItem(position);
        HistoryItem shown = bookView.getStoryInfo();

        final int SAMPLE_SIZE = 4;
        // A recycled view already showing a story with the same id keeps its cover, so scrolling
        // back does not reload it; new or changed items load it with a sample size of 4.
        if (shown == null || !storyRecord.getId().equals(shown.getId()))  {
            bookView.loadCover(storyRecord, requestHelper, SAMPLE_SIZE);
        }

        return bookView;
    }
}
