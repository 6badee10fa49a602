/*
 * Fragment whose view is a SubscriptionPromoView built in code, not inflated, and which logs a
 * subscription page view from the PROMO source each time it starts.
 */
package com.dorlero.farfaria.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.Analytics.SubscribeViewSource;
import com.dorlero.farfaria.views.PromoWebView;
import com.dorlero.farfaria.views.SubscriptionPromoView;

/**
 * Shows the subscription promo in NORMAL mode, using the app's purchases, billing helper and
 * promo page manager.
 */
public class PromoFragment extends FarFariaFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SubscriptionPromoView contentView = new SubscriptionPromoView(this.getActivity());
		// getActivity and getFarFariaActivity are read here, so this needs the fragment attached
		// to its activity.
		contentView.setup(getFarFariaApp().getPurchases(), getFarFariaActivity().getBillingHelper(), getFarFariaApp().getPromoPageManager(), PromoWebView.PromoMode.NORMAL);
		return contentView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// This runs on every onStart, so coming back to the promo counts as another view.
		Analytics.instance.trackSubscriptionPageViewed(SubscribeViewSource.PROMO);
	}
}
