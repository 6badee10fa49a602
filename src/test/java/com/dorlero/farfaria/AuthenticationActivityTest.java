package com.dorlero.farfaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.core.SessionManager;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.requests.BaseRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    private StubServer server;
    private HttpServer failing;

    private static Object savedBaseUri;

    /**
     * Points the app at baseUrl with a fresh AppContext: FarFariaActivity keeps one static context and
     * BaseRequest reads the URL once, so both are reset for each test; restoreBaseUri (for @After) puts
     * the URL back and drops this test's AppContext.
     */
    public static void pointAt(String baseUrl, StubServer server) {
        ApiConfig.BASE_URL = baseUrl;
        ApiConfig.APP_ID = server == null ? "none" : server.appId();
        ApiConfig.APP_SECRET = server == null ? "none" : server.appSecret();
        ApiConfig.ALT_URL = server == null ? baseUrl : server.mediaUrl();
        savedBaseUri = setBaseUri(Uri.parse(baseUrl));
        ReflectionHelpers.setStaticField(FarFariaActivity.class, "appComponent", null);
    }

    public static void restoreBaseUri() {
        setBaseUri(savedBaseUri);
        ReflectionHelpers.setStaticField(FarFariaActivity.class, "appComponent", null);
    }

    /** BaseRequest.BASE_URI is a static final: set through Unsafe once the class has loaded (the get loads it). */
    private static Object setBaseUri(Object uri) {
        try {
            Field field = BaseRequest.class.getDeclaredField("BASE_URI");
            field.setAccessible(true);
            Object previous = field.get(null);
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), uri);
            return previous;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until condition holds, for at most 10 s (Volley answers on its own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The test's own call: signs up an account on the stub server over HTTP (users.json). */
    public static void signUp(StubServer server, String email, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/users.json").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-MYTS-APP-ID", server.appId());
        connection.setRequestProperty("X-MYTS-APP-SECRET", server.appSecret());
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("[user][email]=" + URLEncoder.encode(email, "UTF-8") + "&[user][password]="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, connection.getResponseCode());
    }

    /** The first view of this type under root showing this text, or null. */
    public static <T extends TextView> T find(View root, Class<T> type, CharSequence text) {
        if (type.isInstance(root) && text.toString().contentEquals(((TextView) root).getText())) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View dialogRoot() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        BuildFlags.isFreeTrial = true;
        BuildFlags.noPurchases = false;
        restoreBaseUri();
        if (server != null) server.stop();
        if (failing != null) failing.stop(0);
    }

    private AuthenticationActivity runUntilFinished(ActivityController<AuthenticationActivity> controller) throws Exception {
        AuthenticationActivity activity = controller.start().resume().visible().get();
        waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void refusedStoredCredentialsFallBackToOneDeviceSignUpThatEndsOkAndKeepsTheToken() throws Exception {
        server = new StubServer().start();
        pointAt(server.baseUrl(), server);
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class).create();
        SessionManager.getPreferences(controller.get()).edit().putString("MM", "gone@example.com").putString("rR", "old").commit();
        String deviceId = controller.get().getAppComponent().getApi().getDeviceId();
        // The test's own call: this device's account gets a subscription when it signs up.
        server.setSubscriptionExpiration(deviceId, Instant.now().plus(Duration.ofDays(30)));

        AuthenticationActivity activity = runUntilFinished(controller);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(server.tokenOf(deviceId), activity.getAppComponent().getPrefs().getToken());
        assertTrue(server.requests().get(0).startsWith("POST /api/users/sign_in.json"));
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("POST /api/users.json")).count());
    }

    @Test
    public void noServerFinishesOffline() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + port + "/api", null);

        AuthenticationActivity activity = runUntilFinished(Robolectric.buildActivity(AuthenticationActivity.class).create());

        assertEquals(5599619, shadowOf(activity).getResultCode());
        assertTrue(activity.getAppComponent().getPrefs().isReady());
    }

    @Test
    public void serverErrorWithoutFreeTrialShowsDialogWhoseOfflineModeFinishesOffline() throws Exception {
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        pointAt("http://127.0.0.1:" + failing.getAddress().getPort() + "/api", null);
        BuildFlags.isFreeTrial = false;

        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        View root = dialogRoot();
        assertNotNull(find(root, TextView.class, activity.getString(R.string.authentication_failure_message_server_denied_access)));
        assertNotNull(find(root, Button.class, activity.getString(R.string.button_try_again)));

        find(root, Button.class, activity.getString(R.string.button_offline_mode)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(5599619, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInFormWherePurchasesAreNotAllowed() throws Exception {
        server = new StubServer().start();
        pointAt(server.baseUrl(), server);
        signUp(server, "parent@example.com", "secret");
        server.setSubscriptionExpiration("parent@example.com", Instant.now().plus(Duration.ofDays(30)));
        BuildFlags.noPurchases = true;
        BuildFlags.isFreeTrial = false;

        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        logInOnForm("wrong");
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(dialogRoot(), TextView.class,
                activity.getString(R.string.authentication_failure_message_incorrect_email_or_password)));

        logInOnForm("secret");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("parent@example.com", activity.getAppComponent().getPrefs().loadCredentials().email);
    }

    private static void logInOnForm(String password) {
        View root = dialogRoot();
        find(root, EditText.class, "").setText("parent@example.com");
        find(root, EditText.class, "").setText(password);
        find(root, Button.class, "Log In").performClick();
    }
}
