/*
 * Exposes Google sign-in, a few stored-value helpers and gzip/Base64 string compression to
 * Titanium JavaScript as a Kroll module. The sign-in methods first check Google Play services,
 * then launch the nested ProxyActivity for a result. That activity builds a GoogleApiClient, tries
 * a silent sign-in, falls back to the Google account chooser when allowed, and reports the outcome
 * as googleAuthComplete or googleAuthError events through the static self reference. The static
 * intentInProgress flag is set before each launch and cleared by ProxyActivity's completion paths,
 * so further requests are dropped while one is running. Two resume activities forward an incoming
 * URI to a fixed launcher component and fire androidBrowseTo.
 */
package com.valvara.oauth2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kroll registers this class as the JavaScript module with this id. It also acts as the
 * connection-failure listener and the activity-result handler for the sign-in activity it
 * launches.
 */
@Kroll.module(name="Oauth2", id="com.valvara.oauth2")
public class Oauth2Module extends KrollModule implements GoogleApiClient.OnConnectionFailedListener, TiActivityResultHandler {
    // Standard Debugging variables
    public static final String LCAT_TI_ANDROID = "TiAndroidNative";
    /**
     * Static handle to the live module instance. The constructor and every lifecycle callback set
     * it, and onDestroy clears it. The nested activities are separate Android objects, so they can
     * reach the module's events only through this field, and each use checks it for null first.
     */
    private static Oauth2Module self = null;

    //NOTE: All client IDs must match the package, version, and SHA1 fingerprint of a registered Android OAuth 2.0 client ID
    private static String clientID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Built once when the class loads, so it holds whatever clientID contained at that moment.
     */
    private static String scope = "audience:server:client_id:" + clientID;

    //custom error codes for our interface
    private static int NO_PLAY_STORE_ERROR = -1;
    /**
     * Reported for three cases: a chooser cancel, an unsuccessful sign-in result returned from the
     * chooser, and a silent connect that finds no cached account.
     */
    private static int ACCOUNT_SELECTION_CANCELLED = 13;
    /**
     * Reported by finishGoogleAuth when reading the account's ID token throws.
     */
    private static int TOKEN_REQUEST_FAILED = -3;

    private static Intent googleSignInCompleteIntent = null;
    /**
     * Written by the screen receiver's onReceive and read by appIsForeground; volatile makes each
     * write visible to whichever thread makes that call. It starts true because no broadcast
     * arrives until the screen actually changes state.
     */
    private volatile static boolean screenOn = true;
    /**
     * Gates both log overloads. Every message goes out at error level under LCAT_TI_ANDROID.
     */
    private static boolean showLogs = true;

    /**
     * Set by connect and disconnect just before they launch ProxyActivity, and cleared by
     * ProxyActivity when it finishes a request. While it is true, further connect or disconnect
     * calls are ignored, and no event is fired for them.
     */
    private static boolean intentInProgress = false;

    private BroadcastReceiver onOffReceiver;

    /**
     * Set by silentAuthenticateGoogle or authenticateGoogle immediately before connect, and copied
     * into the ProxyActivity intent. disconnect does not read it and always sends true.
     */
    private volatile boolean isSilent = false;

    public Oauth2Module()
    {
        super();
        // Publishes the instance Kroll creates, so that ProxyActivity and the resume activities
        // can fire events on it.
        self = this;
    }

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app)
    {
        // Static hook that Kroll calls when the application is created. It only logs.
        log("--onAppCreate--");
    }

    public void onStart(Activity activity)
    {
        log("--onStart--");
        // Each lifecycle callback points self back at this instance, restoring it if onDestroy or
        // another instance changed it.
        self = this;
        super.onStart(activity);
    }

    public void onStop(Activity activity)
    {
        log("--onStop--");
        self = this;
        super.onStop(activity);
    }

    @Override
    public void onPause(Activity activity) {
        log("--onPause--");
        self = this;
        // The receiver keeps screenOn current. appIsForeground reports false while the screen is
        // off, even if the process has foreground importance. It is registered once, until onDestroy.
        if (onOffReceiver == null) registerScreenOnOffBroadcastReceiver();
        super.onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        log("--onResume--");
        self = this;
        super.onResume(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        try {
            log("--onDestroy clearing module state--");
            // self is cleared before unregistering. A ProxyActivity that finishes later then skips
            // its event instead of firing it on a destroyed module.
            self = null;
            // unregisterReceiver throws if the receiver was never registered, for example when
            // onPause never ran and onOffReceiver is still null. The catch absorbs that, so
            // super.onDestroy still runs.
            TiApplication.getInstance().unregisterReceiver(onOffReceiver);
            onOffReceiver = null;
        } catch (Throwable e) {
            log("an error occured un registering onOffReceiver", e);
        }
        super.onDestroy(activity);
    }

    @Kroll.method
    public String deviceName() {
        log("deviceName");
        return "android";
    }

    /**
     * Returns true only when screenOn is true and the running-process list contains a process
     * named exactly as the package at IMPORTANCE_FOREGROUND. A null list, any other importance, or
     * a screen-off state each give false. Only a process whose name equals the package name can
     * match.
     */
    @Kroll.method
    public boolean appIsForeground() {
        if(screenOn) {
            Context context = TiApplication.getInstance().getApplicationContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null)
            {
                final String myProcess = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                            processInfo.processName.equals(myProcess))
                    {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Kroll.method
    public void setCredentials(String user, String password) {
        // The password is stored under the key "password", and getCredentials returns it
        // under that same key.
        storeKeyValues("username", user, "password", password);
    }

    /**
     * The returned map always holds both keys. A key that was never stored, or was removed by a
     * later storeKeyValues call, maps to null.
     */
    @Kroll.method
    public HashMap getCredentials() {
        return getKeyValues("username", "password");
    }

    /**
     * Bytes flow from gzip into Base64 and then into the in-memory buffer. gzip.close writes the
     * gzip trailer and closes b64os, which emits the final Base64 block. out is read only after
     * that, so the result is complete Base64 text, wrapped with line breaks because Base64.DEFAULT
     * is used.
     */
    @Kroll.method
    public String compress(String value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());

        Base64OutputStream b64os = new Base64OutputStream(out, Base64.DEFAULT);
        GZIPOutputStream gzip = new GZIPOutputStream(b64os);
        try {
            // getBytes uses the platform default charset, and decompress rebuilds the text with
            // the same default. A round trip therefore restores the input when both calls run
            // under the same default.
            gzip.write(value.getBytes()); // Compressed
            gzip.close();
            b64os.flush();
            return out.toString();
        } finally {
            try {
                b64os.close();
            } catch (Exception ignore) {}
            try {
                out.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Reverses compress. The input is Base64-decoded, then gunzipped, and copied 32 bytes at a
     * time into res. Text that does not decode to gzip data throws an IOException, either from the
     * constructor or from read.
     */
    @Kroll.method
    public String decompress(String compressed) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(compressed.getBytes());

        Base64InputStream b64is = new Base64InputStream(in, Base64.DEFAULT);
        // The GZIPInputStream constructor reads the gzip header immediately, so a bad header fails
        // here, before the try block starts. The 32 is the size of its internal input buffer.
        GZIPInputStream gzip = new GZIPInputStream(b64is, 32);
        try {
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[32];
            int rlen;
            while ((rlen = gzip.read(buf)) != -1) {
                res.write(buf, 0, rlen);
            }
            return res.toString();
        } finally {
            try {
                gzip.close();
            } catch (Exception ignore) {}
            try {
                b64is.close();
            } catch (Exception ignore) {}
            try {
                in.close();
            } catch (Exception ignore) {}
        }
    }

    @Kroll.method
    public void moveMedaFileToDocuments(String filename) {
    }

    @Kroll.method
    public void removeMediaFile(String filename) {
    }

    private void handleGoogleAuthComplete(String idToken) {
        // The ID token requested through requestIdToken(clientID) goes out under "code". When no
        // listener is registered, the token is dropped rather than queued.
        if(hasListeners("googleAuthComplete")) {
            HashMap eventData = new HashMap();
            eventData.put("code", idToken);

            log("handleGoogleAuthComplete Sending googleAuthComplete event with new token");
            fireEvent("googleAuthComplete", eventData);
        }
    }

    private void handleGoogleAuthError(int errorCode) {
        // Same shape as the complete event. Here "code" carries one of the error constants above,
        // for example -1 when Play services are unavailable.
        if(hasListeners("googleAuthError")) {
            HashMap eventData = new HashMap();
            eventData.put("code", errorCode);

            log("handleGoogleAuthError Sending googleAuthError event");
            fireEvent("googleAuthError", eventData);
        }
    }

    private void connect()
    {
        // Launches ProxyActivity with type "connect" through Titanium's activity-result support.
        // getUniqueResultCode supplies a request code that routes the result back to this module.
        // A null current activity, or one that is not a TiActivitySupport, throws before the flag
        // is set; the catch only logs it, so JavaScript receives no event.
        try {
            log("connect(): intentInProgress=" + intentInProgress);
            if (!intentInProgress) {
                Activity currentActivity = TiApplication.getInstance().getCurrentActivity();
                TiActivitySupport activitySupport = (TiActivitySupport)currentActivity;
                final int requestCode = activitySupport.getUniqueResultCode();
                intentInProgress = true;
                log("connect() creating and lauching event");
                final Intent intent = new Intent(currentActivity, ProxyActivity.class);
                intent.putExtra("type", "connect");
                intent.putExtra("isSilent", isSilent);
                // Passing this as the handler sends the result to onResult and onError below,
                // which only log. Sign-in outcomes reach JavaScript solely through events that
                // ProxyActivity fires via self.
                activitySupport.launchActivityForResult(intent, requestCode, this);
            }
        } catch (Throwable t) {
            log("connect error", t);
        }
    }

    private void disconnect(DisconnectType disconnectType) {
        // Same launch sequence as connect, with three differences: the type is "disconnect", the
        // request is always silent, and the DisconnectType travels as a Serializable extra that
        // ProxyActivity reads back.
        try {
            log("disconnect(): intentInProgress=" + intentInProgress);
            if (!intentInProgress) {
                Activity currentActivity = TiApplication.getInstance().getCurrentActivity();
                TiActivitySupport activitySupport = (TiActivitySupport)currentActivity;
                final int requestCode = activitySupport.getUniqueResultCode();
                intentInProgress = true;
                log("disconnect() creating and lauching event");
                final Intent intent = new Intent(currentActivity, ProxyActivity.class);
                intent.putExtra("type", "disconnect");
                intent.putExtra("isSilent", true);
                intent.putExtra("disconnectType", disconnectType);
                activitySupport.launchActivityForResult(intent, requestCode, this);
            }
        } catch (Throwable t) {
            log("disconnect error", t);
        }
    }

    /*
     * Starts a Google sign-in without forcing the account prompt,
     * or reports an error if Google Play services are unavailable.
     */
    @Kroll.method
    public void silentAuthenticateGoogle() {
        log("--silentAuthenticateGoogle--");

        // When the check fails, it may also show the Play services dialog. The -1 error is fired
        // at once in either case, so JavaScript learns of it even while the dialog is open.
        if(checkGooglePlayServicesAvailable() == true) {
            isSilent = true;

            connect();

        } else {
            handleGoogleAuthError(NO_PLAY_STORE_ERROR);
        }
    }

    @Kroll.method
    public void authenticateGoogle() {
        log("--authenticateGoogle--");

        // isSilent is false, so when no cached account exists, ProxyActivity opens the account
        // chooser instead of failing.
        if(checkGooglePlayServicesAvailable() == true) {
            isSilent = false;

            connect();

        } else {
            handleGoogleAuthError(NO_PLAY_STORE_ERROR);
        }
    }

    @Kroll.method
    public void disconnectGoogle() {
        log("--disconnectGoogle--");
        // RevokeAccount makes ProxyActivity sign out and then also revoke the app's access.
        disconnect(DisconnectType.RevokeAccount);
    }

    @Kroll.method
    public void logoutGoogle() {
        log("--logoutGoogle--");
        // ClearAccount makes ProxyActivity sign out only, leaving the app's access granted.
        disconnect(DisconnectType.ClearAccount);
    }

    //GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        // Registered through enableAutoManage in ProxyActivity. It only logs, so a client that
        // cannot connect produces no JavaScript event here.
        log("onConnectionFailed: " + result);
    }

    // TiActivityResultHandler implementation
    public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Receives the code ProxyActivity passes to setResult, but only logs. Outcomes are
        // delivered through events instead.
        log("--onResult--");
    }

    public void onError(Activity activity, int requestCode, Exception e) {
        log("--onError--", e);
    }

    //helper function to get the app version code
    private static int getAppVersion(Context context) {
        // Looks up this app's own package, which is not expected to be missing, so the checked
        // exception is rethrown as a RuntimeException.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static void log(String message) {
        if(showLogs) {
            Log.e(LCAT_TI_ANDROID, message);
        }
    }

    private static void log(String message, Throwable e) {
        if(showLogs) {
            Log.e(LCAT_TI_ANDROID, message, e);
        }
    }

    /**
     * Takes alternating key and value arguments: ("username", u, "password", p) stores two
     * entries. editor.clear runs first, so each call replaces every value in "userdetails". With
     * an odd count, say three arguments, the loop reads args[3] and throws before commit, leaving
     * the stored values unchanged.
     */
    private void storeKeyValues(String... args) {
        SharedPreferences prefs = TiApplication.getInstance().getApplicationContext().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        for(int x = 0; x < args.length; x+=2) {
            editor.putString(args[x], args[x+1]);
        }
        editor.commit();
    }

    /**
     * Returns null when the key has never been stored.
     */
    private String getKeyValue(String key) {
        HashMap keyValues = getKeyValues(key);
        return (String)keyValues.get(key);
    }

    /**
     * Parses the stored text, for example "12" gives 12. Text that is absent (null) or not a
     * number, such as "abc", makes parseInt throw, and defaultValue is returned instead.
     */
    private int getKeyValueAsInt(String key, int defaultValue) {
        HashMap keyValues = getKeyValues(key);
        String value = (String)keyValues.get(key);
        try {
            return Integer.parseInt(value);
        } catch (Exception e){
            return defaultValue;
        }
    }

    /**
     * Builds one map entry per requested key, with null for keys that are absent. A key requested
     * twice simply overwrites the same entry.
     */
    private HashMap getKeyValues(String... args) {
        HashMap table = new HashMap();
        SharedPreferences prefs = TiApplication.getInstance().getApplicationContext().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        for(int x = 0; x < args.length; x++) {
            table.put(args[x], prefs.getString(args[x], null));
        }
        return table;
    }

    /**
     * Returns true only for SUCCESS. For an error the user can resolve, it also shows the Play
     * services dialog on the current activity with request code 1. That dialog's result is not
     * handled here, and cancelling it only logs.
     */
    private boolean checkGooglePlayServicesAvailable() {
        Context context = TiApplication.getInstance().getApplicationContext();
        int availableResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if(availableResult != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(availableResult)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                        availableResult,
                        TiApplication.getInstance().getCurrentActivity(),
                        1,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                log("dismissed with cancel");
                            }
                        }
                );

                log("checkGooglePlayServicesAvailable showing error dialog");
                errorDialog.show();
            }

            log("checkGooglePlayServicesAvailable returning false");
            return false;
        }

        log("checkGooglePlayServicesAvailable returning true");
        return true;
    }

    /**
     * SCREEN_ON and SCREEN_OFF are delivered only to receivers registered at runtime, so this
     * registers in code. Registering on the application rather than the activity keeps the
     * receiver alive across a paused activity until onDestroy removes it.
     */
    private void registerScreenOnOffBroadcastReceiver() {
        onOffReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if(action.equals("android.intent.action.SCREEN_ON")) {
                    screenOn = true;
                }
                else if(action.equals("android.intent.action.SCREEN_OFF")) {
                    screenOn = false;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");

        log("--registering screen on/off receiver");
        TiApplication.getInstance().registerReceiver(onOffReceiver, filter);
    }

    /**
     * Sent to ProxyActivity as an intent extra. Enum constants are Serializable, so
     * getSerializable returns the same constant.
     */
    private static enum DisconnectType {
        ClearAccount,
        RevokeAccount
    }

    /**
     * Short-lived activity that handles one request per launch. onCreate reads the extras and
     * builds the client, and onStart tries a silent sign-in. From there it either finishes at once
     * or opens the Google sign-in screen and finishes in onActivityResult. Like any activity, it
     * must be declared in the app manifest to be launched.
     */
    public static class ProxyActivity extends FragmentActivity {
        /**
         * Local request codes that distinguish a chooser opened for a connect from one opened
         * before a sign-out.
         */
        private final static int RC_GET_TOKEN = 9002;
        private final static int RC_DISCONNECT = 9003;

        private String requestType = null;
        private GoogleApiClient googleApiClient;
        private boolean isSilent = false;
        private DisconnectType disconnectType = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            log("--ProxyActivity: onCreate");
            // connect and disconnect always add extras, so getExtras is non-null for their
            // launches. type is either "connect" or "disconnect".
            requestType = getIntent().getExtras().getString("type");
            if (getIntent().hasExtra("isSilent")) {
                isSilent = getIntent().getExtras().getBoolean("isSilent");
            }
            if (getIntent().hasExtra("disconnectType")) {
                // Only disconnect launches carry this extra, so for a connect it stays null.
                disconnectType = (DisconnectType) getIntent().getExtras().getSerializable("disconnectType");
            }

            // A failure while building the client is only logged, and onStart still runs
            // afterwards.
            try {
                createGoogleApiClient();
            } catch (Throwable t) {
                log("OnCreate error", t);
            }
        }

        @Override
        public void onStart()
        {
            super.onStart();

            // Check for existing Google Sign In account, if the user is already signed in,
            // the GoogleSignInAccount will be non-null
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
            if (opr.isDone()) {
                // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                // and the GoogleSignInResult will be available instantly.
                log("Got cached sign-in");
                handleSilentSignInResult(opr.get());
            } else {
                // Otherwise the silent sign-in completes asynchronously.
                log("No cached sign-in, setting callback");

                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        handleSilentSignInResult(googleSignInResult);
                    }
                });
            }
        }

        /**
         * Chooses among three outcomes. Success on a connect fires the token and finishes. Success
         * on a disconnect opens the chooser under RC_DISCONNECT. Failure either finishes quietly
         * (silent) or opens the chooser under RC_GET_TOKEN (interactive). Disconnect launches are
         * always silent, so with no cached account they finish without signing anything out.
         */
        private void handleSilentSignInResult(GoogleSignInResult result) {
            if (result.isSuccess()) {
                log("silent signin result success");

                if (requestType.equalsIgnoreCase("connect")) {
                    finishGoogleAuth(result);
                    // The flag is cleared before finish, because this path never reaches
                    // onActivityResult.
                    intentInProgress = false;
                    finish();
                } else {
                    // Disconnect request: prompt for the account before signing out.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    startActivityForResult(signInIntent, RC_DISCONNECT);
                }
            } else if (isSilent) {
                // A silent request never prompts: with no cached account a connect reports it as
                // an unsuccessful sign-in, and a disconnect has nothing to sign out.
                log("silent signin result fail, not prompting");
                // Only a connect reports the failure, as 13. A silent disconnect with no cached
                // account finishes with no event.
                if (requestType.equalsIgnoreCase("connect") && self != null) {
                    self.handleGoogleAuthError(ACCOUNT_SELECTION_CANCELLED);
                }
                intentInProgress = false;
                finish();
            } else {
                log("silent signin result fail, prompt");
                // With no cached account, an interactive connect falls back to the chooser under
                // RC_GET_TOKEN.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_GET_TOKEN);
            }
        }

        /**
         * Both request codes end the same way: the flag is cleared, resultCode is passed on
         * through setResult, and finish runs even when the handling throws. For RC_GET_TOKEN, a
         * result code other than OK or CANCELED fires no event.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            log("onActivityResult called on ProxyActivity "+ resultCode);

            super.onActivityResult(requestCode, resultCode, data);

            try {
                // This is the result code returned from Google Auth window
                if (requestCode == RC_GET_TOKEN) {
                    if (resultCode == RESULT_OK) {
                        log("onActivityResult RESULT_OK getting token");
                        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                        if (result.isSuccess()) {
                            finishGoogleAuth(result);
                        } else {
                            log("onActivityResult result unsuccessful, cancelling");
                            if (self != null) {
                                self.handleGoogleAuthError(ACCOUNT_SELECTION_CANCELLED);
                            }
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        log("onActivityResult RESULT_CANCELED, cancelling");
                        if (self != null) {
                            self.handleGoogleAuthError(ACCOUNT_SELECTION_CANCELLED);
                        }
                    }
                } else if (requestCode == RC_DISCONNECT) {
                    // The sign-out happens only when the user picks an account in the chooser. A
                    // cancel here signs nothing out and fires no event.
                    if (resultCode == RESULT_OK) {
                        log("onActivityResult RESULT_OK disconnecting");

                        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                        if (result.isSuccess()) {
                            // This calls ProxyActivity's own disconnect, not the module's. It acts
                            // only while enableAutoManage holds the client connected, which it
                            // does while this activity is started.
                            disconnect();
                        }
                    }
                }

                intentInProgress = false;

                log("onActivityResult setting result and finishing ProxyActivity");

                setResult(resultCode);
            } catch(Throwable t){
                log("onActivityResult error", t);
            }

            finish();
        }

        /**
         * Requests an ID token with clientID as its audience, plus the account email.
         * enableAutoManage ties the client's connection to this activity's lifecycle, and sends
         * unresolved connection failures to the module's onConnectionFailed through self.
         */
        private void createGoogleApiClient() {
            // Throws instead of building a client with no application context. onCreate catches
            // and logs it.
            if(TiApplication.getInstance() == null) {
                throw new IllegalStateException("Module is not initialized application context is not set");
            }

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientID)
                    .requestEmail()
                    .build();

            // Build a new googleApiClient with the Google sign-in options.
            googleApiClient = new GoogleApiClient.Builder(TiApplication.getInstance().getApplicationContext())
                    .enableAutoManage(this, self)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            log("getGoogleApiClient Google Client API initialized");
        }

        /**
         * Reads the ID token and fires googleAuthComplete; a null token is passed on as is. If
         * reading the account throws, it signs out and fires -3. For a connect, disconnectType is
         * null because connect adds no such extra, so only the sign-out step runs and no revoke
         * happens.
         */
        private void finishGoogleAuth(GoogleSignInResult result) {
            try {
                GoogleSignInAccount acct = result.getSignInAccount();
                String idToken = acct.getIdToken();

                log("ID Token received");

                if(self != null) {
                    self.handleGoogleAuthComplete(idToken);
                }

                log("api client connected: " + googleApiClient + (googleApiClient != null ? "," + googleApiClient.isConnected() : ""));
            } catch (Exception e) {
                //signout if there is an error getting the token
                log("onConnected an error occurred getting token", e);

                disconnect();

                //disconnect caused by other than user action
                if(self != null) {
                    try {
                        // Errors raised while firing the event are swallowed, so they cannot
                        // escape the error path.
                        self.handleGoogleAuthError(TOKEN_REQUEST_FAILED);
                    } catch (Exception e2) {
                        // Don't crash due to another exception
                    }
                }
            }
        }

        /**
         * Acts only on a connected client. signOut always runs, and revokeAccess runs as well for
         * RevokeAccount. Both return pending results whose callbacks only log, and nothing waits
         * for them before the caller finishes.
         */
        private void disconnect() {
            log("disconnect: type=" + disconnectType + ", connected: " + googleApiClient + (googleApiClient != null ? "," + googleApiClient.isConnected() : "N/A"));

            if(googleApiClient != null) {
                if(googleApiClient.isConnected()) {
                    log("disconnect signing out account");
                    // Sign out the user to clear the account association for this app
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                            new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    log("disconnect signout complete");
                                }
                            }
                    );

                    if(disconnectType == DisconnectType.RevokeAccount) {
                        // Revoke access to our app on disconnect to clear google account info for this app
                        log("disconnect revoking account");
                        Auth.GoogleSignInApi.revokeAccess(googleApiClient)
                                .setResultCallback(new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        log("disconnect revoking default account complete");
                                    }
                                });
                    }
                } else {
                    log("disconnect skipped: " + googleApiClient.isConnected());
                }
            }
        }
    }

    /**
     * Trampoline for an incoming URI, with no UI of its own. It starts a fixed launcher component
     * in a new task with the same data URI, fires androidBrowseTo with the URI string when the
     * module is alive and has a listener, then finishes.
     */
    public static class ResumeMyTSApplicationActivity extends Activity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            log("--ResumeMyTSApplicationActivity: onCreate: " + getIntent().getData());

            Intent intent  = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.jalnorex.myts.family", "com.jalnorex.myts.family.TsFamilyActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            //put the parameters back onto the intent...
            intent.setData(getIntent().getData());

            log("ResumeMyTSApplicationActivity resuming TsFamilyActivity");

            startActivity(intent);

            // When self is null, because the module was never created in this process or has been
            // destroyed, the URI reaches the target only through the intent data.
            if(self != null) {
                HashMap eventData = new HashMap();
                String url = getIntent().getDataString();
                eventData.put("url", url);

                log("Checking androidBrowseTo listeners for url " + url);
                if(self != null) {
                    if(self.hasListeners("androidBrowseTo")) {
                        log("Sending androidBrowseTo event with new url " + url);
                        self.fireEvent("androidBrowseTo", eventData);
                    }
                }
            }

            finish();
        }

    }

    /**
     * Same trampoline as the activity above, but it targets a different fixed launcher component.
     * It forwards the URI and fires the same androidBrowseTo event.
     */
    public static class ResumeApplicationActivity extends Activity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            log("--ResumeAppActivity: onCreate: " + getIntent().getData());

            Intent intent  = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.valvara.parent", "com.valvara.parent.ValvaraParentActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            //put the parameters back onto the intent...
            intent.setData(getIntent().getData());

            log("ResumeApplicationActivity resuming ValvaraParentActivity");

            startActivity(intent);

            // As above, no event is fired without a live module, but startActivity has already
            // forwarded the URI by this point.
            if(self != null) {
                HashMap eventData = new HashMap();
                String url = getIntent().getDataString();
                eventData.put("url", url);

                log("Checking androidBrowseTo listeners for url " + url);
                if(self != null) {
                    if(self.hasListeners("androidBrowseTo")) {
                        log("Sending androidBrowseTo event with new url " + url);
                        self.fireEvent("androidBrowseTo", eventData);
                    }
                }
            }

            finish();
        }

    }

    /**
     * Converts a JSONObject into nested HashMap and ArrayList values that Kroll can pass to
     * JavaScript. The JSONObject.NULL sentinel yields an empty map.
     */
    private static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Walks every key and recurses into nested objects and arrays. Other values, including
     * JSONObject.NULL, are copied unchanged. For example, {"a":[1,{"b":2}]} becomes a map whose
     * "a" entry is a list holding 1 and a map with "b" set to 2.
     */
    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();

        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps the array's index order. A nested array becomes a nested List, and a nested object
     * becomes a HashMap, through the same recursion as toMap.
     */
    private static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();

        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = toMap((JSONObject)value);
            }
            list.add(value);
        }

        return list;
    }
}
