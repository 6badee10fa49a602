// Stand-in for the Titanium SDK's org.appcelerator.titanium.TiRootActivity: the app's launcher
// activity, where the app's JavaScript runs (not part of this repository). As TiActivitySupport it
// starts activities for modules and hands each result to the module's TiActivityResultHandler.
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

public class TiRootActivity extends Activity implements TiActivitySupport {
	private final HashMap<Integer, TiActivityResultHandler> resultHandlers = new HashMap<>();
	private int lastResultCode = 0;

	@Override
	public int getUniqueResultCode() {
		return ++lastResultCode;
	}

	@Override
	public void launchActivityForResult(Intent intent, int code, TiActivityResultHandler resultHandler) {
		resultHandlers.put(code, resultHandler);
		try {
			startActivityForResult(intent, code);
		} catch (RuntimeException e) {
			resultHandlers.remove(code);
			resultHandler.onError(this, code, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TiActivityResultHandler resultHandler = resultHandlers.remove(requestCode);
		if (resultHandler != null) {
			resultHandler.onResult(this, requestCode, resultCode, data);
		}
	}
}
