// Stand-in for the Branch SDK's io.branch.referral.Branch, a link-attribution service. Plain: a
// session's referring parameters are the query parameters of the link the activity was opened
// with (none without a link). The session callback runs later on the main thread, as Branch's does.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
	private static final String TAG = "Branch";
	private static Branch instance;
	private static boolean logging;

	private Branch() {
	}

	public static void enableLogging() {
		logging = true;
	}

	public static Branch getAutoInstance(Context context) {
		if (instance == null) {
			instance = new Branch();
		}
		return instance;
	}

	// This stand-in starts a session only when asked (reInit), so it has no automatic session to delay.
	public static void expectDelayedSessionInitialization(boolean expectDelayedInit) {
	}

	public static InitSessionBuilder sessionBuilder(Activity activity) {
		return new InitSessionBuilder(activity);
	}

	public interface BranchReferralInitListener {
		void onInitFinished(JSONObject referringParams, BranchError error);
	}

	public static class InitSessionBuilder {
		private final Activity activity;
		private BranchReferralInitListener callback;
		private Uri data;

		InitSessionBuilder(Activity activity) {
			this.activity = activity;
		}

		public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
			this.callback = callback;
			return this;
		}

		public InitSessionBuilder withData(Uri data) {
			this.data = data;
			return this;
		}

		public void reInit() {
			final Uri link = data != null ? data : activity.getIntent().getData();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (instance == null) {
						callback.onInitFinished(null, new BranchError("Branch instance is not initialised (getAutoInstance)"));
						return;
					}
					JSONObject params = new JSONObject();
					try {
						if (link != null && link.isHierarchical()) {
							for (String name : link.getQueryParameterNames()) {
								params.put(name, link.getQueryParameter(name));
							}
						}
					} catch (JSONException e) {
						callback.onInitFinished(null, new BranchError(e.toString()));
						return;
					}
					if (logging) {
						Log.i(TAG, "session: " + link + " " + params);
					}
					callback.onInitFinished(params, null);
				}
			});
		}
	}
}
