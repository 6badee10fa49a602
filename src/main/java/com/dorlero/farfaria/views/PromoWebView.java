/*
 * A WebView for the subscription promo page. loadPromoUrl builds the page URL from the promo index
 * URI plus session prices, platform, mode, flavor and remaining subscription time. The
 * WebViewClient set in configure catches links with the subscription prefix and passes the rest of
 * the link to SubscribeListener as an order id. onSizeChanged scales the page so a fixed design
 * size fits the view, with the mode choosing portrait or landscape dimensions. onTouch swallows
 * move events so the page cannot be scrolled by hand, and a loading view, if given, is hidden
 * shortly after a page finishes.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlero.farfaria.core.PromoPageManager;
import com.dorlero.farfaria.core.SubscriptionManager;
import com.dorlero.farfaria.bookshelf.Product2;
import com.dorlero.farfaria.bookshelf.Session;
import com.dorlero.farfaria.helpers.BuildFlags;

import org.joda.time.DateTime;

public class PromoWebView extends WebView implements View.OnTouchListener {
    public enum PromoMode {
        NORMAL,
        TAKEOVER_PORTRAIT,
        TAKEOVER_LANDSCAPE;

        boolean isLandscapeTakeover() {
            return this == TAKEOVER_LANDSCAPE;
        }
    }

    public interface SubscribeListener {
        void onSubscribe(String orderId);
    }

    /** Query string that is appended to all promo url requests. */
    private static String query = "";

    /** Listener for url events. */
    private SubscribeListener subscribeListener;

    /**
     * Optional; hidden 200 ms after each page finishes loading.
     */
    private View loadingView;

    /**
     * Chooses the design size in onSizeChanged and the context and orientation query values; set
     * by loadPromoUrl.
     */
    private PromoMode mode = PromoMode.NORMAL;

    public PromoWebView(Context context) {
        super(context);
        configure();
    }

    private DateTime getInstallDate() {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().
                    getPackageInfo(getContext().getPackageName(), 0);
            // firstInstallTime is in milliseconds since the epoch, which the DateTime constructor
            // takes directly.
            return new DateTime(packageInfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            //should never happen
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Fits a 320×480 design (480×320 for a landscape takeover) and gives the smaller ratio as
        // a percent; a 640×1200 portrait view gives min(2.0, 2.5) × 100 = 200.
        setInitialScale((int) (Math.min(
                (width * 1.0f) / (mode.isLandscapeTakeover() ? 480 : 320),
                (height * 1.0f) / (mode.isLandscapeTakeover() ? 320 : 480)) * 100));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consuming only move events stops scrolling, while downs and ups still reach the page as
        // taps.
        return motionEvent.getAction() == MotionEvent.ACTION_MOVE;	//disable user scrolling
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setOnSubscribeListener(SubscribeListener subscribeListener) {
        this.subscribeListener = subscribeListener;
    }

    private void configure() {
        // isInEditMode is true in the layout editor preview, where the WebView settings and client
        // are skipped.
        if (isInEditMode()) return;

        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                // Forward subscription messages from the page to the listener.
                if (url.startsWith("subscription:##sendToApp##")) {
                    // Everything after the prefix is passed on as the order id; the listener must
                    // be set before the page sends one, because it is called without a null check.
                    subscribeListener.onSubscribe(url.substring("subscription:##sendToApp##".length()));
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The 200 ms delay leaves the loading view up briefly after the page reports it
                // has finished; the runnable is posted to the loading view itself.
                if (loadingView != null) loadingView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(GONE);
                    }
                }, 200);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("subscription:##sendToApp##")) {
                    subscribeListener.onSubscribe(url.substring("subscription:##sendToApp##".length()));
                    // Returning true stops the WebView from navigating to the subscription link;
                    // any other link loads normally.
                    return true;
                }
                return false;
            }
        });

        setOnTouchListener(this);
    }

    public PromoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public PromoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    public void loadPromoUrl(Session session, SubscriptionManager subscriptionManager, PromoPageManager cache, PromoMode mode) {
        // Ensure the correct layout mode has been set.
        this.mode = mode;
        // Reapplies the scale with the current size for the new mode, since onSizeChanged
        // otherwise runs only when the size changes.
        onSizeChanged(getWidth(), getHeight(), -1, -1);

        // A missing product yields "-" for its price; month comes from getPrevious, year from
        // getNext and lifetime from getPending.
        String month = (session.getPrevious() != null ? session.getPrevious().getLabel() : "-");
        String year = session.getNext() != null ? session.getNext().getLabel() : "-";
        String lifetime = (session.getPending() != null ? session.getPending().getLabel() : "-");
        Uri.Builder builder = cache.resolveIndexUri().buildUpon()
                .appendQueryParameter("month_price", month)
                .appendQueryParameter("year_price", year)
                .appendQueryParameter("lifetime_price", lifetime)
                .appendQueryParameter("os", (BuildFlags.isAmazon ? "kindle" : "android"))
                .appendQueryParameter("context", (mode == PromoMode.NORMAL ? "home" : "takeover"))
                .appendQueryParameter("orientation", (mode == PromoMode.TAKEOVER_LANDSCAPE ? "landscape" : "portrait"))
                .appendQueryParameter("flavor", BuildFlags.getFlavorName())
                .appendQueryParameter("hours", Long.toString(subscriptionManager.getDaysRemaining()));

        if (hasPassPrice(session)) {
            // The pass is enabled, has a price, and enough days have passed since install
            builder.appendQueryParameter("pass_price", session.getSelected().getLabel());
            builder.appendQueryParameter("pass_hours", Integer.toString(Product2.createTemporarySubscription().getDurationDays()));
        }

        // The static query string is appended after a literal ampersand outside Uri.Builder, so it
        // is not encoded by the builder.
        String url = builder.toString() + "&" + query;

        loadUrl(url);
    }

    /**
     * All three must hold: the debugUnlocked flag, a selected product, and the install date plus
     * purchaseAttempts days lying in the past; with purchaseAttempts at 3, an install on day 0
     * qualifies once day 3 has begun.
     */
    private boolean hasPassPrice(Session session) {
        boolean hasSku = (session.getSelected() != null);
        boolean isEnabled = Product2.debugUnlocked;
        DateTime firstPossiblePurchaseAttempt =
                getInstallDate().plusDays(Product2.purchaseAttempts);

        return isEnabled && firstPossiblePurchaseAttempt.isBeforeNow() && hasSku;
    }
}
