/*
 * Wraps a base Context and, when constructed, builds each app-wide service and cache once, then
 * hands them out through getters. initialize first sets up image selection and the identity,
 * session, authentication, feedback, subscription and run-once helpers, and starts analytics. It
 * then opens the image, data and asset caches, clears the audio directory, and builds the services
 * that need those caches or earlier services. Some getter names differ from the type they return
 * (getSession returns the NetworkManager, for example), so go by the return type.
 */
package com.dorlero.farfaria;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorlero.farfaria.core.AuthenticationManager;
import com.dorlero.farfaria.core.DeviceIdentityManager;
import com.dorlero.farfaria.core.EventTracker;
import com.dorlero.farfaria.core.LandRepository;
import com.dorlero.farfaria.core.NetworkManager;
import com.dorlero.farfaria.core.PageAudioPlayer;
import com.dorlero.farfaria.core.PromoPageManager;
import com.dorlero.farfaria.core.RequestHelper;
import com.dorlero.farfaria.core.SessionManager;
import com.dorlero.farfaria.core.StoryCache;
import com.dorlero.farfaria.core.SubscriptionManager;
import com.dorlero.farfaria.core.TaskRegistry;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.cache.AssetCache;
import com.dorlero.farfaria.cache.CacheException;
import com.dorlero.farfaria.cache.CacheSource;
import com.dorlero.farfaria.cache.DiskCache;
import com.dorlero.farfaria.cache.FileCache;
import com.dorlero.farfaria.helpers.CollectionManager;
import com.dorlero.farfaria.helpers.FeedbackHelper;
import com.dorlero.farfaria.helpers.ImageSelectionHelper;
import com.dorlero.farfaria.helpers.RunOnceHelper;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class AppContext extends ContextWrapper {
    /**
     * Fifteen days in milliseconds: 1000 × 60 × 60 × 24 × 15 = 1,296,000,000 ms, computed in long
     * arithmetic because the first factor is 1000L.
     */
    public static final Duration TRIAL_DURATION = new Duration(1000L * 60 * 60 * 24 * 15);

    private DeviceIdentityManager deviceIdentityManager;
    private AuthenticationManager authenticationManager;
    private RequestHelper requestHelper;
    private CacheSource imageCache;
    private CacheSource dataCache;
    private CacheSource assetCache;
    private NetworkManager networkManager;
    private LandRepository landRepository;
    private PageAudioPlayer pageAudioPlayer;
    private FeedbackHelper feedbackHelper;
    private SubscriptionManager subscriptionManager;
    private SessionManager sessionManager;
    private TaskRegistry taskRegistry;
    private PromoPageManager promoPageManager;
    private RunOnceHelper runOnceHelper;
    private EventTracker eventTracker;
    private StoryCache storyCache;
    private CollectionManager collectionManager;


	/**
	 * Construction runs initialize, so once the constructor returns normally, every getter returns
	 * an object built there.
	 */
	public AppContext(Context base) {
        super(base);
        initialize();
    }



    public RequestHelper getRequestHelper() {
        return requestHelper;
    }

    public CacheSource getImageCache() {
        return imageCache;
    }

    public CacheSource getDataCache() {
        return dataCache;
    }

    /**
     * Returns the AuthenticationManager, whatever the getter's name suggests.
     */
    public AuthenticationManager getPrefs() {
        return authenticationManager;
    }

    /**
     * Returns the DeviceIdentityManager.
     */
    public DeviceIdentityManager getApi() {
        return deviceIdentityManager;
    }

    public CollectionManager getCollectionManager() {
        return collectionManager;
    }

    /**
     * Reads this package's first install time (milliseconds since the epoch) from PackageManager
     * on every call. The lookup is for the app's own package name, so NameNotFoundException is not
     * expected, and it is rethrown unchecked.
     */
    public DateTime getInstallDate() {
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return new DateTime(packageInfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the TaskRegistry.
     */
    public TaskRegistry getAuth() {
        return taskRegistry;
    }

    public StoryCache getStoryCache() {
        return storyCache;
    }


    public RunOnceHelper getRunOnceHelper() {
        return runOnceHelper;
    }

    public CacheSource getAssetCache() {
        return assetCache;
    }

    public PromoPageManager getPromoPageManager() {
        return promoPageManager;
    }

    /**
     * Returns the SessionManager.
     */
    public SessionManager getAccounts() {
        return sessionManager;
    }

    public LandRepository getLandRepository() {
        return landRepository;
    }

    public PageAudioPlayer getPageAudioPlayer() {
        return pageAudioPlayer;
    }

    /**
     * Returns the SubscriptionManager.
     */
    public SubscriptionManager getPurchases() {
        return subscriptionManager;
    }

    public FeedbackHelper getFeedbackHelper() {
        return feedbackHelper;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    /**
     * Returns the NetworkManager.
     */
    public NetworkManager getSession() {
        return networkManager;
    }

    /**
     * initialize is public, so a second call rebuilds every service and cache, clears the audio
     * directory again and replaces the objects that earlier getter calls returned.
     */
    public void initialize() {
        getApplicationContext();
        Log.e(AppContext.class.getSimpleName(), "onCreate " + 1);
        Log.e(AppContext.class.getSimpleName(), "this is null? " + (this == null ? "yes" : "no"));
        Log.e(AppContext.class.getSimpleName(), "this.applicationcontext is null? " + (getApplicationContext() != null ? "no" : "yes"));
        // This runs before any manager is built and receives this wrapper as its context.
        ImageSelectionHelper.setUp(this);
        Log.e(AppContext.class.getSimpleName(), "onCreate " + 2);
        deviceIdentityManager = new DeviceIdentityManager(this);
        sessionManager = new SessionManager(this);
        authenticationManager = new AuthenticationManager(this);
        feedbackHelper = new FeedbackHelper(this);
        subscriptionManager = new SubscriptionManager(this);

        runOnceHelper = new RunOnceHelper(this);
        Log.e(AppContext.class.getSimpleName(), "onCreate " + 3);
        Analytics.instance.init(this);
        Log.e(AppContext.class.getSimpleName(), "onCreate " + 4);
        // A CacheException from any cache constructor, or from clearing the audio directory, is
        // rethrown as a RuntimeException, which aborts initialize and therefore the constructor.
        try {
            imageCache = new DiskCache(this, "images");
            dataCache = new FileCache(this, "store");
            assetCache = new AssetCache(getAssets());

            // DiskCache.clearDir is called for the audio directory on every initialization, before
            // any audio player exists.
            DiskCache.clearDir(this, "audio");
        } catch (CacheException e) {
            throw new RuntimeException(e);
        }

        Log.e(AppContext.class.getSimpleName(), "onCreate " + 5);
        // This block comes after the caches because RequestHelper receives imageCache, which must
        // already be assigned.
        landRepository = new LandRepository(this);
        requestHelper = new RequestHelper(this, imageCache);
        networkManager = new NetworkManager(this);
        taskRegistry = new TaskRegistry(this);

        pageAudioPlayer = new PageAudioPlayer(this);
        // networkManager is built on the line above because PromoPageManager takes it as a
        // constructor argument.
        promoPageManager = new PromoPageManager(networkManager, this);
        eventTracker = new EventTracker(this);
        storyCache = new StoryCache(this);
        collectionManager = new CollectionManager(this);
        Log.e(AppContext.class.getSimpleName(), "onCreate " + 6);
    }

}
