/*
 * Works out which subscription type the user has, stores it in shared preferences, and tells
 * registered listeners each time it changes. refresh() derives the type from stored promo, web and
 * pass times, falling back to a free trial or the build's default. Purchase updates set a store
 * subscription directly and send its receipt to the server once the user is authenticated.
 * isAllowed() combines the type with a daily read count to decide whether content may be read.
 */
package com.dorlero.farfaria.core;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.bookshelf.StandardProduct;
import com.dorlero.farfaria.model.EmptyPayload;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.DateUtils;
import com.dorlero.farfaria.requests.ReceiptVerifyRequest;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class SubscriptionManager {

    /**
     * The stored type is the ordinal of these constants, so reordering or inserting constants
     * changes what saved values mean.
     */
    public static enum SubscriptionType implements Analytics.Labeled {
        NO_SUBSCRIPTION,
        GOOGLE_PLAY_MONTHLY_SUBSCRIPTION,
        GOOGLE_PLAY_YEARLY_SUBSCRIPTION,
        PROMO_SUBSCRIPTION,
        WEB_SUBSCRIPTION,
        FREE_TRIAL,
        GOOGLE_PLAY_LIFETIME_SUBSCRIPTION,
        TEMPORARY_SUBSCRIPTION,
        FLAVOR_SUBSCRIPTION;

        @Override
        public String label() {
            switch (this) {
                case NO_SUBSCRIPTION:
                    return "none";
                case FREE_TRIAL:
                    return "trial";
                case GOOGLE_PLAY_MONTHLY_SUBSCRIPTION:
                    return "monthly";
                case GOOGLE_PLAY_YEARLY_SUBSCRIPTION:
                    return "yearly";
                case GOOGLE_PLAY_LIFETIME_SUBSCRIPTION:
                    return "lifetime";
                case TEMPORARY_SUBSCRIPTION:
                    return "pass";
                case PROMO_SUBSCRIPTION:
                    return "promo";
                case WEB_SUBSCRIPTION:
                    return "web";
                // FLAVOR_SUBSCRIPTION has no case of its own and falls through here, labelled
                // "error".
                default:
                    return "error";
            }
        }

        /**
         * Every paid type grants access, and so does the free trial, which is not paid.
         */
        public boolean grantsAccess() {
            return isPaid() || this == FREE_TRIAL;
        }

        public boolean isRecurring() {
            return this == GOOGLE_PLAY_MONTHLY_SUBSCRIPTION
                    || this == GOOGLE_PLAY_YEARLY_SUBSCRIPTION;
        }

        public boolean isPaid() {
            return this == GOOGLE_PLAY_MONTHLY_SUBSCRIPTION
                    || this == GOOGLE_PLAY_YEARLY_SUBSCRIPTION
                    || this == GOOGLE_PLAY_LIFETIME_SUBSCRIPTION
                    || this == TEMPORARY_SUBSCRIPTION || this == PROMO_SUBSCRIPTION
                    || this == WEB_SUBSCRIPTION
                    || this == FLAVOR_SUBSCRIPTION;
        }
    }


    public static interface SubscriptionListener {
        public void onSubscriptionChanged(SubscriptionType newType);
    }

    private final ArrayList<SubscriptionListener> listeners = new ArrayList<SubscriptionListener>();

    /**
     * With a zero duration the free trial ends at the first session time, so
     * resolveDefaultSubscription returns FREE_TRIAL only if that time lies in the future.
     */
    private Duration freeTrialDuration = Duration.standardDays(0);

    private final AppContext app;

    private final SharedPreferences prefs;

    /**
     * Number of reads per day allowed without an access-granting type; see isAllowed().
     */
    private int deviceLimit = 1;

    /**
     * Set after the first receipt upload, so later purchase updates skip the upload unless
     * skipOnRestoreProcess is true.
     */
    private boolean receiptSent = false;

    private boolean subscriptionDisabled = false;

    public SubscriptionManager(AppContext app) {
        this.app = app;
        this.prefs = SessionManager.getPreferences(app);
        refresh();
    }

    /**
     * Used whenever no dated or store subscription applies.
     */
    private SubscriptionType resolveDefaultSubscription() {
        if (getFreeTrialEnd().isAfterNow()) {
            return SubscriptionType.FREE_TRIAL;
        } else {
            return BuildFlags.getSubscriptionType();
        }
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public String getUserId() {
        return prefs.getString("mI", "?");
    }

    public DateTime getPurchaseTime() {
        // A missing value yields time 0, which is in the past and so never counts as active in
        // refresh(). The pass and web expiry getters behave the same way.
        return new DateTime(prefs.getLong("Cg", 0));
    }

    public SubscriptionType getSubscriptionType() {
        // Reads the ordinal written by setSubscriptionType; with nothing stored, index 0 gives
        // NO_SUBSCRIPTION.
        return SubscriptionType.values()[prefs.getInt("Tc", 0)];
    }

    public DateTime getPassExpiry() {
        return new DateTime(prefs.getLong("bt", 0));
    }

    public DateTime getFreeTrialEnd() {
        return app.getAccounts().getFirstSessionTime().plus(freeTrialDuration);
    }

    public long getDaysRemaining() {
        return Math.max(DateUtils.hoursBetween(DateTime.now(), getFreeTrialEnd()) + 1, 1);
    }

    public DateTime getWebExpiry() {
        return new DateTime(prefs.getLong("Sx", 0));
    }

    public boolean hasPaidAccess() {
        return getSubscriptionType().isPaid();
    }

    /**
     * Checks dated grants in a fixed priority: a future purchase time means promo, then an
     * unexpired web expiry, then an unexpired pass. With none active, a stored promo, pass, web or
     * unpaid type is replaced by the default, while store subscriptions are kept; a lapsed pass
     * with an active free trial becomes FREE_TRIAL.
     */
    public void refresh() {
        DateTime purchaseTime = getPurchaseTime();
        DateTime passExpiry = getPassExpiry();
        DateTime flavorExpiry = getWebExpiry();
        if (purchaseTime.isAfterNow()) {
            setSubscriptionType(SubscriptionType.PROMO_SUBSCRIPTION);
        } else if (flavorExpiry.isAfterNow()) {
            setSubscriptionType(SubscriptionType.WEB_SUBSCRIPTION);
        } else if (passExpiry.isAfterNow()) {
            setSubscriptionType(SubscriptionType.TEMPORARY_SUBSCRIPTION);
        } else {
            SubscriptionType sub = getSubscriptionType();
            if (sub == SubscriptionType.PROMO_SUBSCRIPTION
                    || sub == SubscriptionType.TEMPORARY_SUBSCRIPTION
                    || sub == SubscriptionType.WEB_SUBSCRIPTION || !sub.isPaid()) {
                setSubscriptionType(resolveDefaultSubscription());
            }
        }
    }

    public void setWebExpiry(DateTime expiry) {
        long time = 0;
        if (expiry != null) {
            time = expiry.getMillis();
        }
        // Unlike setPassExpiry, this does not call refresh(), so the type only follows the new
        // expiry at the next refresh. A null expiry stores 0, which clears it.
        prefs.edit().putLong("Sx", time).apply();
    }

    public void setPassExpiry(DateTime expiry) {
        SharedPreferences.Editor editor = prefs.edit();
        // expiry is dereferenced here, so it must not be null.
        editor.putLong("bt", expiry.getMillis());
        editor.apply();
        refresh();
    }

    public boolean isAllowed() {
        SubscriptionType type = getSubscriptionType();
        // Without an access-granting type, reading is allowed while today's reads stay under
        // deviceLimit. With the default of 1, zero reads allow one more read, and one read blocks
        // further reads.
        return type.grantsAccess() || app.getAccounts().getReadsToday() < deviceLimit;
    }

    private void setSubscriptionType(SubscriptionType type) {
        // Writing the same type again is skipped, so listeners hear only real changes.
        if (type == getSubscriptionType()) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Tc", type.ordinal());
        editor.apply();
        for (SubscriptionListener l : listeners) {
            l.onSubscriptionChanged(type);
        }
    }

    public void removeListener(SubscriptionListener listener) {
        listeners.remove(listener);
    }

    public void recordPurchase(String receiptObject, DateTime purchaseTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("Cg", purchaseTime.getMillis());
        editor.putString("mI", receiptObject);
        editor.apply();
        // A future purchase time recorded here makes refresh() switch to promo.
        refresh();
    }

    public void onPurchaseUpdated(StandardProduct product, boolean skipOnRestoreProcess) {
        // Refreshes first so that dated grants are applied before a store product overrides them.
        refresh();
        if (!subscriptionDisabled && product != null && product.getProduct().getType() != SubscriptionType.NO_SUBSCRIPTION) {
            setSubscriptionType(product.getProduct().getType());
            if (skipOnRestoreProcess || !receiptSent) {
                sendReceipt(product);
                receiptSent = true;
            }
        } else {
            // Reached when subscriptions are disabled, there is no product, or its type is
            // NO_SUBSCRIPTION. A store subscription falls back to the default, while dated grants
            // stay as refresh() left them.
            SubscriptionType sub = getSubscriptionType();
            if (sub == SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION
                    || sub == SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION
                    || sub == SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION) {
                setSubscriptionType(resolveDefaultSubscription());
            }
        }
    }

    private void sendReceipt(final StandardProduct product) {
        // The upload waits until the user is authenticated, because it needs the user id and
        // token. Failures are only logged and are not retried here.
        app.getPrefs().runWhenAuthenticated(new Runnable() {
            @Override
            public void run() {
                ReceiptVerifyRequest request = new ReceiptVerifyRequest(
                        app.getPrefs().getUserId(),
                        app.getPrefs().getToken(),
                        app.getApi().getDeviceId(),
                        product,
                        new Response.Listener<EmptyPayload>() {
                            @Override
                            public void onResponse(EmptyPayload response) {
                                Log.d("SubscriptionManager", "Receipt sent to server successfully.");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.w("SubscriptionManager", "Failed to send receipt to server.");
                            }
                        }
                );
                app.getSession().getRequestQueue().add(request);
            }
        });
    }

    public void addListener(SubscriptionListener listener) {
        listeners.add(listener);
    }
}
