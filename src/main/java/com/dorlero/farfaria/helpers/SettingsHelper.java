package com.dorlero.farfaria.helpers;

import android.content.Context;

import com.dorlero.farfaria.core.SessionManager;

/**
 * The map's settings: its tile theme, and the hint shown on the map until a land is first tapped.
 */
public class SettingsHelper {

    /**
     * The folder under assets/map holding the map tiles.
     */
    public static String getThemeName() {
        return "default";
    }

    /**
     * Called once a land has been tapped: the map hint is no longer shown.
     */
    public static void dismissMapHint(Context context) {
        SessionManager.getPreferences(context).edit().putBoolean("Ee", false).apply();
    }

    /**
     * @return true while the map hint should be shown.
     */
    public static boolean isMapHintShown(Context context) {
        return SessionManager.getPreferences(context).getBoolean("Ee", true);
    }
}
