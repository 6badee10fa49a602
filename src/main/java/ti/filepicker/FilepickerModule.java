/*
 * Declares a Kroll module whose only behaviour is an app-creation hook that writes one error-level
 * log line under the FilepickerModule tag.
 */
package ti.filepicker;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module public class FilepickerModule extends KrollModule {

    private static final String LCAT = "FilepickerModule";

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app) {
      Log.e(LCAT,"inside onAppCreate");
    }
}
