package com.dorlero.farfaria.bookshelf;

import com.dorlero.farfaria.core.Analytics.SubscribeViewSource;

/**
 * List row carrying the SubscribeViewSource it represents.
 */
public class ViewItem extends ListItem {


    private final SubscribeViewSource view;

    public ViewItem(SubscribeViewSource view) {
        this.view = view;
    }

    public SubscribeViewSource getView() {
        return view;
    }
}
