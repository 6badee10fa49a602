/*
 * Tracks preloading of a story's page audio and reports artwork and audio progress to one
 * listener. The constructor sizes both progress totals from the story. start() asks the shared
 * PageAudioPlayer to preload the story card and each page, and each onPreloadResult callback moves
 * a page out of the in-flight set into the loaded or failed set. Artwork progress is counted
 * separately: registerRequests() subscribes this object to the cover and background image URIs,
 * and each reportArtworkFinished() call advances that count.
 */
package com.dorlero.farfaria.core;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.bookshelf.MediaListItem;
import com.dorlero.farfaria.bookshelf.StoryPage;
import com.dorlero.farfaria.catalog.model.BasePage;
import com.dorlero.farfaria.catalog.model.Story;

import java.util.HashSet;
import java.util.Set;

public class AssetPreloader implements PageAudioPlayer.PreloadCallback {

    public static interface PreloadProgressListener {
        void onProgress(int current, int total, boolean success);
        void onPageProgress(MediaListItem page, int current, int total, boolean success);
    }

    private final Story story;

    private final RequestHelper requestHelper;

    private final PageAudioPlayer player;

    private Set<MediaListItem> requested = new HashSet<MediaListItem>();

    private Set<MediaListItem> loaded = new HashSet<MediaListItem>();

    private Set<MediaListItem> failed = new HashSet<MediaListItem>();

    private int totalCount;

    private int audioCount;

    private int finishedArtworkCount;

    private boolean noAudio = false;

    private PreloadProgressListener callback;

    public AssetPreloader(AppContext app, Story story, PreloadProgressListener listener) {
        this.story = story;
        this.callback = listener;
        this.requestHelper = app.getRequestHelper();
        this.player = app.getPageAudioPlayer();

        // The artwork total is one cover plus one image per spread, with one more per spread in
        // spread layout; 5 spreads give 6, or 11 in spread layout.
        totalCount = story.getSpreadCount() + 1;
        if (story.isSpreadLayout()) {
            totalCount += story.getSpreadCount();
        }
        if (story.getStoryCard().isAvailable()) {
            audioCount += 1;
        }
        for (BasePage page : story.getPages()) {
            if (page.isAvailable()) {
                audioCount += 1;
            }
        }
        // When neither the story card nor any page is available, start() requests nothing.
        if (audioCount == 0) {
            noAudio = true;
        }
    }

    public boolean isLoaded(MediaListItem page) {
        return loaded.contains(page);
    }

    public void start() {
        if (noAudio) return;
        requestPage(story.getStoryCard());
        for (BasePage page : story.getPages()) {
            requestPage(page);
        }
    }

    public void registerRequests() {
        requestHelper.subscribe(story.getCoverUri(), this);
        for (BasePage page : story.getPages()) {
            if (story.isSpreadLayout()) {
                // In spread layout every page must be a StoryPage, or this cast throws.
                requestHelper.subscribe(((StoryPage)page).getLeftBackgroundUri(), this);
            }
            requestHelper.subscribe(page.getBackgroundUri(), this);
        }
    }

    public void reportArtworkFinished() {
        finishedArtworkCount++;
        callback.onProgress(finishedArtworkCount, totalCount, true);
    }

    @Override
    public void onPreloadResult(MediaListItem page, boolean success) {
        requested.remove(page);
        if (success) {
            loaded.add(page);
        } else {
            failed.add(page);
        }
        // The current count is loaded pages only, so a failure reports an unchanged count against
        // audioCount.
        callback.onPageProgress(page, loaded.size(), audioCount, success);
    }

    public void requestPage(MediaListItem page) {
        // requested.add returns false for a page already in flight, so each page has at most one
        // preload pending. Loaded pages are skipped, while failed ones may be requested again.
        if (page.isAvailable() && !loaded.contains(page) && requested.add(page)) {
            player.preload(page, this);
        }
    }
}
