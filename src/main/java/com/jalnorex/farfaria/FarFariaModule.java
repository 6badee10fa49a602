/*
 * Exposes a JavaScript-callable module that opens a story-reading activity and relays what happens
 * there back to JavaScript as module events. Four static settings, set as JavaScript properties,
 * are copied into the launch intent by openStory, so they should be set before a story is opened.
 * openStory installs a listener on the reader activity that turns read and favorite callbacks into
 * events. It then launches the reader for a result, which onResult turns into an exit event.
 */
package com.jalnorex.farfaria;

import android.app.Activity;
import android.content.Intent;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.helpers.FarFariaEventListener;
import com.dorlero.farfaria.onebook.OneBookHomeActivity;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

@Kroll.module public class FarFariaModule extends KrollModule implements TiActivityResultHandler {

    private static final String LCAT = "FarFariaModule";
    private static final boolean DBG = TiConfig.LOGD;

    /**
     * Static, so these values are shared by every module instance and kept between openStory
     * calls; each stays null until its setter runs.
     */
    private static String apiURL;
    private static String appSecret;
    private static String appId;
    private static String mediaURL;

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app) {
      Log.e(LCAT,"inside onAppCreate");
    }

    @Kroll.method
    public void openStory(String story_id, Boolean favorite) {
      Log.e(LCAT, "openStory("+story_id+", "+ favorite + "): "+ apiURL +"," + (appSecret != null ? "***" : "null") + "," + appId + "," + mediaURL);
      Activity activity = TiApplication.getAppCurrentActivity();
      Intent intent = new Intent(activity, OneBookHomeActivity.class);
      intent.putExtra("story_id", story_id);
      intent.putExtra("favorite", favorite);
      intent.putExtra("hostname", apiURL);
      intent.putExtra("appSecret", appSecret);
      intent.putExtra("appId", appId);
      intent.putExtra("cdn", mediaURL);

      // The current activity supplies a unique request code that ties this launch to this module's
      // onResult; the cast requires the current activity to support activity results.
      int requestCode = ((TiActivitySupport)activity).getUniqueResultCode();
      Log.e(LCAT, "open story:" + requestCode);

      FarFariaEventListener listener = new FarFariaEventListener() {
        @Override
        public void onRead(String story_id, String percent, String read_type) {
          Log.e(LCAT, "handle read event: " + story_id + ", "+ percent + ", " + read_type);
          Map data = new HashMap();
          data.put("story_id", story_id);
          data.put("percent", percent);
          data.put("read_type", read_type);
          FarFariaModule.this.fireEvent("reader_read_story", data);
        }
        @Override
        public void onFavorite(String story_id) {
          Log.e(LCAT, "handle favorite event 1: " + story_id);

          // Favorite events are built only when a JavaScript listener is registered, while read
          // events are fired regardless.
          if (FarFariaModule.this.hasListeners("reader_favorite_story")) {
            Log.e(LCAT, "handle favorite event 2");
            Map data = new HashMap();
            data.put("story_id", story_id);
            FarFariaModule.this.fireEvent("reader_favorite_story", data);
          }
        }
      };

      // The listener is set before the launch so it is in place when the reader starts.
      FarFariaActivity.setFarFariaEventListener(listener);

      ((TiActivitySupport) activity).launchActivityForResult(intent, requestCode, this);
    }

    @Override
    public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
      Log.e(LCAT, "--onResult--: " + resultCode);
      // Only a successful result fires an event, and other result codes are ignored. For example,
      // a toLibrary extra of true gives destination "library", and a missing or false extra gives
      // "back".
      if(resultCode == Activity.RESULT_OK) {
        Boolean toLibrary = data.getBooleanExtra("toLibrary", false);
        String destination;
        if (toLibrary) {
          destination = "library";
        } else {
          destination = "back";
        }
        Map event = new HashMap();
        event.put("destination", destination);
        Log.e(LCAT, "handle library navigation event");
        fireEvent("reader_exit_story", event);
      }
    }

    /**
     * Launch errors are only logged, and no event reaches JavaScript.
     */
    @Override
    public void onError(Activity activity, int requestCode, Exception e) {
      Log.e(LCAT, "--onError--");
    }

    @Kroll.setProperty
    public void setApiURL(String apiURL) {
      Log.e(LCAT, "setHostName: " + apiURL);
      FarFariaModule.apiURL = apiURL;
    }

    @Kroll.setProperty
    public void setAppSecret(String appSecret) {
      // The value is stored without being logged, matching the masking in openStory's log line.
      FarFariaModule.appSecret = appSecret;
    }

    @Kroll.setProperty
    public void setAppId(String appId) {
      Log.e(LCAT, "setAppId: " + appId);
      FarFariaModule.appId = appId;
    }

    @Kroll.setProperty
    public void setMediaURL(String mediaURL) {
      FarFariaModule.mediaURL = mediaURL;
    }
}
