package com.dorlero.farfaria.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorlero.farfaria.core.SessionManager;

/**
 * Runs one-shot actions, each keyed by a fixed UUID string. A key is marked as done in the
 * preferences, so it stays done across launches.
 */
public class RunOnceHelper {

    private final SharedPreferences preferences;

    public RunOnceHelper(Context context) {
        this.preferences = SessionManager.getPreferences(context);
    }

    /**
     * @return true the first time it is asked for a key, and false ever after.
     */
    public boolean shouldRun(String key) {
        if (preferences.getBoolean(key, false)) {
            return false;
        }
        preferences.edit().putBoolean(key, true).apply();
        return true;
    }

    public void runOnce(String key, Runnable action) {
        if (shouldRun(key)) {
            action.run();
        }
    }

    /**
     * Like runOnce, but the action runs once the main thread has finished its current work.
     */
    public void runWhenActive(String key, Runnable action) {
        if (shouldRun(key)) {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
