/*
 * A console program that runs the nested Run class as a Robolectric JUnit test and exits with 0 on
 * success or 1 on failure. Run boots the application, starts the stub API server and builds the
 * manifest's launcher activity. It then drives FarFariaModule the way the app's JavaScript would,
 * building each activity started for a result with TestSupport.next and handing its result back
 * with giveResult. Each screen's visible text is printed as it is reached, so the run reads as a
 * transcript of the story being opened, paged through and left.
 */
package example;

import static com.dorlero.farfaria.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.TestSupport;
import com.jalnorex.farfaria.FarFariaModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * The start: boots the app under Robolectric (Links2HomeApplication, then the manifest's launcher),
 * starts the stub API server, and does what the app's JavaScript would: listens to the reader
 * module's events, points it at the server, opens the bundled library's story, turns its pages,
 * and leaves. It prints each screen's text and every event the module fires.
 */
public class Start {
    public static void main(String[] args) {
        // With this property set, Robolectric instruments the Android jars itself rather than
        // using its preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        // Only failures are printed, as full stack traces.
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The runner gives the test a Robolectric Android environment, which a plain main method
     * lacks.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName());
            StubServer server = newServer();
            System.out.println("stub API server: " + server.baseUrl() + ", media: " + server.mediaUrl());
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class is found by name from the manifest's launch intent and built with
            // that same intent.
            Activity root = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            show(root);

            // The JavaScript's part: var reader = require('com.jalnorex.farfaria'), then as below.
            FarFariaModule reader = new FarFariaModule();
            for (String name : new String[] {"reader_read_story", "reader_favorite_story", "reader_exit_story"}) {
                reader.addEventListener(name, data -> System.out.println("  event " + name + " " + data));
            }
            reader.setApiURL(server.baseUrl());
            reader.setAppId(server.appId());
            reader.setAppSecret(server.appSecret());
            reader.setMediaURL(server.mediaUrl());
            // Takes the first file in the bundled library's scripts folder, so "fox.json" would
            // give "fox". An empty folder ends the run with an index error.
            String storyId = app.getAssets().list("preload_library/scripts")[0].replace(".json", "");
            System.out.println("openStory(\"" + storyId + "\", false)");
            reader.openStory(storyId, false);

            Activity home = next(root);
            Activity auth = next(home);
            waitFor(auth::isFinishing);
            System.out.println(name(auth) + " finished with result " + shadowOf(auth).getResultCode());
            giveResult(auth, home);

            // The home screen starts the story only after loading, so the run waits for that
            // start.
            waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
            Activity story = next(home);
            // Text is printed only once the loading overlay has gone.
            waitFor(() -> !story.findViewById(R.id.loading_overlay).isShown());
            show(story);
            press(story.findViewById(R.id.button_read_myself));
            // Turns pages with the right arrow key (the one-book flavour's own control) until the
            // screen no longer changes: the end card.
            List<String> before = null;
            // before starts as null, so the first turn always runs. After each turn the screen's
            // texts are compared with the previous ones, and the loop stops once they match or
            // after 20 turns.
            for (int turn = 0; turn < 20 && !texts(story.getWindow().getDecorView()).equals(before); turn++) {
                before = texts(story.getWindow().getDecorView());
                System.out.println("key: right arrow");
                story.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                // Half a second of looper time lets the page change finish before the screen is
                // printed.
                idle(500);
                show(story);
            }
            System.out.println("key: back");
            story.onBackPressed();
            // The story activity's result goes to the home screen, and the home screen's result
            // goes to the root, in that order.
            waitFor(story::isFinishing);
            System.out.println(name(story) + " finished with result " + shadowOf(story).getResultCode());
            giveResult(story, home);
            System.out.println(name(home) + " finished with result " + shadowOf(home).getResultCode());
            giveResult(home, root);
        }

        /** The activity the parent started for a result, built as Android would, and its screen. */
        private static Activity next(Activity parent) throws Exception {
            Activity next = TestSupport.next(parent);
            show(next);
            return next;
        }

        private static void press(View view) {
            // The view must be a TextView (a Button is one), since its text is printed.
            System.out.println("press: " + ((TextView) view).getText());
            view.performClick();
            idle(500);
        }

        private static String name(Activity activity) {
            return activity.getClass().getSimpleName();
        }

        /** What the screen shows: the texts of the TextViews on screen. */
        private static void show(Activity activity) {
            List<String> texts = texts(activity.getWindow().getDecorView());
            // An empty screen prints "(no text)", and otherwise texts are joined with " | ".
            System.out.println("screen " + name(activity) + ": " + (texts.isEmpty() ? "(no text)" : String.join(" | ", texts)));
        }

        private static List<String> texts(View root) {
            List<String> texts = new ArrayList<>();
            for (View view : views(root)) {
                // Stricter than a simple check: the view must also have a visible area on screen
                // and non-empty text. Line breaks become spaces so each screen prints on one line.
                if (view.isShown() && view.getGlobalVisibleRect(new Rect()) && view instanceof TextView && ((TextView) view).length() > 0) {
                    texts.add(((TextView) view).getText().toString().replace('\n', ' '));
                }
            }
            return texts;
        }

        private static void idle(long millis) {
            // Advances the main looper's clock by the given time, running every task that falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }
}
