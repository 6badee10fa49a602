/*
 * Drives one story's reading session. It builds the ordered page list: the story card, then the
 * readable pages, then an end card or a subscription lock. It tracks which page is showing and
 * turns each page change into audio playback, toolbar and overlay animation, promo screens and
 * read-progress analytics. The audio player and asset preloader call back into it through the two
 * listener interfaces it implements, and it reports playback and mode changes to the single
 * ReaderListener given to setListener. Page turns come in through goToPageIndex, and saveState
 * writes the same keys that the constructor reads back.
 */
package com.dorlero.farfaria.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.bookshelf.ListItem;
import com.dorlero.farfaria.bookshelf.MediaListItem;
import com.dorlero.farfaria.bookshelf.ModelItem;
import com.dorlero.farfaria.bookshelf.ViewItem;
import com.dorlero.farfaria.catalog.model.BasePage;
import com.dorlero.farfaria.catalog.model.Story;
import com.dorlero.farfaria.catalog.model.StoryCard;
import com.dorlero.farfaria.catalog.model.StoryRecord;
import com.dorlero.farfaria.event.Checkpoint;
import com.dorlero.farfaria.loader.StoriesLoader;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.RatingPrompt;
import com.dorlero.farfaria.views.PromoWebView;
import com.dorlero.farfaria.views.PspPromoDialog;
import com.dorlero.farfaria.views.SubscriptionPromoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ReaderPresenter implements AssetPreloader.PreloadProgressListener, PageAudioPlayer.PlaybackListener {
    /**
     * Static, so it applies to every reader; goToPage checks it before showing the end-of-book
     * promo dialog.
     */
    public static boolean promoEnabled = true;

    private ReaderListener viewListener;
    /**
     * The media page whose audio was asked for before its clips finished preloading;
     * onPageProgress plays it, or reports an error, when that page's progress arrives, then clears
     * it.
     */
    private MediaListItem pendingAudio;

    /**
     * True until the preloader first reports enough artwork; while it is set, the reading mode
     * overlay stays hidden and the toolbar hides fully on the story card.
     */
    private boolean preloading = true;

    public enum ReadingMode implements Analytics.Labeled {
        READ_MYSELF, READ_TO_ME, AUTO_PLAY;

        @Override public String label() {
            // For example, READ_TO_ME gives "read to me"; Locale.US keeps the lowercasing
            // independent of the device language.
            return this.toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    /**
     * Provides the reader for the active story.
     */
    public interface ReaderProvider {
        ReaderPresenter getReader();
    }

    /**
     * Receives playback and reading mode events from the reader.
     */
    public interface ReaderListener {
        void onPlaybackReady();
        void onPlaybackPaused();
        void onPlayNext();
        void onStopped();
        void onReadingModeChanged();

        void onProgressChanged(int progress);
    }

    private final FarFariaActivity activity;
    private final AppContext app;
    private final Story story;
    private final PageAudioPlayer audioPlayer;
    /**
     * Index 0 holds the story card and the last entry holds the end card or the lock, in the order
     * buildPages adds them; currentPageIndex indexes this list.
     */
    private final ArrayList<ListItem> pages = new ArrayList<>();
    private final AssetPreloader preloader;

    // Views.
    private View toolbar;
    private int toolbarHeight;
    private View audioButton;
    /**
     * Local copy of the favorite state, flipped by toggleFavorite and pushed to both favorite
     * buttons.
     */
    private boolean favorite;
    private View favoriteButton;
    private ImageButton favoriteMirrorButton;
    private View readingModeOverlay;
    private RelativeLayout loadingOverlay;
    private TextView loadingText;
    private View nextButton;
    private View previousButton;

    // State.
    private boolean canReadEntireStory;
    private boolean toolbarVisible = true;
    /**
     * Set when the user stops playback and cleared when they start it again; while it is true,
     * turning a page does not start audio on the new page.
     */
    private boolean paused = false;
    private ReadingMode readingMode = ReadingMode.READ_MYSELF;
    /**
     * Whether the user has picked a mode for this read; restartStory clears it so the mode overlay
     * shows on the story card again.
     */
    private boolean readingModeChosen = false;
    /**
     * Keeps the end-of-book promo dialog to at most once per read, including across saved and
     * restored state.
     */
    private boolean promoShown = false;

    // Reading state.
    private int position = 0;
    /**
     * position is the one-based index of the story page now showing, counted in story.getPages(),
     * and progress is the highest position reached; progress only grows, so the midpoint and
     * finish analytics fire once per read.
     */
    private int progress = 0;
    private int currentPageIndex = 0;

    private ReadingModeClickListener readingModeClickListener = new ReadingModeClickListener();

    private class ReadingModeClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            ReadingMode readingMode;
            if (view.getId() == R.id.button_read_to_me) {
                readingMode = ReadingMode.READ_TO_ME;
            } else if(view.getId() == R.id.button_auto_play) {
                readingMode = ReadingMode.AUTO_PLAY;
            } else if(view.getId() == R.id.button_read_myself) {
                readingMode = ReadingMode.READ_MYSELF;
            } else {
                // Only the three overlay buttons get this listener, so any other ID means the
                // layout and this code disagree.
                throw new RuntimeException("Unrecognised reading mode button with ID " + view.getId());
            }

            // Log analytics event.
            Analytics.instance.trackReadToMeChosen(story, readingMode);

            setReadingMode(readingMode);
            readingModeChosen = true;
            readingModeOverlay.setVisibility(View.GONE);
            // Playing as not user-initiated means READ_MYSELF starts nothing, while the other two
            // modes start the current page's audio at once.
            playPage(0, false);
        }
    }

    public ReaderPresenter(final FarFariaActivity activity, Story story, View toolbar, Bundle savedState, Boolean favorite) {
        this.activity = activity;
        this.app = activity.getAppComponent();
        this.story = story;
        this.audioPlayer = app.getPageAudioPlayer();
        // Registered here and removed in exitStory, so playback callbacks reach this presenter
        // until the story is exited.
        audioPlayer.addListener(this);

        // Initial favorite state.
        this.favorite = favorite;

        // Record this story as read.
        app.getStoryCache().addReadStory(story);

        // Check access to the full story.
        final SubscriptionManager purchases = app.getPurchases();

        // saveState writes this marker key; a bundle without it is treated as a fresh open and
        // counts a new read.
        if (savedState != null && savedState.getBoolean("rem_state_is_present", false)) {
            // Saved reader state is present, restore the overall reading state.
            canReadEntireStory = savedState.getBoolean("can_read_entire_story", purchases.isAllowed());
            paused = savedState.getBoolean("paused", paused);
            promoShown = savedState.getBoolean("psp_promo_shown", promoShown);
            position = savedState.getInt("position", position);
            progress = savedState.getInt("progress", progress);
            // Stored as an ordinal, so reordering the ReadingMode constants would restore a
            // different mode from older saved state.
            readingMode = ReadingMode.values()[savedState.getInt("reading_mode", readingMode.ordinal())];
            readingModeChosen = savedState.getBoolean("reading_mode_chosen", readingModeChosen);
            currentPageIndex = savedState.getInt("current_page_number", currentPageIndex);
        } else {
            // Either way, canReadEntireStory is settled before buildPages runs; when state is
            // restored, the saved value wins over the current purchase check, keeping the page
            // list the reader had.
            canReadEntireStory = purchases.isAllowed();
            // This is a new read, so record it.
            app.getAccounts().recordRead();

            // Record canonical open reading event.
            logReadEvent(Checkpoint.OPEN);

            // Record new book read.
            Analytics.instance.trackStoryStarted(story);

            // Save this story among the recently read ones.
            new RecentStoriesStore(app).addRecentStory(story);
        }

        // Build the pages list from the story (and the lock, if the story isn't
        // fully accessible to the user).
        buildPages(activity);

        // Set up UI.
        setupToolbar(toolbar.findViewById(R.id.toolbar), activity.getResources().getDimension(R.dimen.reader_toolbar_height));
        // The views are bound before the preloader is created with this presenter as its listener,
        // because its progress callbacks hide the loading overlay, move the toolbar and update the
        // mode overlay.
        setupReadingModeOverlay(toolbar.findViewById(R.id.reading_mode_overlay));
        setupLoadingOverlay(toolbar.findViewById(R.id.loading_overlay));
        setupNavigationButtons(toolbar);

        // Preload all page images and audio.
        preloader = new AssetPreloader(app, story, this);
        preloader.registerRequests();
        // Ensure first page is loaded by the preloader.
        preloader.requestPage(story.getStoryCard());
    }

    private void setupNavigationButtons(View toolbar) {
        nextButton = toolbar.findViewById(R.id.button_next);
        previousButton = toolbar.findViewById(R.id.button_previous);
    }

    @Deprecated
    public ReaderListener getViewListener() {
        return viewListener;
    }

    public ReadingMode getReadingMode() {
        return readingMode;
    }

    /**
     * Stories at LEVEL_P and LEVEL_1 get text half again as large.
     */
    public float getTextScale() {
        if (story.getAgeGroup() == StoryRecord.AgeGroup.LEVEL_P || story.getAgeGroup() == StoryRecord.AgeGroup.LEVEL_1) {
            return 1.5f;
        }

        return 1f;
    }

    public void goBack() {
        if (activity instanceof ReaderActivity) {
            ((ReaderActivity) activity).showReaderDialog();
        }
    }

    /**
     * Reports progress from position, the page now showing, rather than from the furthest page
     * reached.
     */
    public void exitStory() {
        // Record exit reading event.
        logReadEvent(Checkpoint.EXIT_STORY);

        // Notify analytics of user leaving the story.
        Analytics.instance.trackStoryExit(story, getProgressPercent());

        // Remove listener and notify the view listener.
        audioPlayer.removeListener(this);
        if(viewListener != null) {
            viewListener.onPlaybackPaused();
        }
    }

    public void toggleFavorite() {
        if (FarFariaActivity.getFarFariaEventListener() != null)
            FarFariaActivity.getFarFariaEventListener().onFavorite(story.getId());
        // The assignment inside the call flips the field and passes the new value, keeping the
        // field and both buttons in step; the event listener is told before the flip.
        setFavoriteActivated(this.favorite = !this.favorite);
    }

    public void toggleReadingChrome() {
        toggleToolbar();
        // Because any chrome toggle hides the mode overlay, a tap on the story card dismisses it
        // without choosing a mode, and readingModeChosen stays as it was.
        readingModeOverlay.setVisibility(View.GONE);
    }

    /**
     * Stops audio and falls back to READ_MYSELF with the mode overlay shown; the page index,
     * position and progress are left as they were.
     */
    public void restartStory() {
        stopAudio();
        setReadingMode(ReadingMode.READ_MYSELF);
        readingModeChosen = false;
        readingModeOverlay.setVisibility(View.VISIBLE);
        if (viewListener != null) {
            viewListener.onReadingModeChanged();
        }
    }

    /**
     * With repeat false, a tap in read-myself mode switches to read-to-me first. With repeat true,
     * the current page plays in the current mode, because playPage is called as user-initiated.
     */
    public void togglePlayback(boolean repeat) {
        if(audioPlayer.isPlaying()) {
            // Recorded so that later page turns in goToPage do not restart audio until the user
            // plays again.
            paused = true;
            stopAudio();
            updateAudioButton();
        } else {
            paused = false;
            if (getCurrentPage() instanceof ModelItem) {
                // On the end card, switch to read-to-me and notify the listener.
                setReadingMode(ReadingMode.READ_TO_ME);
                readingModeChosen = true;
                if (viewListener != null) {
                    viewListener.onReadingModeChanged();
                }
                return;
            }

            // Both branches pass user true, so playPage skips its mode check; the first branch
            // also commits the read-to-me choice and hides the mode overlay, as the overlay
            // buttons would.
            if (getReadingMode() == ReadingMode.READ_MYSELF && !repeat) {
                setReadingMode(ReadingMode.READ_TO_ME);
                readingModeChosen = true;
                readingModeOverlay.setVisibility(View.GONE);
                playPage(0, true);
            } else {
                playPage(0, true);
            }
        }
    }

    public void stopAudio() {
        // Called on every page change and on a pause; besides releasing the player, it resets the
        // audio button and tells the view listener that playback stopped.
        audioPlayer.release();
        audioButton.setActivated(false);
        if(viewListener != null) {
            viewListener.onPlaybackPaused();
        }
    }

    public void updateAudioButton() {
        audioButton.setActivated(audioPlayer.isPlaying());
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public int getPageCount() {
        return pages.size();
    }

    private void setupToolbar(View toolbar, float height) {
        this.toolbar = toolbar;
        // Truncated to whole pixels; this value sets how far the toolbar moves and how long each
        // move takes.
        toolbarHeight = (int)height;

        // Bind up the behaviour for the toolbar buttons.
        this.audioButton = toolbar.findViewById(R.id.button_audio_control);
        this.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback(false);
            }
        });
        // Sets the first button state from the player rather than assuming it is idle.
        updateAudioButton();

        this.favoriteButton = toolbar.findViewById(R.id.button_favorite);
        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
            }
        });

        setFavoriteActivated(favorite);

        View startOverButton = toolbar.findViewById(R.id.button_start_over);
        startOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartStory();
            }
        });
    }

    public void setFavoriteMirrorButton(ImageButton favoriteMirrorButton) {
        this.favoriteMirrorButton = favoriteMirrorButton;
        if (favoriteMirrorButton != null) {
            // Copies the main button's state, so setupToolbar must have run first, which the
            // constructor ensures.
            favoriteMirrorButton.setActivated(favoriteButton.isActivated());
        }
    }

    private int getProgressPercent() {
        // Example: position 3 of 12 spreads gives round(0.25 * 100) = 25. Pages outside the story
        // leave position unchanged, so they repeat the last value.
        return Math.round((float)position / story.getSpreadCount() * 100f);
    }

    public void setReadingMode(ReadingMode readingMode) {
        this.readingMode = readingMode;
    }

    private void buildPages(FarFariaActivity activity) {
        // This local array shadows the field of the same name; this.pages is the reader's list.
        BasePage[] pages = story.getPages();

        this.pages.add(story.getStoryCard());

        if (canReadEntireStory) {
            // Full access to story.
            Collections.addAll(this.pages, story.getPages());
            // Trailing end card, which goToPage uses to show the purchase promo and the rating
            // prompt.
            this.pages.add(new ModelItem(story, app.getPurchases()));

            // Load the story's records unless this is a free trial build.
            if (!BuildFlags.isFreeTrial) {
                app.getAuth().getOrCreate(StoriesLoader.class, StoriesLoader.ofStory(story));
            }
        } else {
            // Partial story only: work out how much we can give out.
            int limit = app.getPurchases().getDeviceLimit();
            // Any non-zero device limit gives only the first story page before the lock.
            int range = 1;
            // Example: with 9 story pages, a zero limit gives floor(8 * 0.5) = 4 free pages; with
            // no pages the range is -1 and the loop adds nothing.
            if (limit == 0) {
                // With a zero limit, give out half of the story's pages.
                range = (int)Math.floor(((float)(pages.length - 1) * 0.5f));
            }

            for (int i = 0; i < range; ++i) {
                // Guards against a range larger than the page count, which happens when the limit
                // is non-zero and the story has no pages.
                if (i < pages.length) {
                    this.pages.add(pages[i]);
                }
            }

            // Add the lock.
            this.pages.add(new ViewItem(Analytics.SubscribeViewSource.TAKEOVER));
        }
    }

    private void setupReadingModeOverlay(View overlay) {
        this.readingModeOverlay = overlay;
        this.readingModeOverlay.findViewById(R.id.button_read_to_me).setOnClickListener(readingModeClickListener);
        this.readingModeOverlay.findViewById(R.id.button_read_myself).setOnClickListener(readingModeClickListener);
        this.readingModeOverlay.findViewById(R.id.button_auto_play).setOnClickListener(readingModeClickListener);
    }

    /**
     * Keeps the mirror button, if one was set, in step with the toolbar button.
     */
    private void setFavoriteActivated(boolean favorite) {
        this.favoriteButton.setActivated(favorite);
        if (favoriteMirrorButton != null) {
            favoriteMirrorButton.setActivated(favorite);
        }
    }

    @Override public void onStarted(MediaListItem item) {
        if (viewListener != null) {
            viewListener.onPlaybackReady();
        }
    }

    /**
     * Only AUTO_PLAY asks the view listener to move on; without a listener, nothing advances.
     */
    @Override public void onCompleted(MediaListItem page) {
        audioButton.setActivated(false);

        if(viewListener != null) {
            viewListener.onPlaybackPaused();

            if (getReadingMode() == ReadingMode.AUTO_PLAY) {
                viewListener.onPlayNext();
            }
        }
    }

    @Override public void onPaused(MediaListItem page) {

    }

    public void goToPageIndex(int index) {
        // An index outside the page list throws IndexOutOfBoundsException from ArrayList.get.
        goToPage(getPage(index));
    }

    private void setupLoadingOverlay(RelativeLayout loadingOverlay) {
        this.loadingOverlay = loadingOverlay;
        this.loadingText = loadingOverlay.findViewById(R.id.loading_text);
    }

    private void showLoading(String text) {
        this.loadingText.setText(text);
        this.loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void moveToPage(ListItem target) {
        // Firstly, find the provided card index.
        int realIndex = -1;
        // Compares by identity and keeps scanning, so if the same object appears twice the last
        // index wins.
        for (int i = 0; i < pages.size(); ++i) {
            if (target == getPage(i)){
                realIndex = i;
            }
        }

        // Match a story page to find the corresponding position.
        int position = -1;
        BasePage[] pages = story.getPages();
        for (int i = 0; i < pages.length; ++i) {
            // Items not found in story.getPages() leave position at -1.
            if (target == pages[i]) {
                // Position counts story pages from 1.
                position = i + 1;
            }
        }

        if (realIndex < 0) {
            throw new RuntimeException("Reader has turned to page that isn't present in the active 'book'.");
        }

        this.currentPageIndex = realIndex;
        // Such items update only the page index; position, progress and the analytics below are
        // untouched.
        if (position < 0)
            return;

        this.position = position;

        // Derive reading analytics data.
        if (position > this.progress) {
            // Example: with 10 spreads, moving from progress 4 to position 5 takes 0.4 to 0.5 and
            // fires the midpoint events; a later move to position 10 crosses 1.0 and reports the
            // finish.
            float oldPosition = (float)this.progress / story.getSpreadCount();
            float newPosition = (float)this.position / story.getSpreadCount();

            // Progress is updated before the checks, and because it only rises, each threshold is
            // crossed at most once per read.
            this.progress = this.position;

            // Have we passed the midpoint? or finished the story?
            if (oldPosition < 0.5d && newPosition >= 0.5d) {
                // Record canonical midpoint event.
                logReadEvent(Checkpoint.MIDPOINT);

                // Record midpoint read reading event.
                Analytics.instance.trackMidpointRead(story);

                // Register an open when the midpoint is reached.
                app.getAccounts().recordOpen();
            }

            if (oldPosition < 1.0 && newPosition >= 1.0) {
                // Record story completed event.
                Analytics.instance.trackStoryFinished(story);
            }
        }
    }

    private void updateNavigationButtons() {
        // The buttons show only in builds with the noPurchases flag set; otherwise they are hidden
        // and no fading is done.
        if (!BuildFlags.noPurchases) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            return;
        } else {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }

        boolean atStart = getCurrentPageIndex() == 0;
        boolean atEnd = getCurrentPageIndex() == pages.size() - 1;

        // On the first and last pages, back is faded out; forward is faded out only on the last.
        // Example: with 5 pages, index 4 fades out both.
        boolean canGoBack = !atStart && !atEnd;
        boolean canGoForward = !atEnd;

        fadeView(previousButton, canGoBack ? 1f : 0f);
        fadeView(nextButton, canGoForward ? 1f : 0f);
    }

    private void playPage(int delay, boolean user) {
        final ListItem page = getCurrentPage();
        // Automatic calls play only in READ_TO_ME or AUTO_PLAY; user-initiated calls play in any
        // mode.
        if(!user && getReadingMode() != ReadingMode.READ_TO_ME && getReadingMode() != ReadingMode.AUTO_PLAY)
            return;

        // Ensure preloading is running.
        preloader.start();

        if (page instanceof MediaListItem) {
            MediaListItem audio = (MediaListItem)page;
            // A media page without available audio plays nothing and shows no loading overlay.
            if (!audio.isAvailable()) {
                return;
            }

            // Check if the page has preloaded - if it hasn't, show a loading indicator and cue it
            // up.
            if (!preloader.isLoaded(audio)) {
                // A later request replaces this one, so only the latest page is played once its
                // clips finish loading.
                pendingAudio = audio;
                showLoading("Loading audio...");
            } else {
                audioButton.setActivated(true);
                // The delay goes straight to the player; goToPage passes 500, and the other
                // callers pass 0.
                audioPlayer.play(audio, delay);
            }
        }
    }

    private void goToPage(final ListItem page) {
        final ListItem oldPage = getCurrentPage();
        // The old page is captured before moving, so audio is stopped and restarted only when the
        // page actually changes.
        moveToPage(page);
        if(page != oldPage) {
            stopAudio();

            if(!paused)
                playPage(500, false);
        }

        updateReadingModeOverlay();
        updateNavigationButtons();

        // The lock page gets a full-screen subscription view added to the loading overlay, and the
        // overlay's close button is brought in front of it.
        if (page instanceof ViewItem) {
            SubscriptionPromoView promoView = new SubscriptionPromoView(loadingOverlay.getContext());
            promoView.setOnSubscribedRunnable(new Runnable() {
                @Override
                public void run() {
                    // After subscribing, a ReaderActivity shows the story again; other activities
                    // do nothing here.
                    if (activity instanceof ReaderActivity) {
                        ((ReaderActivity) activity).showStory();
                    }
                }
            });

            loadingOverlay.addView(promoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            loadingOverlay.setVisibility(View.VISIBLE);

            final View closeButton = loadingOverlay.findViewById(R.id.button_close_takeover);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.bringToFront();

            // The takeover layout follows the orientation at the moment the lock page is reached.
            boolean portrait = loadingOverlay.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            promoView.setup(app.getPurchases(), activity.getBillingHelper(), app.getPromoPageManager(), portrait ? PromoWebView.PromoMode.TAKEOVER_PORTRAIT : PromoWebView.PromoMode.TAKEOVER_LANDSCAPE);

            ViewItem upsellCard = (ViewItem) page;
            Analytics.SubscribeViewSource source = upsellCard.getSource();

            // Track analytics.
            Analytics.instance.trackSubscriptionPageViewed(source);
        }

        if (page instanceof ModelItem) {
            // End of book. Prompt them for purchase.
            if ((BuildFlags.isDefaultPlay || BuildFlags.isAmazon) && promoEnabled) {
                // Shown only to users without paid access, and at most once per read because of
                // promoShown.
                if (!promoShown && !app.getPurchases().hasPaidAccess()) {
                    new PspPromoDialog(this.activity, new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openSub")).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    }, activity.getBillingHelper().getState().getPrevious()).show();
                    promoShown = true;
                }
            }

            if (BuildFlags.isGooglePlayBuild()) {
                // Show the rating prompt if the user is engaged enough.
                boolean showRating = false;
                // Either condition is enough: two or more opens today, or two or more stories in
                // the read cache.
                if (app.getAccounts().getOpenCountToday() >= 2) {
                    showRating = true;
                }

                if (app.getStoryCache().getReadStories().size() >= 2) {
                    showRating = true;
                }

                if (showRating) {
                    RatingPrompt.scheduleRatingPrompt(activity);
                }
            }
        }

        // Each page turn ends with the toolbar hidden, partly or fully depending on the new page.
        hideToolbar();
    }

    private void hideLoadingOverlay() {
        loadingOverlay.setVisibility(View.GONE);
    }

    @Override public void onProgress(int current, int total, boolean rootAssetLoaded) {
        if (rootAssetLoaded) {
            Log.d("REM", String.format(Locale.getDefault(), "%d/%d artworks preloaded", current, total));
            // Example: with 20 artworks the overlay goes away at the fifth, and with 3 artworks at
            // the third; the flag makes this run once.
            if (preloading && (current == total || current > 4)) {
                // Initial threshold met: hide the loading overlay and show the first card.
                preloading = false;
                hideLoadingOverlay();
                hideToolbar();
                updateReadingModeOverlay();
            }
        } else {
            Log.d("REM", String.format(Locale.getDefault(), "Preloading artwork failed after %d/%d loaded.", current, total));
            // On failure, the overlay is hidden without clearing preloading, so the mode overlay
            // stays down and the toolbar keeps hiding fully on the story card.
            hideLoadingOverlay();
        }
    }

    @Override public void onPageProgress(MediaListItem item, int loaded, int total, boolean available) {
        if (available) {
            Log.d("REM", String.format(Locale.getDefault(), "%d/%d audio clips preloaded", loaded, total));
        } else {
            Log.d("REM", String.format(Locale.getDefault(), "Preloading audio clips failed after %d/%d loaded.", loaded, total));
        }

        // Identity check against the page playPage was waiting for; progress for other pages is
        // only logged.
        if (pendingAudio == item) {
            pendingAudio = null;

            // Take the player out of its "loading" state.
            hideLoadingOverlay();

            if (available) {
                // Replayed as automatic, so if the mode was switched to READ_MYSELF in the
                // meantime, nothing plays.
                playPage(0, false);
            } else {
                showError("Audio for this page could not be downloaded. Please check your internet connection!");
                // Falling back to READ_MYSELF stops later page turns from trying to play audio.
                setReadingMode(ReadingMode.READ_MYSELF);
            }
        }
    }

    private void updateReadingModeOverlay() {
        // The mode overlay appears only on the story card, only after initial preloading, and only
        // while no mode has been chosen for this read.
        if (getCurrentPage() instanceof StoryCard && !preloading) {
            this.readingModeOverlay.setVisibility(readingModeChosen ? View.GONE : View.VISIBLE);
        } else {
            this.readingModeOverlay.setVisibility(View.GONE);
        }
    }

    private void logReadEvent(Checkpoint checkpoint) {
        // Sends the checkpoint's ordinal and the progress percentage as strings, so reordering the
        // Checkpoint constants changes the values reported.
        if (FarFariaActivity.getFarFariaEventListener() != null)
            FarFariaActivity.getFarFariaEventListener().onRead(story.getId(), Integer.toString(getProgressPercent()),
                Integer.toString(checkpoint.ordinal()));
    }

    private void showToolbar() {
        ListItem item = getCurrentPage();
        // On the lock and the end card, even showing keeps the toolbar fully above the screen,
        // while toolbarVisible still becomes true.
        animateToolbar(item instanceof ViewItem || item instanceof ModelItem ? -toolbarHeight : 0);
        toolbarVisible = true;
    }

    private void hideToolbar() {
        // On the story card, the toolbar is only partially hidden.
        int height = -toolbarHeight;
        if (getCurrentPage() instanceof StoryCard && !preloading) {
            // The int height takes the truncated product: a 100 pixel toolbar moves to -48,
            // leaving 52 pixels of it on screen.
            height *= 0.48;
        }
        animateToolbar(height);
        toolbarVisible = false;
    }

    private void toggleToolbar() {
        if (toolbarVisible) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    private void animateToolbar(float to) {
        float from = toolbar.getY();
        if (from == to)
            return;

        float delta = Math.abs(to - from);
        float total = toolbarHeight * 2;

        // Duration scales with distance, so a full toolbar height takes 500 ms; moving a 100 pixel
        // toolbar from 0 to -48 takes 48 * 1000 / 200 = 240 ms.
        long duration = (long)(delta * 1000f / total);
        toolbar.animate().y(to).setDuration(duration);
    }

    private void fadeView (View view, float alpha) {
        view.animate().alpha(alpha).setDuration(200);
    }

    private void showError(String message) {
        // The dialog is skipped while the activity is paused or finishing, so the message is
        // dropped in those states.
        if (!activity.isPaused() && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(message).show();
        }
    }

    public ListItem getPage(int pageIndex) {
        return pages.get(pageIndex);
    }

    public ListItem getCurrentPage() {
        // Returns null past the end of the list, and the instanceof checks on that null then
        // simply fail.
        return currentPageIndex < pages.size() ? pages.get(currentPageIndex) : null;
    }

    public void saveState(Bundle bundle) {
        bundle.putBoolean("can_read_entire_story", canReadEntireStory);
        bundle.putInt("reading_mode", readingMode.ordinal());
        bundle.putBoolean("reading_mode_chosen", readingModeChosen);
        bundle.putBoolean("paused", paused);
        bundle.putBoolean("psp_promo_shown", promoShown);
        bundle.putInt("position", position);
        bundle.putInt("progress", progress);
        bundle.putInt("current_page_number", currentPageIndex);
        // Written so the constructor can tell saved reader state apart from an unrelated bundle;
        // the other keys must match the ones read there.
        bundle.putBoolean("rem_state_is_present", true);
    }

    public void setListener(ReaderListener listener) {
        // Holds a single listener: a new one replaces the old, and null silences the callbacks.
        this.viewListener = listener;
    }
}
