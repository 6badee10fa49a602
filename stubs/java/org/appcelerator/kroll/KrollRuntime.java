// Stand-in for the Titanium SDK's org.appcelerator.kroll.KrollRuntime: the JavaScript runtime of the
// application. init keeps the runtime the application starts; there is no JavaScript engine here.
package org.appcelerator.kroll;

import android.content.Context;

public abstract class KrollRuntime {
	private static KrollRuntime instance;

	public static void init(Context context, KrollRuntime runtime) {
		instance = runtime;
	}

	public static KrollRuntime getInstance() {
		return instance;
	}
}
