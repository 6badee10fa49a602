/*
 * Shows a story's pages as a book in which a drag, fling, tap or presenter event turns the page
 * with a 3D rotation. The fragment keeps one scroll offset between -1 and 1 and passes each change
 * through setOffset to two PageHolders, which rotate, fade and shade their page views to match. In
 * portrait the left holder does nothing and a single combined holder does all the drawing. A turn
 * is played by a ValueAnimator that ends in setCurrentPage, which settles on targetPage, rebuilds
 * each holder's previous, current and next views and resets the offset to 0. onAttach must run
 * before onCreateView, because the presenter it fetches supplies the page count, the pages and the
 * starting index.
 */
package com.dorlero.farfaria.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.PageAudioPlayer;
import com.dorlero.farfaria.core.ReaderPresenter;
import com.dorlero.farfaria.core.RequestHelper;
import com.dorlero.farfaria.bookshelf.ListItem;
import com.dorlero.farfaria.bookshelf.ModelItem;
import com.dorlero.farfaria.bookshelf.ViewItem;
import com.dorlero.farfaria.catalog.model.BasePage;
import com.dorlero.farfaria.catalog.model.StoryCard;
import com.dorlero.farfaria.helpers.LayoutUtils;
import com.dorlero.farfaria.views.BlackBackgroundView;
import com.dorlero.farfaria.views.HorizontalPanView;
import com.dorlero.farfaria.views.pageview.AbstractPageView;
import com.dorlero.farfaria.views.pageview.CoverPageView;
import com.dorlero.farfaria.views.pageview.PostStoryPageView;
import com.dorlero.farfaria.views.pageview.StoryPageView;
import com.dorlero.farfaria.views.pageview.SubscriptionTakeoverPageView;

import java.util.HashSet;
import java.util.Set;

/**
 * Reader view for reading book pages.
 */
public class PagingFragment extends FarFariaFragment
        implements ReaderPresenter.ReaderListener, HorizontalPanView.PanListener {

    /**
     * Current turn offset. It is NaN until the first setCurrentPage, and after that it lies
     * between -1 and 1, whether clamped from a drag or animated.
     */
    public float getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Which half of the spread a holder draws. LEFT pages hinge on their right edge and treat the
     * lower index as previous. RIGHT and COMBINED pages hinge on their left edge and use the
     * reverse order; COMBINED is the lone full-width holder in portrait.
     */
    public enum PageSide {
        LEFT, RIGHT, COMBINED,
    }

    /**
     * The running turn animation, or null when settled; onDown checks it to tell whether a turn is
     * in flight.
     */
    private ValueAnimator animator;
    /**
     * Parent handed to onCreateView; its width scales drag deltas, sizes pages and places the tap
     * zones.
     */
    private ViewGroup container;
    private HorizontalPanView panView;
    /**
     * Read once from the configuration in onCreateView, then used by layout, scrolling, flings and
     * taps.
     */
    private boolean landscape;
    private PageHolder leftHolder;
    private PageHolder rightHolder;

    /**
     * Contract between the fragment and one half of the spread: the slot setters stage pages,
     * onScroll draws the shared offset and dispatchTouch forwards a tap.
     */
    interface PageHolder {
        void setCurrentPage(int position);
        void setPreviousPage(int position);
        void setNextPage(int position);
        void onGlobalLayout();
        void onScroll(float v);
        void dispatchTouch(MotionEvent event);
    }

    /**
     * True for indices 0 through getPageCount()-1. For example, with 12 pages, 11 is valid while
     * 12 and -1 are not.
     */
    private boolean isValidPage(int page) {
        return page < presenter.getPageCount() && page >= 0;
    }

    /**
     * Stands in for the left half in portrait, so the fragment can call both holders without
     * checking orientation.
     */
    private class NullPageHolder implements PageHolder {
        @Override
        public void setCurrentPage(int position) {}

        @Override
        public void setPreviousPage(int position) {
        }

        @Override
        public void setNextPage(int position) {
        }

        @Override
        public void onGlobalLayout() {
        }

        @Override
        public void onScroll(float v) {
        }

        @Override
        public void dispatchTouch(MotionEvent event) {
        }
    }

    /**
     * Draws one half of the spread with three page views and two black shades. From the bottom,
     * the z-order is previous view, front shade, current view, back shade, next view. The front
     * shade darkens the page revealed under the turning current page, and the back shade darkens
     * the current page as the next one lands on it.
     */
    private class SidePageHolder implements PageHolder {
        final ViewGroup container;
        final PageSide side;
        final BlackBackgroundView frontShade;
        final BlackBackgroundView backShade;

        /**
         * Each shade is added once and kept for the holder's life; afterwards only its z-order and
         * alpha change.
         */
        SidePageHolder(ViewGroup container, PageSide side) {
            this.container = container;
            this.side = side;
            frontShade = new BlackBackgroundView(getActivity());
            backShade = new BlackBackgroundView(getActivity());
            container.addView(frontShade, LayoutUtils.createFullSizeParams());
            container.addView(backShade, LayoutUtils.createFullSizeParams());
        }

        /**
         * What a slot holds depends on the side. For LEFT, previous is page-1 and next is page+1;
         * for RIGHT and COMBINED, previous is page+1 and next is page-1. A slot is null at a story
         * edge.
         */
        AbstractPageView previousView;
        AbstractPageView currentView;
        AbstractPageView nextView;

        /**
         * Gathers the non-null slots so setCurrentPage can diff the old views against the new ones
         * by identity.
         */
        private Set<AbstractPageView> collectViews() {
            Set<AbstractPageView> ret = new HashSet<>();
            if (previousView != null) {
                //noinspection ConstantConditions
                ret.add(previousView);
            }
            if (currentView != null) {
                //noinspection ConstantConditions
                ret.add(currentView);
            }
            if (nextView != null) {
                ret.add(nextView);
            }
            return ret;
        }

        /**
         * Reuses a view already held for the index, so a page that moves between slots keeps its
         * state. Otherwise it builds a view chosen by the item's class and sizes it; an item of
         * any other class throws.
         */
        private AbstractPageView getOrCreateView(int position) {
            final ListItem item = presenter.getPage(position);
            if (previousView != null && previousView.pageIndex == position) {
                return previousView;
            }
            if (currentView != null && currentView.pageIndex == position) {
                return currentView;
            }
            if (nextView != null && nextView.pageIndex == position) {
                return nextView;
            }
            AbstractPageView ret;
            if (item instanceof StoryCard) {
                ret = new CoverPageView(getActivity(), requestHelper, (StoryCard) item, presenter, side);
            } else if (item instanceof BasePage) {
                ret = new StoryPageView(getActivity(), (BasePage) item, requestHelper, audioPlayer,
                        textScale, presenter, side);
            } else if (item instanceof ModelItem) {
                ret = new PostStoryPageView(getFarFariaActivity(), imageLoader, requestHelper,
                        (ModelItem) item, presenter, side);
            } else if (item instanceof ViewItem) {
                ret = new SubscriptionTakeoverPageView(getActivity(), (ViewItem) item, side);
            } else {
                throw new RuntimeException("Don't know how to make a page view for " + item);
            }
            // Stored so later calls can find this view by its index.
            ret.pageIndex = position;
            layoutPage(ret);
            return ret;
        }

        /**
         * Replaces only the next slot; showPage uses it to put a target page in place before a
         * jump. If the view is new, the old next view is removed and released, and the new one is
         * appended, which puts it on top.
         */
        @Override
        public void setNextPage(int position) {
            AbstractPageView currentNext = nextView;
            nextView = getOrCreateView(position);

            if (currentNext != nextView) {
                if (currentNext != null) {
                    container.removeView(currentNext);
                    currentNext.release();
                }
                container.addView(nextView);
            }
        }

        @Override
        public void setCurrentPage(int position) {
            // Snapshot of the views held before the move, diffed below against the new slots.
            Set<AbstractPageView> before = collectViews();
            // For example, on page 4 LEFT gets previous 3 and next 5, while RIGHT and COMBINED get
            // previous 5 and next 3.
            int previousPosition = position + (isLeftSide() ? -1 : 1);
            AbstractPageView newPrevious = isValidPage(previousPosition) ? getOrCreateView(previousPosition) : null;
            AbstractPageView current = getOrCreateView(position);

            int nextPosition = position + (isLeftSide() ? 1 : -1);
            AbstractPageView newNext = isValidPage(nextPosition) ? getOrCreateView(nextPosition) : null;
            previousView = newPrevious;
            currentView = current;
            nextView = newNext;
            Set<AbstractPageView> after = collectViews();
            // Views that no longer fill any slot are detached and released.
            for (AbstractPageView view : before) {
                if (!after.contains(view)) {
                    container.removeView(view);
                    view.release();
                }
            }
            // Views entering any slot get onAttach before they are added.
            for (AbstractPageView view : after) {
                if (!before.contains(view)) {
                    view.onAttach();
                    container.addView(view);
                }
            }
            // Restacks the shades and pages into the holder's fixed z-order, since the addView
            // calls above left new views on top.
            frontShade.bringToFront();
            if (currentView != null) {
                currentView.bringToFront();
            }
            backShade.bringToFront();
            if (nextView != null) {
                nextView.bringToFront();
            }
        }

        /**
         * Called once layout has given the container a size; views built before then were sized
         * from a zero width and height.
         */
        @Override
        public void onGlobalLayout() {
            layoutPage(previousView);
            layoutPage(currentView);
            layoutPage(nextView);
        }

        /**
         * Replays the tap as a synthetic down followed by an up on the current page, so its
         * children receive a complete press.
         */
        @Override
        public void dispatchTouch(MotionEvent event) {
            event.setAction(MotionEvent.ACTION_DOWN);
            currentView.dispatchTouchEvent(event);
            event.setAction(MotionEvent.ACTION_UP);
            currentView.dispatchTouchEvent(event);
        }

        private boolean isLeftSide() {
            return side == PageSide.LEFT;
        }

        /**
         * Alpha 0 hides the view instead of drawing it fully transparent; any other value shows
         * the view at that opacity.
         */
        private void setViewAlpha(View view, float alpha) {
            if (view == null) {
                return;
            }
            if (alpha == 0) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(alpha);
            }
        }

        /**
         * The alpha argument only picks visibility, with 0 hiding the view. Rotation 0..1 maps to
         * 0..90 degrees about the spine, positive for LEFT and negative otherwise; for example,
         * 0.5 on the right gives -45.
         */
        private void setViewRotation(View view, float alpha, float rotation) {
            if (view == null) {
                return;
            }
            if (alpha == 0) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setRotationY((isLeftSide() ? 90 : -90) * rotation);
            }
        }

        /**
         * LEFT negates the offset so that a forward turn reads the same way on both halves. Across
         * 0..0.5 the current page swings to edge-on while the front shade over the page beneath
         * fades away. Across -0.5..-1 the next page swings from edge-on to flat while the back
         * shade darkens the current page. In landscape, a forward turn from 0 to 1 runs the right
         * half through the first range and then the negated left half through the second.
         */
        @Override
        public void onScroll(float v) {
            if (side == PageSide.LEFT) {
                v = -v;
            }
            if (v > 0.5) {
                // This is the 'settled' position for this page.
                setViewRotation(previousView, 1, 0);
                setViewAlpha(frontShade, 0);
                setViewAlpha(currentView, 0);
                setViewAlpha(backShade, 0);
                setViewAlpha(nextView, 0);
            } else if (v > 0) {
                // light fading in of the next page, mostly the front page fading out
                float mu = v * 2;
                setViewRotation(previousView, 1, 0);
                setViewAlpha(frontShade, 1 - mu);
                setViewRotation(currentView, 1, mu);
                setViewAlpha(backShade, 0);
                setViewAlpha(nextView, 0);
            } else if (v > -0.5) {
                // mostly just showing current page
                setViewAlpha(previousView, 0);
                setViewAlpha(frontShade, 0);
                setViewRotation(currentView, 1, 0);
                setViewAlpha(backShade, 0);
                setViewAlpha(nextView, 0);
            } else {
                // For example, v -0.8 gives mu 0.6: the back shade is at alpha 0.6 and the next
                // page is rotated 0.4 of the way, or 36 degrees.
                float mu = -(v + 0.5f) * 2;
                setViewAlpha(previousView, 0);
                setViewAlpha(frontShade, 0);
                setViewRotation(currentView, 1, 0);
                setViewAlpha(backShade, mu);
                setViewRotation(nextView, 1, 1 - mu);
            }
        }

        /**
         * Replaces only the previous slot for a jump. A new view goes in at index 0 so it sits
         * beneath everything else, where the revealed page belongs.
         */
        @Override
        public void setPreviousPage(int position) {
            AbstractPageView currentPrevious = previousView;
            previousView = getOrCreateView(position);

            if (currentPrevious != previousView) {
                if (currentPrevious != null) {
                    container.removeView(currentPrevious);
                    currentPrevious.release();
                }
                container.addView(previousView, 0);
            }
        }

        /**
         * Sizes a page to the container and aligns LEFT pages against the spine. It hinges the
         * rotation on the spine edge at mid-height. Null is ignored so that empty slots can be
         * passed in.
         */
        private void layoutPage(AbstractPageView pageView) {
            if (pageView == null) {
                return;
            }
            // True book pages are slightly taller than wide;
            // we calculate width at 103px wide for every 156px in height.
            int pageHeight = container.getHeight();
            int pageWidth = container.getWidth();
            if (isLandscape() && pageView.isPageTurnable()) {
                // For example, a height of 1200 gives a width of floor(792.48) = 792. In portrait,
                // and for pages that do not turn, the page keeps the full container width.
                pageWidth = (int) Math.floor(container.getHeight() * 0.6604F);
            }
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(pageWidth, pageHeight);
            if (isLeftSide()) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            pageView.setLayoutParams(layoutParams);
            // The camera distance scales with the container width, so 1920 gives 57600; a larger
            // distance softens the perspective of the 90-degree swing.
            pageView.setCameraDistance(container.getWidth() * 30);
            pageView.setPivotY(pageHeight / 2);
            pageView.setPivotX(isLeftSide() ? pageWidth : 0);
        }
    }

    private boolean isLandscape() {
        return landscape;
    }

    private RequestHelper requestHelper;
    private PageAudioPlayer audioPlayer;
    private ImageLoader imageLoader;

    /**
     * The page the holders are settled on; only setCurrentPage changes it.
     */
    private int currentPage;

    /**
     * The page an in-flight turn will settle on; showPage and onFling set it before animating.
     */
    private int targetPage;
    private ReaderPresenter presenter;

    /**
     * Read once when the view is created and handed to each new story page view.
     */
    private float textScale;
    private float scrollOffset = Float.NaN;

    /**
     * True while the current page is a ViewItem; taps outside the turn zones then go to the page
     * instead of toggling the reading chrome.
     */
    private boolean interceptTouch = false;

    /**
     * Lets the screen sleep once audio pauses; skipped if the fragment is detached.
     */
    @Override
    public void onPlaybackPaused() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Re-sizes every held view once the layout has real dimensions.
     */
    @Override
    public void onGlobalLayoutReady() {
        leftHolder.onGlobalLayout();
        rightHolder.onGlobalLayout();
    }
    /**
     * Requires the activity to supply the presenter and registers this fragment as its listener;
     * onCreateView relies on the presenter set here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof ReaderPresenter.ReaderProvider)) {
            throw new RuntimeException("The activity must provide a ReadingExperienceManager to " +
                    "PagingFragment via the ReadingExperienceManagerProvider interface." +
                    "(Otherwise the PagingFragment doesn't know what story to display)");
        }
        final ReaderPresenter.ReaderProvider provider = (ReaderPresenter.ReaderProvider) activity;
        presenter = provider.getReader();
        presenter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AppContext app = getFarFariaApp();
        if (app == null) {
            throw new RuntimeException("Couldn't get application in PagingFragment#onCreateView()");
        }

        Configuration configuration = getResources().getConfiguration();
        landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Kept for the width-based maths in scrolling, page layout and tap handling.
        this.container = container;
        imageLoader = app.getSession().getImageLoader();
        audioPlayer = app.getPageAudioPlayer();
        requestHelper = app.getRequestHelper();

        textScale = presenter.getTextScale();
        panView = (HorizontalPanView) inflater.inflate(
                R.layout.fragment_paging, container, false);
        assert panView != null;
        panView.setListener(this);

        // Landscape shows a two-page spread; portrait uses one combined holder and a no-op left
        // holder.
        if (isLandscape()) {
            leftHolder = new SidePageHolder((ViewGroup) panView.findViewById(R.id.page_holder_left),
                    PageSide.LEFT);
            rightHolder = new SidePageHolder((ViewGroup) panView.findViewById(R.id.page_holder_right),
                    PageSide.RIGHT);
        } else {
            leftHolder = new NullPageHolder();
            rightHolder = new SidePageHolder((ViewGroup) panView.findViewById(R.id.page_holder_right),
                    PageSide.COMBINED);
        }

        // The presenter's own index is sent back to it. setCurrentPage has to come after panView
        // and both holders exist, because it uses them.
        int index = presenter.getCurrentPageIndex();
        presenter.goToPageIndex(index);
        setCurrentPage(index);

        listenForGlobalLayout(panView);
        return panView;
    }

    /**
     * Turns to any page, adjacent or not, by placing it in the slot the turn reveals and then
     * animating. Going forward, that is the left holder's next slot and the right holder's
     * previous slot, both on the page+1 side; going backward mirrors this. A forward turn takes
     * 200 ms and a backward turn 400 ms.
     */
    public void showPage(int position) {
        if (position == currentPage) {
            return;
        }
        targetPage = position;
        final boolean forward = position > currentPage;
        long duration = forward ? 200 : 400;
        if (forward) {
            leftHolder.setNextPage(targetPage);
            rightHolder.setPreviousPage(targetPage);
        } else {
            leftHolder.setPreviousPage(targetPage);
            rightHolder.setNextPage(targetPage);
        }
        float startOffset = 0;
        float endOffset;
        // In portrait, a backward turn starts at -0.5, where the current page lies flat and the
        // incoming one is edge-on, and a forward turn ends at 0.6, just past edge-on. Landscape
        // sweeps from 0 to ±1.
        if (!isLandscape()) {
            startOffset = forward ? 0 : -0.5f;
            endOffset = forward ? 0.6f : -1.0f;
        } else {
            endOffset = forward ? 1.0f : -1.0f;
        }
        animateOffsetTo(startOffset, endOffset, duration);
    }

    /**
     * Advances one page when a next page exists.
     */
    @Override
    public void onPlayNext() {
        if (isValidPage(currentPage + 1)) {
            showPage(currentPage + 1);
        }
    }

    /**
     * A touch during a turn cancels the animation and snaps straight to the target page. The
     * offset is then reset so a fresh drag can start.
     */
    @Override
    public void onDown() {
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
            setCurrentPage(targetPage);
        }
        onScrollDelta(0);
    }

    /**
     * Moves back one page when one exists.
     */
    @Override
    public void onStopped() {
        if (isValidPage(currentPage - 1)) {
            showPage(currentPage - 1);
        }
    }

    /**
     * Returns to the first page; showPage does nothing if it is already showing.
     */
    @Override
    public void onReadingModeChanged() {
        this.showPage(0);
    }

    @Override
    public void onProgressChanged(int pageIndex) {
        this.showPage(pageIndex);
    }

    /**
     * Converts drag distance into an offset as a fraction of the container width. Portrait halves
     * it and shifts negative values down by 0.5 so backward drags fall in -0.5..-1: deltaX of
     * -0.5×width gives -0.75, and +0.4×width gives 0.2. Clamping blocks backward offsets on the
     * first page and forward offsets on the last.
     */
    @Override
    public void onScrollDelta(float deltaX) {
        float offset = deltaX / container.getWidth();
        if (!isLandscape()) {
            offset *= 0.5;
            if (offset < 0) {
                offset -= 0.5;
            }
        }
        if (!isValidPage(currentPage - 1)) {
            setOffset(clamp(offset, 0f, 1f));
        } else if (!isValidPage(currentPage + 1)) {
            setOffset(clamp(offset, -1f, 0f));
        } else {
            setOffset(clamp(offset, -1f, 1f));
        }
    }

    /**
     * Picks a settle direction. A fast fling commits only if the offset already leans its way:
     * negative velocity with a positive offset goes forward, and positive velocity with a negative
     * offset goes back. Any other fast fling springs back to 0. A slow release in landscape turns
     * once the offset is past ±0.5.
     */
    @Override
    public void onFling(float velocity) {
        int direction;
        long duration;

        float flingThreshold = getResources().getDimension(R.dimen.fragment_reader_swipe_velocity_threshold);
        float absVelocity = Math.abs(velocity);
        if (absVelocity >= flingThreshold) {
            if (velocity < 0) {
                if (scrollOffset > 0) {
                    direction = 1;
                    duration = 200;
                } else {
                    direction = 0;
                    duration = 400;
                }
            } else {
                if (scrollOffset < 0) {
                    direction = -1;
                    duration = 400;
                } else {
                    direction = 0;
                    duration = 200;
                }
            }
        } else {
            if (isLandscape()) {
                direction = 0;
                duration = 400;
                if (getScrollOffset() > 0.5) {
                    direction = 1;
                    duration = 400;
                } else if (getScrollOffset() < -0.5) {
                    direction = -1;
                    duration = 400;
                }
            } else {
                direction = 0;
                duration = 400;
                // Portrait turns span 0 to 0.5 forward and -0.5 to -1 back; past half of either
                // the page turns.
                if (getScrollOffset() > 0.25) {
                    direction = 1;
                    duration = 200;
                } else if (getScrollOffset() < -0.75) {
                    direction = -1;
                    duration = 400;
                }
            }
        }
        // A direction toward a missing page is cancelled, so the animation springs back to 0
        // instead.
        if (!isValidPage(currentPage + direction)) {
            direction = 0;
        }
        if (currentPage + direction < 0) {
            direction = 0;
        }
        // The direction also serves as the end offset: 1, 0 or -1.
        targetPage = currentPage + direction;
        animateOffset(direction, duration);
    }

    static private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Settles on a page: rebuilds both holders' slots, turns on touch interception for ViewItem
     * pages and applies offset 0 to every view. scrollOffset is set to NaN first because NaN never
     * equals 0, so setOffset cannot skip the redraw the new views need.
     */
    public void setCurrentPage(int page) {
        currentPage = page;

        leftHolder.setCurrentPage(page);
        rightHolder.setCurrentPage(page);

        if (presenter.getPage(page) instanceof ViewItem) {
            interceptTouch = true;
        } else {
            interceptTouch = false;
        }
        panView.setInterceptTouchMode(interceptTouch);
        scrollOffset = Float.NaN;
        setOffset(0f);

        // The handler is null while the view is not attached; the collection request is then
        // skipped.
        final Handler handler = container.getHandler();
        if (handler != null) {
            handler.postDelayed(gcTask, 10);
        }
    }

    /**
     * Shared static request for a garbage collection, posted 10 ms after each page change.
     */
    private static Runnable gcTask = new Runnable() {
        @Override
        public void run() {
            Runtime.getRuntime().gc();
        }
    };

    /**
     * Jumps to the start offset without animating, then animates from there.
     */
    private void animateOffsetTo(float startOffset, float endOffset, long duration) {
        setOffset(startOffset);
        animateOffset(endOffset, duration);
    }

    /**
     * Tells the presenter the target first, then animates from the current offset. The end
     * listener settles on targetPage unless the fragment has lost its activity.
     */
    private void animateOffset(float endOffset, long duration) {
        presenter.goToPageIndex(targetPage);

        animator = ValueAnimator.ofFloat(getScrollOffset(), endOffset);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float v = (Float) animation.getAnimatedValue();
                if (v != null) {
                    setOffset(v);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivity() == null) {
                    // The fragment was detached while animating.
                    return;
                }
                setCurrentPage(targetPage);
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Ignores repeated values, so the holders redraw only on a real change.
     */
    public void setOffset(float offset) {
        if (offset == this.scrollOffset) {
            return;
        }
        this.scrollOffset = offset;

        leftHolder.onScroll(offset);
        rightHolder.onScroll(offset);
    }

    /**
     * Keeps the screen on while page audio plays; skipped if detached.
     */
    @Override
    public void onPlaybackReady() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A tap within the zone width of the left or right edge turns back or forward when that page
     * exists. Otherwise a ViewItem page receives the tap, and any other page toggles the reading
     * chrome.
     */
    @Override
    public void onTap(MotionEvent event) {
        float width = container.getWidth();
        float zoneWidth = getResources().getDimension(R.dimen.fragment_reader_page_turn_zone_width);
        //click left side of screen to flip backward
        if (event.getX() < zoneWidth && isValidPage(currentPage - 1)){
            showPage(currentPage - 1);
            return;
        }

        //click right side of screen to flip forward
        if (event.getX() > width - zoneWidth && isValidPage(currentPage + 1)) {
            showPage(currentPage + 1);
            return;
        }

        if (interceptTouch) {
            leftHolder.dispatchTouch(event);
            if (isLandscape()) {
                // In landscape the right holder starts at mid-width, so the tap is shifted into
                // its coordinates and restored afterwards; the left holder gets the tap unshifted.
                event.offsetLocation(-container.getWidth() / 2, 0);
            }
            rightHolder.dispatchTouch(event);
            if (isLandscape()) {
                event.offsetLocation(container.getWidth() / 2, 0);
            }
        } else {
            presenter.toggleReadingChrome();
        }
    }
}
