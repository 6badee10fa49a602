/*
 * List entry that keeps the subscribe view source passed to its constructor.
 */
package com.dorlero.farfaria.bookshelf;

import com.dorlero.farfaria.core.Analytics.SubscribeViewSource;

public class ViewItem extends ListItem {


    private final SubscribeViewSource source;

    public ViewItem(SubscribeViewSource source) {
        this.source = source;
    }

    public SubscribeViewSource getSource() {
        return source;
    }
}
