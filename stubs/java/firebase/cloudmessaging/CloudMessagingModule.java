// Stand-in for the Titanium module firebase.cloudmessaging's CloudMessagingModule (not part of this
// repository): only its application start-up hook. There is no Firebase here; the hook logs.
package firebase.cloudmessaging;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class CloudMessagingModule extends KrollModule {
	private static final String LCAT = "CloudMessagingModule";

	public static void onAppCreate(TiApplication app) {
		Log.i(LCAT, "onAppCreate");
	}
}
