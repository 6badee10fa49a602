/*
 * Keeps usage counters and times in the shared "session" preferences: lifetime and per-day counts
 * of reads, opens and sessions, the first session time, the last stop time and two flags. Each
 * daily count is stored beside the time of its last write and is read back as zero once that time
 * falls before today's start, so no reset job is needed. startSession and endSession bracket
 * foreground use, and the timestamp endSession writes decides whether the next start counts as a
 * new session.
 */
package com.dorlero.farfaria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorlero.farfaria.AppContext;

import org.joda.time.DateTime;

public class SessionManager {
    private final SharedPreferences preferences;
    private final AppContext app;
    private static final String SK_END_TIME = "Ne";
    private static final String SK_FIRST_SESSION_TIME = "gZ";
    private static final String SK_TOTAL_READ_COUNT = "Jp";
    private static final String SK_TOTAL_SESSION_COUNT = "Ud";
    private static final String SK_TOTAL_OPEN_COUNT = "rA";
    private static final String SK_READS_TODAY = "nQ";
    private static final String SK_SESSIONS_TODAY = "vR";
    private static final String SK_OPENS_TODAY = "Bp";
    private static final String SK_READS_DATE = "xE";
    private static final String SK_SESSIONS_DATE = "Tm";
    private static final String SK_OPENS_DATE = "Ty";
    private static final String SK_SUBSCRIBED = "cF";
    private static final String SK_OFFLINE_MODE = "oM";

    public SessionManager(AppContext app) {
        this.preferences = getPreferences(app);
        this.app = app;
    }

    /**
     * Midnight in the device's default time zone, as a Joda DateTime; the daily counters roll over
     * at this point.
     */
    private static DateTime getTodayStart() {
        return new DateTime().withTimeAtStartOfDay();
    }

    public int getTotalReads() {
        return preferences.getInt(SK_TOTAL_READ_COUNT, 0);
    }

    public int getReadsToday() {
        return readCountForDate(SK_READS_TODAY, SK_READS_DATE);
    }

    /**
     * Never returns null: an unset time comes back as the epoch, 0 ms.
     */
    public DateTime getFirstSessionTime() {
        DateTime result = readDateTime(SK_FIRST_SESSION_TIME);
        return result == null ? new DateTime(0) : result;
    }

    public int getOpenCount() {
        return preferences.getInt(SK_TOTAL_OPEN_COUNT, 0);
    }

    public int getOpenCountToday() {
        return readCountForDate(SK_OPENS_TODAY, SK_OPENS_DATE);
    }

    public int getSessionCount() {
        return preferences.getInt(SK_TOTAL_SESSION_COUNT, 0);
    }

    public int getSessionCountToday() {
        return readCountForDate(SK_SESSIONS_TODAY, SK_SESSIONS_DATE);
    }

    /**
     * The daily count is read before the new date is put, so a count last written yesterday
     * restarts at 1: with 3 stored yesterday, getReadsToday returns 0 and 1 is written.
     */
    public void recordRead() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SK_TOTAL_READ_COUNT, getTotalReads() + 1);
        editor.putInt(SK_READS_TODAY, getReadsToday() + 1);
        editor.putLong(SK_READS_DATE, new DateTime().getMillis());
        editor.apply();
    }

    /**
     * Same pattern as recordRead, applied to the open counters.
     */
    public void recordOpen() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SK_TOTAL_OPEN_COUNT, getOpenCount() + 1);
        editor.putInt(SK_OPENS_TODAY, getOpenCountToday() + 1);
        editor.putLong(SK_OPENS_DATE, new DateTime().getMillis());
        editor.apply();
    }

    public boolean isSubscribed() {
        return preferences.getBoolean(SK_SUBSCRIBED, false);
    }

    public boolean isOfflineAllowed() {
        return preferences.getBoolean(SK_OFFLINE_MODE, false);
    }

    /**
     * SK_END_TIME holds the time endSession ran. If the app stopped at 10:00, a start at 10:14
     * resumes without counting; a start at 10:16 counts a new session.
     */
    public void startSession() {
        DateTime endTime = readDateTime(SK_END_TIME);

        // Resume if less than 15 minutes have passed since the last session stopped.
        if (endTime != null && endTime.isAfter(new DateTime().minusMinutes(15))) {
            Log.d("SessionManager", "[session] Session resumed (<15 minutes).");
            return;
        }

        Log.d("SessionManager", "[session] Session starting.");

        int count = getSessionCount();
        long now = new DateTime().getMillis();

        SharedPreferences.Editor editor = preferences.edit();
        // If no session has been counted yet, the first session time is now; otherwise a missing
        // first time is filled in from the install date, so an existing user gains one on their
        // next counted start.
        if (count == 0) {
            // First time, set as now.
            editor.putLong(SK_FIRST_SESSION_TIME, now);
        } else {
            // If no first session time is known, use the install date instead.
            DateTime firstSessionTime = readDateTime(SK_FIRST_SESSION_TIME);
            if (firstSessionTime == null) {
                editor.putLong(SK_FIRST_SESSION_TIME, app.getInstallDate().getMillis());
            }
        }

        // Session starting, update counts.
        editor.putInt(SK_TOTAL_SESSION_COUNT, count + 1);
        editor.putInt(SK_SESSIONS_TODAY, getSessionCountToday() + 1);
        editor.putLong(SK_SESSIONS_DATE, now);
        // apply updates the in-memory values at once, so the counts reported just below already
        // include this session.
        editor.apply();

        // Report the session counts.
        Analytics.instance.trackSessionCounts(getSessionCount(), getSessionCountToday());

        // Increment analytics counter.
        Analytics.instance.trackAppOpened();

        // Track the app install under a fixed key.
        app.getRunOnceHelper().runOnce("831809E9-D843-4251-8093-288B0CC82F9F", new Runnable() {
            @Override public void run() {
                Analytics.instance.trackAppInstalled();
            }
        });
    }

    public void endSession() {
        Log.d("SessionManager", "[session] Session stopped.");
        SharedPreferences.Editor editor = preferences.edit();
        // The next startSession compares its own start time against this time.
        editor.putLong(SK_END_TIME, new DateTime().getMillis());
        editor.apply();
    }

    /**
     * Zero doubles as unset: a missing key or a stored 0 gives null, which callers turn into the
     * epoch or a zero count.
     */
    private DateTime readDateTime(String key) {
        long ms = preferences.getLong(key, 0);
        return ms > 0
                ? new DateTime(ms)
                : null;
    }

    /**
     * Example: a date written at 09:00 today with a count of 2 returns 2; a date written yesterday
     * at 23:00 returns 0, whatever the stored count.
     */
    private int readCountForDate(String countKey, String dateKey) {
        DateTime date = readDateTime(dateKey);
        DateTime todayStart = getTodayStart();
        return date == null || date.isBefore(todayStart)
                ? 0
                : preferences.getInt(countKey, 0);
    }

    public void setFirstSessionTime(DateTime when) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SK_FIRST_SESSION_TIME, when.getMillis());
        // commit writes synchronously, unlike the apply used by the other setters, so the new time
        // is on disk when this returns.
        editor.commit();
    }

    public void setSubscribed(boolean subscribed) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SK_SUBSCRIBED, subscribed);
        editor.apply();
    }

    public void setOfflineMode(boolean offline) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SK_OFFLINE_MODE, offline);
        editor.apply();
    }

    public static SharedPreferences getPreferences(Context context) {
        // The same file is used by RecentStoriesStore, so keys from both classes share one namespace.
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }
}
