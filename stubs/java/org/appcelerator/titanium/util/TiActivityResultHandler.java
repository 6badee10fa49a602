// Stand-in for the Titanium SDK's org.appcelerator.titanium.util.TiActivityResultHandler: receives the
// result of an activity started through TiActivitySupport.
package org.appcelerator.titanium.util;

import android.app.Activity;
import android.content.Intent;

public interface TiActivityResultHandler {
	void onResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onError(Activity activity, int requestCode, Exception e);
}
