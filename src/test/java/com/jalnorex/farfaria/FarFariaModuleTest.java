/*
 * Tests of FarFariaModule.openStory run from a Titanium root activity through the one-book home
 * screen, authentication and the reader, against the stub server. Robolectric does not run a
 * started activity by itself, so each screen is built with next() and its result is handed back to
 * its parent with giveResult, in launch order. Events the module fires are stored as "name {sorted
 * map}" strings, so the assertions can compare whole lines. BuildFlags.isFreeTrial is static, so
 * its value is saved when the test instance is made and restored after each test.
 */
package com.jalnorex.farfaria;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.TestSupport;
import com.dorlero.farfaria.fragments.PagingFragment;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.onebook.OneBookHomeActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.appcelerator.titanium.TiRootActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** FarFariaModule.openStory as the app's JavaScript calls it, through the reader, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FarFariaModuleTest {
    /**
     * Entries appear in firing order; a TreeMap sorts each event's keys so the printed form is
     * stable.
     */
    private final List<String> events = new ArrayList<>();
    private FarFariaModule module;
    private TiRootActivity root;
    private Activity home;
    /**
     * JUnit makes a new instance per test, so this holds the value from before the test runs.
     */
    private final boolean freeTrial = BuildFlags.isFreeTrial;

    @Before
    public void setUp() throws Exception {
        // The module points the app at the server (newServer leaves ApiConfig alone).
        newServer();
        // Every audio source reports a 1000 ms duration with no preparation delay, so narration
        // can finish within the looper idling the tests do.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        root = Robolectric.buildActivity(TiRootActivity.class).setup().get();
        module = new FarFariaModule();
        // Only these three event names are listened for; other events the module fires are not
        // recorded.
        for (String name : new String[] {"reader_read_story", "reader_favorite_story", "reader_exit_story"}) {
            module.addEventListener(name, data -> events.add(name + " " + new TreeMap<>((Map<?, ?>) data)));
        }
        // The module must be pointed at the stub server before openStory, which reads these
        // settings.
        module.setApiURL(server.baseUrl());
        module.setAppId(server.appId());
        module.setAppSecret(server.appSecret());
        module.setMediaURL(server.mediaUrl());
    }

    @After
    public void tearDown() {
        BuildFlags.isFreeTrial = freeTrial;
    }

    @Test
    public void opensBundledStoryOfflineAndLeavesBack() throws Exception {
        // No subscription is set on the server here, so the sign-up does not return RESULT_OK;
        // 5599619 is the code this flow ends with.
        module.openStory("fox", false);
        home = next(root, OneBookHomeActivity.class);
        Activity auth = next(home, AuthenticationActivity.class);
        waitFor(auth::isFinishing);
        assertEquals(5599619, shadowOf(auth).getResultCode());
        giveResult(auth, home);

        ReaderActivity reader = (ReaderActivity) next(home, ReaderActivity.class);
        waitFor(() -> !events.isEmpty());
        // Opening reports percent 0 and read_type 0.
        assertEquals("[reader_read_story {percent=0, read_type=0, story_id=fox}]", events.toString());
        assertTrue(texts(reader).contains("Written by Ann Reed\nIllustrated by Ema Lind"));
        turnPage(reader);
        assertTrue(texts(reader).contains("The little red fox woke up early."));
        turnPage(reader);
        // Two turns later the module reports percent 67 with read_type 1.
        assertEquals("reader_read_story {percent=67, read_type=1, story_id=fox}", events.get(1));

        reader.onBackPressed();
        leave(reader);
        // Back reports the same percent with read_type 2, then exits with destination "back".
        // subList(2, ...) skips the two events already checked.
        assertEquals("[reader_read_story {percent=67, read_type=2, story_id=fox}, reader_exit_story {destination=back}]",
                events.subList(2, events.size()).toString());
        // The bundled story is read from the app's own files, with no request to the server for
        // it.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("/stories/fox")));
    }

    @Test
    public void opensServerStoryWithSubscriptionAndLeavesToLibrary() throws Exception {
        BuildFlags.isFreeTrial = false; // the flavour whose end card has the library button
        openSubscribed("moonbear");
        // The reader only starts after the story has been fetched from the server, so the test
        // waits for the start request.
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ReaderActivity reader = (ReaderActivity) next(home, ReaderActivity.class);
        waitFor(() -> !events.isEmpty());
        assertEquals("reader_read_story {percent=0, read_type=0, story_id=moonbear}", events.get(0));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/stories/moonbear.json")));
        reader.findViewById(R.id.toolbar).findViewById(R.id.button_favorite).performClick();
        assertEquals("reader_favorite_story {story_id=moonbear}", events.get(1));
        turnPage(reader);
        assertTrue(texts(reader).contains("Moon Bear looks up at the moon."));

        // Three more turns reach the end card, where the library button is shown on this flavour.
        for (int i = 0; i < 3; i++) turnPage(reader);
        View library = reader.findViewById(R.id.button_library);
        assertTrue(library.isShown());
        library.performClick();
        leave(reader);
        assertEquals("reader_exit_story {destination=library}", events.get(events.size() - 1));
    }

    @Test
    public void unknownStoryShowsErrorAndRetryAsksAgain() throws Exception {
        openSubscribed("nosuchstory");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.error_loading_story_message), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry counts only once a second GET has been made and a new dialog has replaced the
        // first.
        waitFor(() -> storyRequests("nosuchstory") == 2 && ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals(2, storyRequests("nosuchstory"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** openStory for a user the stub server gives a subscription: the sign-up succeeds. */
    private void openSubscribed(String storyId) throws Exception {
        module.openStory(storyId, false);
        home = next(root, OneBookHomeActivity.class);
        // The expiration is set after the home screen exists, which is what supplies the device
        // id, and before the authentication screen is built, so the sign-up sees the subscription.
        server.setSubscriptionExpiration(deviceId(home), Instant.now().plus(Duration.ofDays(30)));
        Activity auth = next(home, AuthenticationActivity.class);
        waitFor(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        giveResult(auth, home);
    }

    /** The reader finishes with 13107; the one-book screen hands it on as RESULT_OK to the module's launcher. */
    private void leave(Activity reader) throws Exception {
        // The reader's own result code is 13107. The home screen must then finish with RESULT_OK,
        // and that result goes to the root.
        waitFor(reader::isFinishing);
        assertEquals(13107, shadowOf(reader).getResultCode());
        giveResult(reader, home);
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        giveResult(home, root);
    }

    private static String deviceId(Activity activity) {
        return ((FarFariaActivity) activity).getAppComponent().getApi().getDeviceId();
    }

    private long storyRequests(String id) {
        // A prefix match counts every GET for that story's JSON, whatever query string follows.
        return server.requests().stream().filter(r -> r.startsWith("GET /api/stories/" + id + ".json")).count();
    }

    /** The activity the parent started for a result, built as Android would. */
    private static Activity next(Activity parent, Class<? extends Activity> expected) throws Exception {
        // Fails the test if the parent started an activity of another class.
        Activity next = TestSupport.next(parent);
        assertEquals(expected, next.getClass());
        return next;
    }

    private void turnPage(ReaderActivity reader) throws Exception {
        ((PagingFragment) reader.getFragmentManager().findFragmentById(R.id.paging_container)).onPlayNext();
        // Half a second of looper time lets the page change and its posted work finish before
        // texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Keeps line breaks and includes empty texts, so assertions can match multi-line credits such
     * as "Written by ...\nIllustrated by ...".
     */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view.isShown() && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }
}
