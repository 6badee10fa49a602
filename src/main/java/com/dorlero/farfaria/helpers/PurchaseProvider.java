/*
 * Abstraction over a store billing backend: it exposes the current Session, re-queries the store
 * and starts a purchase that reports back through a callback.
 */
package com.dorlero.farfaria.helpers;

import com.dorlero.farfaria.bookshelf.LabeledProduct;
import com.dorlero.farfaria.bookshelf.Session;

public interface PurchaseProvider
{
	Session getState();

	void refresh();

	boolean purchase(LabeledProduct product, PurchaseCallback callback);
}
