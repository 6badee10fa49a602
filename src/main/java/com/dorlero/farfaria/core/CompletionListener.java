/*
 * Handles the end of playback for a player started through PreparedListener. It notifies the
 * owner's playback listeners only if that player is still current, and always releases it.
 */
package com.dorlero.farfaria.core;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
    final PreparedListener listener;

    CompletionListener(PreparedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener.mediaPlayer == listener.owner.player) {
            listener.owner.player = null;
            for (PageAudioPlayer.PlaybackListener l : listener.owner.listeners) {
                l.onCompleted(listener.item);
            }
        }
        listener.mediaPlayer.release();
    }
}
