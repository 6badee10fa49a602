// Stand-in for the Titanium SDK's org.appcelerator.titanium.TiApplication: the host application. It
// keeps the one instance and tracks the current (last created or resumed) activity.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import org.appcelerator.kroll.KrollRuntime;

public abstract class TiApplication extends Application {
	private static final String TAG = "TiApplication";
	private static TiApplication instance;

	protected ITiAppInfo appInfo;
	private Activity currentActivity;

	public static TiApplication getInstance() {
		return instance;
	}

	public static Activity getAppCurrentActivity() {
		return instance != null ? instance.getCurrentActivity() : null;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				currentActivity = activity;
			}

			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}

			public void onActivityDestroyed(Activity activity) {
				if (currentActivity == activity) {
					currentActivity = null;
				}
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
		});
	}

	// Takes up the app info the subclass set before super.onCreate().
	public void postAppInfo() {
		Log.i(TAG, "App: " + appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getId() + ")");
	}

	// Runs once the runtime exists.
	public void postOnCreate() {
		Log.i(TAG, "Runtime started: " + KrollRuntime.getInstance().getClass().getSimpleName());
	}

	public abstract void verifyCustomModules(TiRootActivity rootActivity);
}
