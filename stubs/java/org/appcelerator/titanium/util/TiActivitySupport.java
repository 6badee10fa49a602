// Stand-in for the Titanium SDK's org.appcelerator.titanium.util.TiActivitySupport: an activity that
// starts activities for a module and hands their results back to it.
package org.appcelerator.titanium.util;

import android.content.Intent;

public interface TiActivitySupport {
	int getUniqueResultCode();

	void launchActivityForResult(Intent intent, int code, TiActivityResultHandler resultHandler);
}
