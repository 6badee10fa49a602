package com.dorlero.farfaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dorlero.farfaria.core.DeviceIdentityManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * What the tests share: the stub server the app is pointed at, the app's shared statics, sign-ups,
 * waiting on the main looper, finding views, and handing activities on as Android does.
 */
public final class TestSupport {
    /** The running stub server. */
    public static StubServer server;
    private static int port;
    private static final Map<Activity, Object[]> launches = new HashMap<>();

    private TestSupport() {
    }

    /**
     * A fresh stub server (the last one stopped; the last of all when the JVM ends) on this class's
     * port: each test class runs in its own JVM and BaseRequest reads the URL once. No shared
     * AppContext or device id: the next activity starts as a new device with its own application.
     */
    public static StubServer newServer() throws IOException {
        if (server == null) Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop()));
        else server.stop();
        server = new StubServer().start(port);
        port = server.port();
        ReflectionHelpers.setStaticField(FarFariaActivity.class, "appComponent", null);
        ReflectionHelpers.setStaticField(DeviceIdentityManager.class, "cachedId", null);
        return server;
    }

    /** newServer, with ApiConfig pointed at it. */
    public static StubServer startServer() throws IOException {
        newServer();
        ApiConfig.BASE_URL = server.baseUrl();
        ApiConfig.ALT_URL = server.mediaUrl();
        ApiConfig.APP_ID = server.appId();
        ApiConfig.APP_SECRET = server.appSecret();
        return server;
    }

    /** Runs the main looper (its clock too) until condition holds, for at most 10 s (Volley answers on its own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Device sign-up through AuthenticationActivity; the test's own call gives the device a subscription. Returns the device id. */
    public static String signUp() throws InterruptedException {
        ActivityController<AuthenticationActivity> auth = Robolectric.buildActivity(AuthenticationActivity.class).create();
        String deviceId = auth.get().getAppComponent().getApi().getDeviceId();
        server.setSubscriptionExpiration(deviceId, Instant.now().plus(Duration.ofDays(30)));
        waitFor(auth.start().resume().get()::isFinishing);
        return deviceId;
    }

    /** AuthenticationActivity started with this intent, once it has finished. */
    public static AuthenticationActivity authenticate(Intent intent) throws InterruptedException {
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        waitFor(auth::isFinishing);
        return auth;
    }

    /** HomeActivity opened with intent (null: a plain launch) by a signed-up device, after its welcome flow. */
    public static ActivityController<HomeActivity> home(Intent intent) throws InterruptedException {
        signUp();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        waitFor(() -> overlay(controller.get()) != null);
        return controller;
    }

    public static Fragment overlay(Activity home) {
        return home.getFragmentManager().findFragmentById(R.id.overlay_container);
    }

    /** The number of books the shelf's grid shows, -1 before it has an adapter. */
    public static int count(Fragment shelf) {
        GridView grid = shelf.getView() == null ? null : shelf.getView().findViewById(R.id.grid);
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }

    /** A request to the stub server's API at path, with the app's headers. */
    public static HttpURLConnection api(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestProperty("X-MYTS-APP-ID", server.appId());
        connection.setRequestProperty("X-MYTS-APP-SECRET", server.appSecret());
        return connection;
    }

    /** The test's own call: signs up an account on the stub server over HTTP (users.json). */
    public static void signUp(String email, String password) throws IOException {
        HttpURLConnection connection = api("/users.json");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("[user][email]=" + URLEncoder.encode(email, "UTF-8") + "&[user][password]="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, connection.getResponseCode());
    }

    /** The views under root, root first, depth first. */
    public static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    /** The first view of this type under root showing this text (null: any), or null. */
    public static <T extends View> T find(View root, Class<T> type, CharSequence text) {
        for (View view : views(root)) {
            if (type.isInstance(view) && (text == null || text.toString().contentEquals(((TextView) view).getText()))) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** Builds the activity the parent started for a result, as Android would. */
    public static Activity next(Activity parent) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull(parent + " started nothing", started);
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started.intent).setup();
        launches.put(controller.get(), new Object[] {controller, started.intent});
        return controller.get();
    }

    /** As Android does once an activity finishes: its result goes to its parent, then it is destroyed. */
    public static void giveResult(Activity child, Activity parent) {
        Object[] launch = launches.get(child);
        shadowOf(parent).receiveResult((Intent) launch[1], shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ((ActivityController<?>) launch[0]).pause().stop().destroy();
    }
}
