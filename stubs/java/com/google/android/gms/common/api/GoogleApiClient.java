// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. An auto-managed
// client connects when its activity starts and disconnects when it stops; services are available, so
// a connection never fails.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.common.ConnectionResult;

/**
 * addApi ignores its arguments and the failure listener is never called; without enableAutoManage
 * the client stays unconnected, as there is no connect() like the real class has.
 */
public class GoogleApiClient {
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private boolean connected;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {
		private final Context context;
		private FragmentActivity autoManageActivity;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			autoManageActivity = activity;
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public GoogleApiClient build() {
			final GoogleApiClient client = new GoogleApiClient(context);
			if (autoManageActivity != null) {
				autoManageActivity.getLifecycle().addObserver(new LifecycleEventObserver() {
					@Override
					public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
						if (event == Lifecycle.Event.ON_START) {
							client.connected = true;
						} else if (event == Lifecycle.Event.ON_STOP) {
							client.connected = false;
						}
					}
				});
			}
			return client;
		}
	}
}
