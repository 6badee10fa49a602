/*
 * Base activity for the app's screens, sharing one static AppContext and a static event listener
 * across all instances. It turns AuthenticationManager callbacks and resume-time checks into
 * onSessionStarted and onSessionStopped hooks, registering itself as listener in onResume and
 * removing itself in onPause. Authentication is launched with request code 61455, and a
 * RESULT_CANCELED reply finishes this activity too. It also binds Google billing and, for the
 * Amazon store, registers the Amazon purchasing listener, with getBillingHelper choosing between
 * them.
 */
package com.dorlero.farfaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.AuthenticationManager;
import com.dorlero.farfaria.core.AuthenticationManager.AuthError;
import com.dorlero.farfaria.core.AuthenticationManager.AuthListener;
import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.fragments.FarFariaFragment.BookClickListener;
import com.dorlero.farfaria.helpers.AngryModeController;
import com.dorlero.farfaria.helpers.BillingHelper;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.CollectionManager;
import com.dorlero.farfaria.helpers.FarFariaEventListener;
import com.dorlero.farfaria.helpers.IapManager;
import com.dorlero.farfaria.helpers.PurchaseProvider;

public abstract class FarFariaActivity extends Activity implements BookClickListener, AuthListener {

    /**
     * Static, so one listener is shared by every activity; null until set.
     */
    private static FarFariaEventListener eventListener = null;
    public static FarFariaEventListener getFarFariaEventListener() {
        return eventListener;
    }
    public static void setFarFariaEventListener(FarFariaEventListener value) {
        eventListener = value;
    }

    /**
     * onReset and onResume set it when starting a session; onAuthenticated and onResume clear it
     * when stopping one, so each hook runs once per change.
     */
    private boolean sessionStarted = false;

    @Override
    public void onReset() {
        // A repeated onReset while the flag is already set does nothing.
        if (!sessionStarted) {
            sessionStarted = true;
            onSessionStarted();
        }
    }

    protected boolean ensureAuthenticated() {
        AuthenticationManager authManager = getAppComponent().getPrefs();
        // Same beta check as AuthenticationActivity.onAuthenticated, so a beta user without paid
        // access is always sent back to authentication.
        if (authManager.isReady() && (!BuildFlags.isBetaBuild || getAppComponent().getPurchases().hasPaidAccess())) {
            return true;
        }

        // Returning false tells the caller to stop; the outcome arrives later in onActivityResult.
        startActivityForResult(new Intent(this, AuthenticationActivity.class), 61455);

        return false;
    }

    protected void onSessionStarted() {
    }

    protected void onSessionStopped() {
    }

    /**
     * Both start true; the first onResume clears creating for good, while paused flips on every
     * pause and resume.
     */
    private boolean paused = true;
    private boolean creating = true;

    private AngryModeController angryModeController;

    /**
     * Static and created once from the application context, so it outlives any single activity.
     */
    private static AppContext appComponent;

    private BillingHelper googleBillingHelper;
    private IapManager amazonBillingHelper;

    public AppContext getAppComponent() {
        return appComponent;
    }

    public boolean isPaused() {
        return paused;
    }

    public PurchaseProvider getBillingHelper() {
        // The Amazon helper is set only by initialiseBillingServiceConnection, so it stays null if
        // that was never called.
        if (BuildFlags.getStore() == BuildFlags.Store.AMAZON)
        {
            return amazonBillingHelper;
        }

        return googleBillingHelper;
    }

    public void goOffline() {
        getAppComponent().getPrefs().setState(true);
    }

    public void relaunchAuthentication() {
        // Cleared first so the next onReset callback runs onSessionStarted again.
        sessionStarted = false;
        getAppComponent().getPrefs().startAuthentication();

        // Uses the same request code as ensureAuthenticated, so onActivityResult treats its result
        // the same way.
        startActivityForResult(new Intent(this, AuthenticationActivity.class), 61455);
    }

    @Override
    public void onAuthenticated() {
        if (sessionStarted) {
            sessionStarted = false;
            onSessionStopped();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when there is no active network at all, not just when it is disconnected.
        return activeNetwork != null &&
            activeNetwork.isConnected();
    }

    /**
     * Must run before the first onResume; after that creating is false and the call throws.
     */
    protected void initialiseBillingServiceConnection() {
        if (!creating) {
            throw new RuntimeException("initialiseBillingServiceConnection() must be called while activity is being created.");
        }

        googleBillingHelper = new BillingHelper(this);
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), googleBillingHelper, Context.BIND_AUTO_CREATE);

        // Amazon in app billing
        if (BuildFlags.getStore() == BuildFlags.Store.AMAZON)
        {
            amazonBillingHelper = new IapManager(this);
            Log.d("FarFariaActivity", "Billing helper registered");
            PurchasingService.registerListener(this.getApplicationContext(), amazonBillingHelper);
        }
    }

    protected boolean isBillingReady() {
        // True only until the first onResume, matching the window in which billing can be
        // initialised.
        return creating;
    }

    public boolean isAuthenticated() {
        return getAppComponent().getPrefs().isAuthenticated();
    }

    public boolean handleNoNetwork() {
        if (!isNetworkAvailable()) {
            goOffline();

            return true;
        }

        // With a network, the result is just the session flag, so true from here does not mean the
        // network is missing.
        return sessionStarted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("FarFariaActivity", "onactivityresult: " + requestCode);
        // A 22405 result with no Google helper does not return and falls through to the checks
        // below.
        if (requestCode == 22405) {
            if (googleBillingHelper != null) {
            	googleBillingHelper.onPurchaseResult(resultCode, data);
            	return;
            }
        }

        if (requestCode == 61455) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
        else if(resultCode == 13107)
        {
            Log.e("intent URI", data.toUri(0));
            this.setResult(RESULT_OK, data);
            this.finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(FarFariaActivity.class.getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);


        // Only the first activity to be created builds the AppContext; later ones reuse it.
        if (appComponent == null) {
            appComponent = new AppContext(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        if (googleBillingHelper != null) {
            // Unbinding only when bound avoids unbinding a connection that never took hold.
            if (googleBillingHelper.isServiceBound()) {
                unbindService(googleBillingHelper);
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;

        Log.d("FarFariaActivity", "[session] onPause(): " + this);
        super.onPause();

        // Ends the account session on every pause, pairing with startSession in onResume.
        getAppComponent().getAccounts().endSession();
        Analytics.instance.noOp();

        if (angryModeController != null) {
            angryModeController.hideTab();
            throw null;
        }

        // Removing the listener here means auth callbacks reach this activity only while it is
        // resumed.
        getAppComponent().getPrefs().removeListener(this);
    }



    @Override
    protected void onResume() {
        paused = false;
        creating = false;

        Log.d("FarFariaActivity", "[session] onResume(): " + this);
        super.onResume();

        getAppComponent().getAccounts().startSession();

        if (angryModeController != null) {
            angryModeController.showTab();
            throw null;
        }

        // Query Amazon
        if (amazonBillingHelper != null) {
            Log.d("FarFariaActivity", "Querying purchasing service");

            amazonBillingHelper.refresh();
        }

        // An authenticated user with an open session gets onSessionStopped; an unauthenticated one
        // without a session gets onSessionStarted.
        if (isAuthenticated() && sessionStarted) {
            sessionStarted = false;

            onSessionStopped();
        } else if (!isAuthenticated() && !sessionStarted) {
            sessionStarted = true;

            onSessionStarted();
        }

        // Registered last, after the session flag has been brought in line with the current state.
        getAppComponent().getPrefs().addListener(this);
    }

    @Override
    public void onBookSelected(HistoryItem item, Analytics.HomeSection section, String source, Boolean favorite) {
        openReader(item.getId(), item.getTitle(), section, source, favorite);
    }

    public void openReader(final String storyId, String title, Analytics.HomeSection section, final String source, final Boolean favorite) {
        // Wrapped in a Runnable so that, when a collection is pending, the collection modal
        // receives the Runnable instead of the reader opening at once.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Analytics.instance.trackStorySelected(storyId, title, section, source);

                Intent intent = new Intent(FarFariaActivity.this, ReaderActivity.class);
                Bundle storyBundle = new Bundle();
                storyBundle.putString("com.dorlero.farfaria.StoryId", storyId);
                storyBundle.putBoolean("favorite", favorite);
                intent.putExtras(storyBundle);
                // CLEAR_TOP reuses a ReaderActivity already in the task, closing the activities
                // above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // No branch in onActivityResult checks 8840, so this result reaches the 13107
                // check or super.
                startActivityForResult(intent, 8840);
            }
        };

        CollectionManager collectionManager = getAppComponent().getCollectionManager();
        if (collectionManager.isCollectionPending()) {
            collectionManager.showCollectionModal(this, runnable);
        } else {
            runnable.run();
        }
    }

	/**
	 * Does nothing by default; AuthenticationActivity overrides it to handle failures.
	 */
	@Override
	public void onError(AuthError error) {
	}
}
