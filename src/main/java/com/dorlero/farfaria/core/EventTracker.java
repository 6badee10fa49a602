/*
 * Keeps a queue of analytics events saved in shared preferences and sends them to the server one
 * at a time. The constructor restores the saved queue and tries to send. Each successful response
 * calls sendNextEvent() again, so the queue drains in order until it is empty, offline or
 * unauthenticated. The sending flag keeps a single request in flight, and a failed send puts its
 * event back at the head and stops.
 */
package com.dorlero.farfaria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.model.EmptyBody;
import com.dorlero.farfaria.event.Event;
import com.dorlero.farfaria.requests.EventRequest;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class EventTracker {
    private Deque<Event> pendingEvents = new LinkedList<Event>();

    private boolean sending = false;

    private final AppContext app;

    public EventTracker(AppContext app) {
        this.app = app;
        loadPendingEvents();
        sendNextEvent();
    }

    /**
     * Sending needs both an authenticated user and a connected active network; a null NetworkInfo
     * means there is no network.
     */
    private boolean canSendEvents() {
        if (!app.getPrefs().isAuthenticated()) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Appends saved events behind any already queued, keeping their stored order.
     */
    private void loadPendingEvents() {
        SharedPreferences prefs = SessionManager.getPreferences(app);
        String eventList = prefs.getString("iG", "");
        List<Event> list = Event.parseAll(eventList);
        pendingEvents.addAll(list);
    }

    private void savePendingEvents() {
        // write event list to preferences
        SharedPreferences prefs = SessionManager.getPreferences(app);
        prefs.edit().putString("iG", Event.serializeAll(pendingEvents))
                .apply();
    }

    private void sendEvent(final Event event) {
        app.getSession().getRequestQueue().add(new EventRequest(event, app.getPrefs().getToken(),
                app.getPurchases().getSubscriptionType(),
                new Response.Listener<EmptyBody>() {
                    @Override
                    public void onResponse(EmptyBody response) {
                        Log.d("TM", "Reported event " + event.getTimestamp() + " to " +
                                event.getName());
                        setSending(false);
                        // Chains the next send, so events leave strictly one after another.
                        sendNextEvent();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // add event back to queue, make sure it has been saved for next time
                        pendingEvents.addFirst(event);
                        savePendingEvents();
                        Log.d("TM", "Error sending event: " + error);
                        // Clearing the flag without calling sendNextEvent leaves the queue idle
                        // until the next outside call.
                        setSending(false);
                    }
                }
        ));
    }

    public void sendNextEvent() {
        if (isSending()) {
            Log.d("TM", "Cannot send events: there is already an event in flight.");
            return;
        }
        Log.d("TM", "Sending events... (" + pendingEvents.size() + " to send)");
        // The flag is set before the checks so a reentrant call sees an event in flight; each
        // branch that does not send clears it again.
        setSending(true);
        // Saving before removing the head keeps the event about to be sent in storage. It drops
        // out only at the next save, after a success triggers another call.
        savePendingEvents();
        if (pendingEvents.size() > 0) {
            if (canSendEvents()) {
                sendEvent(pendingEvents.remove());
            } else {
                Log.d("TM", "Cannot send events: no authentication or connectivity.");
                setSending(false);
            }
        } else {
            Log.d("TM", "Cannot send events: no events to send.");
            setSending(false);
        }
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }
}
