/*
 * Connects the Amazon In-App Purchasing service to the app's subscription state. refresh asks the
 * service for purchase updates from the start and for product data on all SKUs, and the answers
 * arrive through the PurchasingListener callbacks. Product data fills the Session with the
 * monthly, yearly and lifetime product info. Each page of purchase updates passes its first active
 * subscription receipt to the app's purchases manager. After both product data and the last update
 * page have arrived, whether they succeeded or failed, notifyIfReady calls deactivate on the
 * Session. purchase keeps the caller's callback weakly, and onPurchaseResponse later completes the
 * sale.
 */
package com.dorlero.farfaria.helpers;

import android.app.AlertDialog;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType;
import com.dorlero.farfaria.bookshelf.LabeledProduct;
import com.dorlero.farfaria.bookshelf.Product2;
import com.dorlero.farfaria.bookshelf.PurchaseReceipt;
import com.dorlero.farfaria.bookshelf.Session;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;

import org.joda.time.DateTime;

public class IapManager implements PurchasingListener, PurchaseProvider
{
	private FarFariaActivity activity;
	/**
	 * Holds the monthly product as previous, the yearly as next and the lifetime as pending, as
	 * set in onProductDataResponse.
	 */
	private Session subscriptionState = new Session();
	/**
	 * Held weakly so a pending purchase doesn't keep the caller alive; if the callback has been
	 * collected, the purchase still completes without notifying it.
	 */
	private WeakReference<PurchaseCallback> callbackRef;
	/**
	 * Both flags only ever go from false to true here, so once both are set, each later
	 * product-data response or final update page calls deactivate again.
	 */
	private boolean productsLoaded = false;
	private boolean purchaseUpdatesDone = false;

	public IapManager(FarFariaActivity activity)
	{
		this.activity = activity;
	}

	private LabeledProduct toSubscriptionInfo(Product product)
	{
		return new LabeledProduct(product.getPrice(), product.getSku());
	}

	private void notifyIfReady()
	{
		if (purchaseUpdatesDone && productsLoaded)
		{
			subscriptionState.deactivate();
		}
	}

	@Override
	public void onProductDataResponse(final ProductDataResponse response)
	{
		Log.d("ABH", "+++ onProductDataResponse");
		// Statuses other than SUCCESSFUL and FAILED are not handled, but productsLoaded is still
		// set below.
		switch (response.getRequestStatus())
		{
			case SUCCESSFUL:
				final Map<String, Product> products = response.getProductData();

				for (final String sku : response.getUnavailableSkus())
					Log.d("ABH", "Unavailable SKU:" + sku);

				// Products whose SKU matches none of the three subscriptions are logged and
				// otherwise ignored.
				for (final String key : products.keySet())
				{
					Product product = products.get(key);

					logProduct(product);

					final String sku = product.getSku();


				/* The Monthly subscription */
					if (Product2.MONTHLY.getSku().equals(sku))
						subscriptionState.setPrevious(toSubscriptionInfo(product));

				/* The Yearly subscription */
					else if (Product2.YEARLY.getSku().equals(sku))
						subscriptionState.setNext(toSubscriptionInfo(product));

				/* The Lifetime subscription */
					else if (Product2.LIFETIME.getSku().equals(sku))
						subscriptionState.setPending(toSubscriptionInfo(product));
				}

				break;
			case FAILED:
				Log.d("ABH", "ProductDataRequestStatus: FAILED");
				break;
		}

		// Set whatever the status, so a failed product request still counts toward readiness.
		productsLoaded = true;
		notifyIfReady();
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response)
	{
		Log.d("ABH", "+++ onPurchaseResponse");
		// Only SUCCESSFUL is handled; any other status leaves the state unchanged and the stored
		// callback is not called.
		switch (response.getRequestStatus())
		{
			case SUCCESSFUL:
				/* After a successful purchase */
				final Receipt receipt = response.getReceipt();

				Log.d("ABH", "receipt sku:" + receipt.getSku());

				completePurchase(receipt, response.getUserData());
				break;
		}


	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
	{
		Log.d("ABH", "+++ onPurchaseUpdatesResponse");
		// Remains null when no receipt qualifies, and null is then passed on to the purchases
		// manager.
		PurchaseReceipt subscription = null;

		switch (response.getRequestStatus())
		{
			case SUCCESSFUL:
				for (final Receipt receipt : response.getReceipts())
				{
					if (receipt.isCanceled())
					{
						continue;
					}

					PurchaseReceipt candidate = toSubscription(receipt, response.getUserData());

					// The first non-cancelled receipt whose product type isn't NO_SUBSCRIPTION
					// wins. For receipts [cancelled yearly, monthly], the monthly one is chosen
					// and any later receipts are not examined.
					if (candidate.getProduct().getType() != SubscriptionType.NO_SUBSCRIPTION)
					{
						subscription = candidate;
						break;
					}
				}

				// Called once per page, so with several pages the manager gets one call per page,
				// each carrying only that page's pick.
				activity.getAppComponent().getPurchases().onPurchaseUpdated(subscription, false);

				// Further pages are requested one at a time (false asks for the next page, true
				// would start again), and only the last page marks the updates as done.
				if (response.hasMore())
				{
					PurchasingService.getPurchaseUpdates(false);
				}
				else
				{
					purchaseUpdatesDone = true;
					notifyIfReady();
				}
				break;
			case FAILED:
				// A failed request also counts as done, so readiness doesn't wait forever.
				purchaseUpdatesDone = true;
				notifyIfReady();
				break;
		}
	}

	@Override
	public void onUserDataResponse(final UserDataResponse response)
	{
		Log.d("ABH", "+++ onUserDataResponse");
		final UserDataResponse.RequestStatus status = response.getRequestStatus();

		switch (status)
		{
			case SUCCESSFUL:
				break;
			case FAILED:
				break;
		}
	}

	private void completePurchase(Receipt receipt, UserData userData)
	{
		// A cancelled receipt is skipped entirely, including the fulfillment report.
		if (!receipt.isCanceled())
		{
			PurchaseReceipt subscription = toSubscription(receipt, userData);

			Log.i("ABH", "Purchase complete for sku: " + subscription.getProduct().getSku());
			// The app's state is updated before the dialog and the callback, and fulfillment is
			// reported to the service last, after all local handling.
			activity.getAppComponent().getPurchases().onPurchaseUpdated(subscription, true);
			Analytics.instance.trackSubscribed(activity, subscription, null);
			new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.subscribed_title))
					.setMessage(activity.getString(R.string.subscribed_message))
					.setPositiveButton(activity.getString(R.string.subscribed_button), null)
					.show();

			if (callbackRef != null)
			{
				PurchaseCallback callback = callbackRef.get();

				if (callback != null) callback.onPurchased();
			}

			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		}
	}

	private static void logProduct(final Product product)
	{
		Log.d("ABH", String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", product.getTitle(),
				product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));
	}

	@Override
	public Session getState()
	{
		return subscriptionState;
	}

	private PurchaseReceipt toSubscription(Receipt receipt, UserData userData)
	{
		// String.replace removes every ".parent" occurrence, so a SKU such as "x.monthly.parent"
		// maps to "x.monthly". The purchase date is wrapped in a Joda DateTime.
		String product = receipt.getSku().replace(".parent", "");
		return new PurchaseReceipt(product, receipt.getReceiptId(), new DateTime(receipt.getPurchaseDate()), userData);
	}

	@Override
	public void refresh()
	{
		// true requests updates from the beginning. The two requests answer independently and in
		// either order, which is why readiness tracks two separate flags.
		PurchasingService.getPurchaseUpdates(true);
		PurchasingService.getProductData(new HashSet<String>(LabeledProduct.getAllSkus()));
	}

	@Override
	public boolean purchase(final LabeledProduct product, PurchaseCallback callback)
	{
		// Each call replaces any earlier callback. The sale finishes later in onPurchaseResponse,
		// so the true returned here means only that the request was sent.
		callbackRef = new WeakReference<>(callback);
		PurchasingService.purchase(product.getProduct().getSku());
		Log.d("ABH", "+++ purchasing subscription: " + product.getProduct().getSku());
		return true;
	}
}
