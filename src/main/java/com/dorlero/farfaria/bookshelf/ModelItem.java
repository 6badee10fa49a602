/*
 * Wraps one Story as a list entry; getModel returns the model set at construction.
 */
package com.dorlero.farfaria.bookshelf;

import com.dorlero.farfaria.core.SubscriptionManager;
import com.dorlero.farfaria.catalog.model.Story;

public class ModelItem extends ListItem {
    private Story model;

    public ModelItem(Story model, SubscriptionManager subManager) {
        this.model = model;
    }

    public Story getModel() {
        return model;
    }
}
