/*
 * When a player finishes preparing, decides whether to start it now, after the remaining delay, or
 * not until resume(), and hands the start to a PlaybackRunnable.
 */
package com.dorlero.farfaria.core;

import android.media.MediaPlayer;
import android.util.Log;

import com.dorlero.farfaria.bookshelf.MediaListItem;

class PreparedListener implements MediaPlayer.OnPreparedListener {
    final PageAudioPlayer owner; final MediaPlayer mediaPlayer; final long startAt; final MediaListItem item;

    PreparedListener(PageAudioPlayer owner, MediaPlayer mediaPlayer, long startAt, MediaListItem item) {
        this.owner = owner; this.mediaPlayer = mediaPlayer; this.startAt = startAt; this.item = item;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        if (mediaPlayer != owner.player) {
            // another player replaced this one in the meantime, cleaning up now
            mediaPlayer.release();
        } else {
            // startAt is an absolute time in milliseconds. For example, play() with delay 500 and
            // a preparation that takes 200 ms leaves 300 ms to wait; a result of zero or less
            // starts at once.
            long delay = startAt - System.nanoTime() / 1000000;
            // Stored even when paused, so that resume() runs it in place of the media player.
            owner.delayedStart = new PlaybackRunnable(this);
            if (owner.paused) {
                Log.i("SAM", "Playback suppressed because SAM is paused");
            } else if (delay > 0) {
                Log.i("SAM", "Delayed playback posted");
                owner.handler.postDelayed(owner.delayedStart, delay);
            } else {
                Log.i("SAM", "Starting playback immediately");
                owner.delayedStart.run();
            }
            // Registered only for the current player, after the start decision.
            mediaPlayer.setOnCompletionListener(new CompletionListener(this));
        }
    }
}
