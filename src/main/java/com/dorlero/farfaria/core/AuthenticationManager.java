/*
 * Tracks whether the app's account is signed in with the server and tells listeners how each
 * attempt ends. startAuthentication signs in with the email and password stored in the session
 * preferences, or, when none are stored, creates a user for this device id. Both requests go
 * through the app's Volley queue, and their responses pass a subscription check and then reach
 * onAuthenticated or onAuthFailure. The outcome lives in the started, authenticating, token,
 * accountId and failure fields, which getUserId and getToken check before returning and which
 * notifyListener turns into an AuthError or a success call. Work queued with runWhenAuthenticated
 * runs once a sign-in succeeds.
 */
package com.dorlero.farfaria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.model.User;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.requests.CreateUserRequest;
import com.dorlero.farfaria.requests.SignInRequest;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AuthenticationManager {
    /**
     * True from the start of a request until onAuthenticated or onAuthFailure sets it back.
     */
    private boolean authenticating;
    private String accountId;
    private String token;
    /**
     * Last failure; cleared by a success or by setState, and while set it makes getUserId and
     * getToken throw.
     */
    private AuthFailure failure;
    private List<AuthListener> listeners;
    /**
     * Work waiting for a sign-in, run in order and then cleared by onAuthenticated; a failure
     * leaves it queued.
     */
    private List<Runnable> pendingRunnables;
    private final AppContext app;
    private boolean started = false;

    public AuthenticationManager(AppContext app) {
        this.app = app;
        this.listeners = new ArrayList<>();
        this.pendingRunnables = new ArrayList<>();
    }

    /**
     * Returns null unless both the email under MM and the password under rR are non-empty; absent
     * keys read as empty through the defaults.
     */
    public Credentials loadCredentials() {
        SharedPreferences prefs = SessionManager.getPreferences(app);
        String email = prefs.getString("MM", "");
        String password = prefs.getString("rR", "");
        return (email.length() > 0 && password.length() > 0) ? new Credentials(email, password) : null;
    }

    public String getUserId() {
        // Throws AuthException unless a finished attempt left a token and no failure; see
        // checkAuthenticated.
        checkAuthenticated();
        return accountId;
    }

    public String getToken() {
        checkAuthenticated();
        return token;
    }

    public void addListener(AuthListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    /**
     * Looks only at started and the token; unlike checkAuthenticated, it does not consult
     * authenticating or failure.
     */
    public boolean isAuthenticated() {
        return started && token != null;
    }

    /**
     * True once started with no request outstanding, whether the last one succeeded or failed.
     */
    public boolean isReady() {
        return started && !authenticating;
    }

    public boolean isStarted() {
        return started;
    }

    public void resetState() {
        setState(false);
    }

    /**
     * Removes the stored email, password and Sx expiry; the in-memory token and state stay as they
     * are.
     */
    public void clearCredentials() {
        SharedPreferences prefs = SessionManager.getPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MM");
        editor.remove("rR");
        editor.remove("Sx");
        editor.apply();
    }

    public void startAuthentication() {
        // resetState clears the token, id and failure and fires onReset on each listener while
        // started is still false.
        resetState();
        started = true;
        authenticating = true;
        Credentials credentials = loadCredentials();
        if (credentials != null) {
            authenticateWithCredentials(credentials);
        } else {
            // No stored credentials: a user is created for this device id and the current
            // paid-access flag.
            CreateUserRequest createUser = new CreateUserRequest(app.getApi().getDeviceId(), app.getPurchases().hasPaidAccess(), new Response.Listener<User>() {
                @Override
                public void onResponse(User response) {
                    // The response counts as a sign-in only if it passes the subscription check.
                    AuthFailure login = checkSubscription(response);
                    if (login == null) {
                        onAuthenticated(response);
                    } else {
                        onAuthFailure(login);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    failure = new NetworkFailure(error);
                    onVolleyError(error);
                }
            });
            Log.e("AuthenticationManager", "uri: " + createUser.getUrl());
            app.getSession().getRequestQueue().add(createUser);
        }
    }

    /**
     * Checks in this order: not started, still authenticating, a stored failure, then a missing
     * token; the first that holds is thrown as AuthException.
     */
    private void checkAuthenticated() {
        if (!started) {
            throw new AuthException(AuthError.NOT_STARTED);
        } else if (authenticating) {
            throw new AuthException(AuthError.STILL_AUTHENTICATING);
        } else if (this.failure != null) {
            throw new AuthException(this.failure);
        } else if (token == null) {
            throw new AuthException(AuthError.UNKNOWN_AUTHENTICATION_FAILURE);
        }
    }

    /**
     * Reached only after a successful credential sign-in; the expiry is stored as epoch millis
     * under Sx next to the email and password.
     */
    private void saveCredentials(Credentials credentials, DateTime expiration) {
        SharedPreferences prefs = SessionManager.getPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MM", credentials.email);
        editor.putString("rR", credentials.password);
        editor.putLong("Sx", expiration.getMillis());
        editor.apply();
        app.getPurchases().refresh();
    }

    /**
     * The id and token are set and the failure cleared first, so the pending runnables and
     * listeners below see a signed-in state; notifyListeners(null) then calls onAuthenticated on
     * each listener.
     */
    public void onAuthenticated(User response) {
        this.accountId = response.getId();
        this.token = response.getAuthenticationToken();
        this.failure = null;
        authenticating = false;
        app.getAccounts().setFirstSessionTime(response.getCreatedDate());
        app.getPurchases().setWebExpiry(response.getSubscriptionExpiration());
        app.getPurchases().refresh();
        Analytics.instance.trackFirstSessionSeen(response);
        app.getEventTracker().sendNextEvent();

        // With the token already set, a runnable that calls runWhenAuthenticated runs at once
        // rather than being queued, as long as the response carried a token.
        for (Runnable pendingRunnable : pendingRunnables) {
            pendingRunnable.run();
        }
        pendingRunnables.clear();
        notifyListeners(null);
    }

    /**
     * A NetworkError whose cause message is exactly "No authentication challenges found" counts as
     * a wrong email or password, and other network errors as an unreachable server. ServerError
     * means declined and AuthFailureError means bad credentials. Any other VolleyError, or a
     * failure of another type including null, gives the unknown error.
     */
    public static AuthError toAuthError(AuthFailure failure) {
        if (failure instanceof NetworkFailure) {
            VolleyError error = ((NetworkFailure) failure).getError();
            if (error instanceof NetworkError) {
                Throwable cause = error.getCause();
                if (cause != null) {
                    String message = cause.getMessage();
                    if (message != null && message.equals("No authentication challenges found")) {
                        return AuthError.EMAIL_OR_PASSWORD_INCORRECT;
                    }
                }
                return AuthError.SERVER_NOT_REACHABLE;
            } else if (error instanceof ServerError) {
                return AuthError.SERVER_DECLINED;
            } else if (error instanceof AuthFailureError) {
                return AuthError.EMAIL_OR_PASSWORD_INCORRECT;
            } else {
                return AuthError.UNKNOWN_AUTHENTICATION_FAILURE;
            }
        } else if (failure instanceof NotSubscribedFailure) {
            return AuthError.USER_NOT_SUBSCRIBED_ON_SERVER;
        } else {
            return AuthError.UNKNOWN_AUTHENTICATION_FAILURE;
        }
    }

    /**
     * Runs now if a token is held; otherwise waits for the next onAuthenticated, and a failed
     * attempt neither runs nor drops it.
     */
    public void runWhenAuthenticated(Runnable runnable) {
        if (isAuthenticated()) {
            runnable.run();
        } else {
            pendingRunnables.add(runnable);
        }
    }

    public void onAuthFailure(AuthFailure response) {
        Log.e("AuthenticationManager", "Error while authenticating: " + response);

        this.authenticating = false;
        this.failure = response;

        // For bad credentials or an expired subscription only the stored expiry Sx is removed; the
        // email and password stay, so the next startAuthentication signs in with them again.
        AuthError authError = AuthenticationManager.toAuthError(response);
        switch (authError) {
            case EMAIL_OR_PASSWORD_INCORRECT:
            case USER_NOT_SUBSCRIBED_ON_SERVER:
                SharedPreferences prefs = SessionManager.getPreferences(app);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("Sx");
                editor.apply();
                break;
        }
        notifyListeners(response);
    }


    /**
     * Clears the token, account id and failure but leaves authenticating and the pending runnables
     * unchanged, then calls onReset on every listener.
     */
    public void setState(boolean started) {
        this.failure = null;
        this.accountId = null;
        this.token = null;
        this.started = started;
        for (AuthListener listener : listeners) {
            listener.onReset();
        }
    }

    /**
     * Skips startAuthentication's reset, so an earlier token and id stay in place while this
     * request runs; credentials are saved only when the sign-in succeeds and the subscription
     * check passes.
     */
    public void authenticateWithCredentials(final Credentials credentials) {
        started = true;
        authenticating = true;
        Log.e("AuthenticationManager", "startauthenticationCredentials");
        SignInRequest request = new SignInRequest(credentials.email, credentials.password, app.getApi().getDeviceId(), app.getPurchases().hasPaidAccess(), new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                AuthFailure login = checkSubscription(response);
                if (login ==  null) {
                    saveCredentials(credentials, response.getSubscriptionExpiration());
                    onAuthenticated(response);
                } else {
                    onAuthFailure(login);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onVolleyError(error);
            }
        });
        app.getSession().getRequestQueue().add(request);
    }

    /**
     * Reports the current state to one listener, for example one added after the attempt ended;
     * with no stored failure it falls through to the authenticating and token checks in
     * notifyListener.
     */
    public void notifyListenerWithFailure(AuthListener listener) {
        notifyListener(listener, failure);
    }

    public void onVolleyError(VolleyError volleyError) {
        onAuthFailure(new NetworkFailure(volleyError));
    }
    /**
     * Inner class, so each instance belongs to a manager; it holds the VolleyError that
     * toAuthError inspects.
     */
    public class NetworkFailure extends AuthFailure {
        public NetworkFailure(VolleyError volleyError) {
            super();
            this.error = volleyError;
        }
        private final VolleyError error;

        public VolleyError getError() {
            return error;
        }
    }
    public class NotSubscribedFailure extends AuthFailure
    {
        public NotSubscribedFailure() {
            super();
        }
    }

    public void notifyListeners(AuthFailure authError) {
        for (AuthListener listener: listeners) {
            notifyListener(listener, authError);
        }
    }

    /**
     * A non-null failure takes precedence; otherwise a running attempt or a missing token is
     * reported as an error, and only a held token with no attempt running gives onAuthenticated.
     */
    public void notifyListener(AuthListener listener, AuthFailure authError) {
        if (authError != null) {
            listener.onError(toAuthError(authError));
        } else if (authenticating) {
            listener.onError(AuthError.STILL_AUTHENTICATING);
        } else if (token == null) {
            listener.onError(AuthError.UNKNOWN_AUTHENTICATION_FAILURE);
        } else {
            listener.onAuthenticated();
        }
    }

    public interface AuthListener {
        void onReset();
        void onError(AuthError error);
        void onAuthenticated();
    }

    /**
     * Free builds always pass; other builds pass when the server's expiry is now or later, and
     * otherwise get a NotSubscribedFailure, which toAuthError maps to
     * USER_NOT_SUBSCRIBED_ON_SERVER.
     */
    public AuthFailure checkSubscription(User response) {
        if (BuildFlags.isFreeBuild() || !response.getSubscriptionExpiration().isBeforeNow()) {
            return null;
        } else {
            return new NotSubscribedFailure();
        }
    }

    /**
     * Base failure type; because no subclass overrides toString, the AuthException built from a
     * failure carries Object's default text as its message.
     */
    public class AuthFailure {
        public AuthFailure() {

        }
    }

    /**
     * Unchecked, so callers of getUserId and getToken need no throws clause.
     */
    public class AuthException extends RuntimeException {
        public AuthException(AuthError authError) {
            super(authError.toString());
        }

        public AuthException(AuthFailure failure) {
            super(failure.toString());
        }
    }

    public static class Credentials {
        public final String email;
        public final String password;

        public Credentials(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public enum AuthError {
        NOT_STARTED, STILL_AUTHENTICATING, SERVER_NOT_REACHABLE, SERVER_DECLINED, UNKNOWN_AUTHENTICATION_FAILURE, EMAIL_OR_PASSWORD_INCORRECT, USER_NOT_SUBSCRIBED_ON_SERVER;

        /**
         * NOT_STARTED, STILL_AUTHENTICATING and USER_NOT_SUBSCRIBED_ON_SERVER return fixed English
         * text; the others come from string resources, with the default branch sharing the
         * unknown-error resource.
         */
        public String getMessage(Context context) {
            switch (this) {
                case NOT_STARTED:
                    return "Authentication hasn't begun yet.";
                case EMAIL_OR_PASSWORD_INCORRECT:
                    return context.getString(R.string.authentication_failure_message_incorrect_email_or_password);
                case SERVER_DECLINED:
                    return context.getString(R.string.authentication_failure_message_server_denied_access);
                case SERVER_NOT_REACHABLE:
                    return context.getString(R.string.authentication_failure_message_server_unreachable);
                case STILL_AUTHENTICATING:
                    return "Authentication is not complete.";
                case USER_NOT_SUBSCRIBED_ON_SERVER:
                    return "You need a subscription to log in. Please purchase a subscription at FarFaria.com.";
                case UNKNOWN_AUTHENTICATION_FAILURE:
                default:
                    return context.getString(R.string.authentication_failure_message_unknown_error);
            }
        }
    }
}
