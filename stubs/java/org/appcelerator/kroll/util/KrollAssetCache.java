// Stand-in for the Titanium SDK's org.appcelerator.kroll.util.KrollAssetCache: sets up asset reading
// for the application (no cache is kept here).
package org.appcelerator.kroll.util;

import android.content.Context;

public class KrollAssetCache {
	public static void init(Context context) {
		KrollAssetHelper.init(context);
	}
}
