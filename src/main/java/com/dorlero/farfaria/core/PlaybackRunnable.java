/*
 * Starts playback once a prepared player's delay has passed, or releases that player if
 * PageAudioPlayer has switched to another one meanwhile.
 */
package com.dorlero.farfaria.core;

import android.util.Log;

class PlaybackRunnable implements Runnable {
    final PreparedListener listener;

    PlaybackRunnable(PreparedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Cleared first so pause() and resume() no longer treat a start as pending.
        listener.owner.delayedStart = null;
        Log.i("SAM", "[Runnable] Starting playback");
        if (listener.mediaPlayer != listener.owner.player) {
            // another player replaced this one in the meantime, cleaning up now
            listener.mediaPlayer.release();
        } else {
            // Recorded just before start so getPosition() can compare wall-clock time with the
            // player position.
            listener.owner.startTime = System.currentTimeMillis();
            listener.mediaPlayer.start();
            for (PageAudioPlayer.PlaybackListener l : listener.owner.listeners) {
                l.onStarted(listener.item);
            }
        }
    }
}
