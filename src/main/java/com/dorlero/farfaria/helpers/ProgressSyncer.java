package com.dorlero.farfaria.helpers;

import com.dorlero.farfaria.FarFariaActivity;

/**
 * Sends the reading progress still waiting to go to the server.
 */
public class ProgressSyncer {

    private final FarFariaActivity activity;

    public ProgressSyncer(FarFariaActivity activity) {
        this.activity = activity;
    }

    /**
     * The pending events go out only while signed in and online; otherwise they stay queued.
     */
    public void checkSync() {
        activity.getAppComponent().getEventTracker().sendNextEvent();
    }
}
