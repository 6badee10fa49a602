package com.dorlero.farfaria.helpers;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.core.AuthenticationManager;
import com.dorlero.farfaria.core.SessionManager;
import com.dorlero.farfaria.model.EmailParams;
import com.dorlero.farfaria.requests.NewsletterRequest;
import com.dorlero.farfaria.views.modal.ModalPresenter;

public class CollectionManager {

    private SharedPreferences preferences;
    private AppContext appComponents;

    public CollectionManager(final AppContext appComponents) {
        this.appComponents = appComponents;
        this.preferences = SessionManager.getPreferences(appComponents);

        this.appComponents.getRunOnceHelper().runOnce("20B991BB-030E-42C7-B4BB-B98D39A18105", new Runnable() {
                                                @Override
                                                public void run() {
                                                    boolean isEligible = !BuildFlags.isBetaBuild && !BuildFlags.isFreeTrial;
                                                    preferences.edit().putBoolean("fE", isEligible).apply();
                                                }
                                            }
        );
    }

    /**
     * @return true if no collection status has been determined yet.
     */
    public boolean isCollectionPending() {
        return getCollectionStatus() == null;
    }

    public void showCollectionModal(Activity activity, Runnable onFinish) {
        ModalPresenter.show(activity, this, onFinish);
    }

    /**
     * Sends the given email address to the server and marks it as collected on success.
     * @param email the address to submit.
     * @param onSuccess to run after the server accepted the address.
     */
    public void requestCollection(final String email, final Runnable onSuccess, Response.ErrorListener listener) {
        // A device that is not signed in sends the address with its device id alone.
        AuthenticationManager auth = appComponents.getPrefs();
        boolean signedIn = auth.isAuthenticated();
        appComponents.getSession().getRequestQueue().add(new NewsletterRequest(signedIn ? auth.getUserId() : "",
                appComponents.getApi().getDeviceId(), email, signedIn ? auth.getToken() : "",
                new Response.Listener<EmailParams>() {
            @Override
            public void onResponse(EmailParams params) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("fE", false);
                editor.putString("xP", params.getEmail());
                editor.apply();
                onSuccess.run();
            }
        }, listener));
    }

    /**
     * @return null while collection is still pending
     */
    public String getCollectionStatus() {
        if (preferences.getString("xP", "").length() > 0) {
            return "Collected";
        }
        if (appComponents.getPurchases().hasPaidAccess()) {
            return "User is subscribed";
        }
        if (appComponents.getPrefs().loadCredentials() != null) {
            return "User is logged in";
        }
        if (!preferences.getBoolean("fE", false)) {
            return "Collection skipped";
        }
        return null;
    }
}
