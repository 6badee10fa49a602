package com.dorlero.farfaria.core;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.bookshelf.ListItem;
import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.bookshelf.MediaListItem;
import com.dorlero.farfaria.cache.CacheSource;
import com.dorlero.farfaria.loader.Loader;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.loader.Params;
import com.dorlero.farfaria.loader.ResultListener;
import com.dorlero.farfaria.helpers.WeakSets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PageAudioPlayer {

    /**
     * Receives the result of preloading the audio of a page.
     */
    public static interface PreloadCallback {
        /**
         * Reports the result of audio preloading for a page.
         *
         * @param page the page whose audio was preloaded
         * @param success true if the preload operation completed successfully, false otherwise
         */
        void onPreloadResult(MediaListItem page, boolean success);
    }

    public static interface PlaybackListener {
        void onStarted(MediaListItem page);
        void onCompleted(MediaListItem page);
        void onPaused(MediaListItem page);
    }

    final Handler handler = new Handler();

    volatile MediaPlayer player;

    volatile boolean paused;

    volatile long startTime;

    volatile Runnable delayedStart;

    Set<PlaybackListener> listeners = WeakSets.newWeakSet(PlaybackListener.class);

    private volatile MediaListItem currentPage;

    private volatile double latency = -1;

    private final TaskRegistry taskRegistry;

    private final List<CacheSource> sources = new ArrayList<CacheSource>();

    public PageAudioPlayer(AppContext app) {
        sources.add(app.getImageCache());
        sources.add(app.getDataCache());
        sources.add(app.getAssetCache());
        taskRegistry = app.getAuth();
    }

    public MediaListItem getCurrentPage() {
        return currentPage;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void pause() {
        paused = true;
        if (delayedStart != null) {
            Log.i("SAM", "Pausing by removing delay callback");
            handler.removeCallbacks(delayedStart);
        } else if (isPlaying()) {
            Log.i("SAM", "Pausing by pausing media player");
            try {
                player.pause();
                for (PlaybackListener listener : listeners) {
                    listener.onPaused(currentPage);
                }
            } catch (IllegalStateException ex) {
                Log.i("SAM", "Pausing failed: " + ex);
            }
        }
    }

    /**
     * Halts playback if necessary and releases any associated resources.
     */
    public void release() {
        if (player != null) {
            if (player.isPlaying()) {
                try {
                    player.stop();
                    for (PlaybackListener listener : listeners) {
                        listener.onPaused(currentPage);
                    }
                } catch (IllegalStateException ex) {
                    // the player could not be stopped in its current state
                }
            }
            player.release();
            player = null;
        }
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    public long getPosition() {
        if (player != null) {
            long expected = System.currentTimeMillis() - startTime;
            long actual = player.getCurrentPosition();
            long error = actual - expected;
            // moving average of how far the player runs ahead of the wall clock
            if (error > 0) {
                if (latency < 0) {
                    latency = error;
                } else {
                    latency = (latency * 19 + error) / 20;
                }
            }
            return Math.max(0, actual - (long)latency);
        } else {
            return -1;
        }
    }

    /**
     * Preloads the audio of a page unless one of the cache sources already holds it.
     *
     * @param page the page whose audio is preloaded
     * @param callback a listener to receive notifications about events, may be null
     */
    public void preload(MediaListItem page, final PreloadCallback callback) {
        final MediaKey mediaKey = page.getMediaKey();
        for (CacheSource source : sources) {
            if (source.contains(mediaKey)) {
                Log.d("SAM", "Audio already preloaded for page " + page);
                if (callback != null) {
                    callback.onPreloadResult(page, true);
                }
                return;
            }
        }
        Params params = new Params(mediaKey);
        taskRegistry.subscribe(PageLoader.class, params, new ResultListener<Loader, Object>() {
            @Override
            public void onSuccess(Loader loader, Object result) {
                if (callback != null) {
                    callback.onPreloadResult(page, true);
                }
            }

            @Override
            public void onFailure(Loader loader, Exception ex) {
                if (callback != null) {
                    callback.onPreloadResult(page, false);
                }
            }
        });
    }

    public MediaPlayer getCachedPlayer(MediaListItem page) {
        MediaKey mediaKey = page.getMediaKey();
        for (CacheSource source : sources) {
            if (source.contains(mediaKey)) {
                return source.createPlayer(mediaKey);
            }
        }
        return null;
    }

    /**
     * Begins playback of the cached audio for a page. The player is prepared asynchronously
     * and playback starts once the given delay, counted from this call, has passed. If the
     * player is paused when preparation finishes, playback waits for resume(). Nothing is
     * played if the audio is not cached.
     *
     * @param page the list item for which the "currentPage" variable will be set
     * @param delay milliseconds to wait before starting playback
     */
    public void play(final MediaListItem page, int delay) {
        release();
        final MediaPlayer newPlayer = getCachedPlayer(page);
        final long startAt = System.nanoTime() / 1000000 + delay;
        if (newPlayer != null) {
            Log.d("SAM", "Playing page " + page);
            this.player = newPlayer;
            this.currentPage = page;
            newPlayer.prepareAsync();
            newPlayer.setOnPreparedListener(new PreparedListener(this, newPlayer, startAt, page));
        } else {
            Log.d("SAM", "Not playing page " + page + " (cache miss - audio not downloaded)");
        }
    }

    /**
     * @param page the page to resume
     * @return true if playback of the page was resumed, false otherwise
     */
    public boolean resume(ListItem page) {
        paused = false;
        if (player == null) {
            Log.i("SAM", "Ignoring resume - no media player");
            return false;
        }
        if (page != currentPage) {
            Log.i("SAM", "Ignoring resume - page mismatch");
            return false;
        }
        if (player.isPlaying()) {
            Log.i("SAM", "Ignoring resume - already playing");
            return false;
        }
        if (delayedStart != null) {
            Log.i("SAM", "Resuming by calling delay callback");
            delayedStart.run();
        } else {
            Log.i("SAM", "Resuming by unpausing media player");
            try {
                player.start();
                for (PlaybackListener l : listeners) {
                    l.onStarted(currentPage);
                }
            } catch (IllegalStateException ex) {
                Log.i("SAM", "Resuming failed: " + ex);
                return false;
            }
        }
        return true;
    }

    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }
}
