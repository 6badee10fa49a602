/*
 * Starts or restarts a Branch session whenever the bound activity starts or gets a new intent, and
 * passes the referring link's parameters to JavaScript as a "branch_start" event. onStart stores
 * the activity, flags its intent and re-initializes Branch with the intent's data URI. onNewIntent
 * swaps in the new intent and re-initializes the same way, so it relies on onStart having set
 * boundActivity. Both paths share one listener. onDestroy tells Branch again to expect delayed
 * session initialization.
 */
package com.valvara.branchio;

import android.app.Activity;
import android.content.Intent;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.Iterator;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.proxy.IntentProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchProxy extends KrollProxy {
	// Standard Debugging variables
	private static final String LCAT = "BranchProxy";
	private static final boolean DBG = TiConfig.LOGD;
	private Activity boundActivity;

	@Override
	public void handleCreationDict(KrollDict options) {
		super.handleCreationDict(options);
	}

	@Override
	public void onStart(Activity activity) {
		super.onStart(activity);
		boundActivity = activity;

		Log.i(LCAT, "Building Branch.io session");
		Intent launchIntent = activity.getIntent();
		// The extra on the intent asks Branch to open a new session rather than keep the current
		// one.
		launchIntent.putExtra("branch_force_new_session", true);
		// getData() is null when the activity was not opened through a link URI.
		Branch.sessionBuilder(boundActivity)
			.withCallback(branchReferralInitListener)
			.withData(launchIntent.getData())
			.reInit();
		Log.i(LCAT, "Done building Branch.io session");
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		Log.i(LCAT, "BranchProxy: onResume");
	}

	@Override
	public void onDestroy(Activity activity) {
		super.onDestroy(activity);
		Log.i(LCAT, "BranchProxy: onDestroy");
		Branch.expectDelayedSessionInitialization(true);
	}

	// Method handling onNewIntent.
	public void onNewIntent(IntentProxy intentProxy) {
		Log.i(LCAT, "onNewIntent");
		// boundActivity is set only in onStart, so this assumes onStart has already run. The new
		// intent replaces the launch intent, so the session gets the new link's data.
		boundActivity.setIntent(intentProxy.getIntent());
		boundActivity.getIntent().putExtra("branch_force_new_session", true);
		Branch.sessionBuilder(boundActivity)
			.withCallback(branchReferralInitListener)
			.reInit(); 
	}
	
	/**
	 * Shared by both re-initialization paths. On error it only logs and fires no event.
	 */
	private Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
		@Override
		public void onInitFinished(JSONObject referringParams, BranchError error) {
			if (error != null) {
				Log.e(LCAT, "Branch Error: " + error.getMessage());
			} else {
				// Create a map of branch attributes to send back to Titanium Appcelerator
				HashMap<String, Object> branchAttrsMap = new HashMap<String, Object>();
			
				// A JSONException is only logged. The event below still fires with whatever keys
				// were copied before it, possibly none.
				try {
					Log.i(LCAT, "onInitFinished: " + referringParams.toString(2));
	
					Iterator<String> iter = referringParams.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						Object value = referringParams.get(key);
	
						// Values are stored as JSONObject returns them, so nested objects and
						// arrays stay JSON types.
						branchAttrsMap.put(key, value);
					}
				} catch (JSONException e) {
					Log.i(LCAT, "onInitFinished error: " + e.toString());
				}
				
				// Fired with an empty map when referringParams has no keys.
				fireEvent("branch_start", branchAttrsMap);
			}
		}
	};
}
