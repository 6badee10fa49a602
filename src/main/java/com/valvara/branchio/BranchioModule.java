package com.valvara.branchio;

import io.branch.referral.Branch;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;

// A module that configures and instantiates the Branch.io library.
public class BranchioModule extends KrollModule {

	// Standard Debugging variables
	private static final String LCAT = "BranchioModule";
	private static final boolean DBG = TiConfig.LOGD;

	// Initializes Branch.io when the application is created.
	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app) {
		Log.i(LCAT, "Inside onAppCreate");

		Branch.enableLogging();

		// Initialize Branch.io on app creation; failures are logged rather than thrown.
		Log.i(LCAT, "Initializing Branch.io in onAppCreate");
		// Throwable is caught so a Branch failure never stops app creation.
		try {
			Branch.getAutoInstance(app);
		} catch (Throwable th) {
			Log.e(LCAT, "Failed to initialize Branch.io", th);
		}
		// Delays session start until BranchProxy.onStart calls reInit. This still runs if
		// getAutoInstance failed.
		Branch.expectDelayedSessionInitialization(true);
		Log.i(LCAT, "Done initializing Branch.io");
	}
}
