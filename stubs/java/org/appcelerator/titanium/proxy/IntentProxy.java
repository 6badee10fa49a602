// Stand-in for the Titanium SDK's org.appcelerator.titanium.proxy.IntentProxy: an Android intent as a
// JavaScript object.
package org.appcelerator.titanium.proxy;

import android.content.Intent;

import org.appcelerator.kroll.KrollProxy;

public class IntentProxy extends KrollProxy {
	private final Intent intent;

	public IntentProxy(Intent intent) {
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
