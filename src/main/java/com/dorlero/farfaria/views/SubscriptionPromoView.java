/*
 * Hosts a promo web page with a loading overlay and a thanks panel, and drives purchases from it.
 * setup must run right after construction: it stores the collaborators, then shows the promo at
 * once or, while the session state is active, after its next change. Subscribe requests from the
 * page become a product purchase with this view as callback, and onPurchased swaps in the thanks
 * panel.
 */
package com.dorlero.farfaria.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.PromoPageManager;
import com.dorlero.farfaria.core.SubscriptionManager;
import com.dorlero.farfaria.bookshelf.LabeledProduct;
import com.dorlero.farfaria.bookshelf.Session;
import com.dorlero.farfaria.helpers.PurchaseProvider;
import com.dorlero.farfaria.helpers.PurchaseCallback;

public class SubscriptionPromoView extends FrameLayout implements PromoWebView.SubscribeListener, PurchaseCallback, Session.Listener {
    private PromoWebView webView;
    private View loadingOverlay;
    private View thanksView;

    private PurchaseProvider billingHelper;
    private SubscriptionManager promo;
    private PromoPageManager promoPrices;
    private PromoWebView.PromoMode webViewCallback;

    private Runnable onSubscribedRunnable;

    public SubscriptionPromoView(Context context) {
        super(context);
        initViews();
    }

    private void showPromo() {
        // Needs setup to have stored promo; with paid access it reuses the purchase path so the
        // thanks panel shows without loading the page.
        if(this.promo.hasPaidAccess()) {
            // Already subscribed
            onPurchased();
        } else {
            // Show an in-app promo screen
            webView.loadPromoUrl(billingHelper.getState(), this.promo, this.promoPrices, this.webViewCallback);
        }
    }

    private void initViews() {
        assert(getContext() != null);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService  (Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout returns this view, so the lookups below search the inflated
        // children.
        View view = inflater.inflate(R.layout.subscription_promo, this, true);
        assert(view != null);

        webView = (PromoWebView) view.findViewById(R.id.web_view);

        // setMixedContentMode exists only from API 21, so older devices keep their default
        // handling.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        loadingOverlay = view.findViewById(R.id.loading_overlay);
        thanksView = view.findViewById(R.id.thanks);

        webView.setOnSubscribeListener(this);
        webView.setLoadingView(loadingOverlay);
    }

    public void setup(SubscriptionManager promo, PurchaseProvider billingHelper, PromoPageManager promoPrices, PromoWebView.PromoMode webViewCallback) {
        this.billingHelper = billingHelper;
        this.promo = promo;
        this.promoPrices = promoPrices;
        this.webViewCallback = webViewCallback;

        // While active, the listener defers showPromo to onChanged, which also unregisters it.
        if(this.billingHelper.getState().isActive()) {
            // Show the promo once the session reports a change
            this.billingHelper.getState().setListener(this);
        } else {
            showPromo();
        }
    }

    public void setOnSubscribedRunnable(Runnable onSubscribedRunnable) {
        this.onSubscribedRunnable = onSubscribedRunnable;
    }

    // PromoWebView.SubscribeListener
    @Override
    public void onSubscribe(String type) {
        Log.d("SPV", "Subscribe type: " + type);
        // Matching ignores case, so "Yearly" picks getNext; a null type throws at the first
        // comparison, and any other string leaves purchase null.
        LabeledProduct purchase = null;

        // Find the product for the requested type
        if(type.equalsIgnoreCase("yearly")) {
            purchase = billingHelper.getState().getNext();
        } else if(type.equalsIgnoreCase("monthly")) {
            purchase = billingHelper.getState().getPrevious();
        } else if(type.equalsIgnoreCase("lifetime")) {
            purchase = billingHelper.getState().getPending();
        } else if(type.equalsIgnoreCase("pass")) {
            purchase = billingHelper.getState().getSelected();
        } else {
            Log.e("SPV", "Unrecognised subscription type in onSubscribe(): " + type );
        }

        // Reached for an unknown type or when the state has no product for it; the alert's only
        // button just closes it.
        if(purchase == null) {
            assert (getContext() != null);
            String title = getContext().getString(R.string.purchase_not_available_title);
            String message = getContext().getString(R.string.purchase_not_available_message);
            String okay = getContext().getString(R.string.button_okay);
            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(okay, null)
                    .show();
        } else {
            Analytics.instance.trackSubscriptionTypeClicked(purchase);
            // This view is the callback, so a completed purchase comes back through onPurchased.
            billingHelper.purchase(purchase, this);
        }
    }

    // PurchaseCallback
    @Override
    public void onPurchased() {
        // Stops any page load in progress, then hides the page and overlay in favour of the thanks
        // panel.
        webView.stopLoading();
        webView.setVisibility(GONE);
        loadingOverlay.setVisibility(GONE);
        thanksView.setVisibility(VISIBLE);

        // The runnable is optional; without one the view only shows the thanks panel.
        if(onSubscribedRunnable != null) {
            onSubscribedRunnable.run();
        }
    }

    // Session.Listener
    @Override
    public void onChanged(Session session) {
        /*
        *  Update UI
        * */
        this.billingHelper.getState().setListener((Session.Listener) null);
        // The listener is cleared first so only the first change after setup loads the promo.
        showPromo();
    }
}
