/*
 * Base fragment for a paged grid of story covers; subclasses supply the theme, the page count and
 * loadPage, and report results through addBooks and hideLoadingIndicator. resetShelf, reached from
 * showShelf or from onStart when the host's sort order has changed, replaces the list and adapter
 * and requests page 1. The ScrollListener then requests later pages as the user nears the end,
 * sharing pageLoading and pageIndex with loadNextPage. The loading indicator fades in only after a
 * delay, and startAnimation lets just one indicator fade run at a time. Five taps on a bundled
 * logo replace the grid with bitmap copies of the visible books, which a jbox2d world animates at
 * about 60 steps per second until onStop.
 */
package com.dorlero.farfaria.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.requests.StoriesRequest;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.bookshelf.ShelfEntry;
import com.dorlero.farfaria.catalog.model.StoryRecord;
import com.dorlero.farfaria.session.ShelfHost;
import com.dorlero.farfaria.helpers.BookshelfAdapter;
import com.dorlero.farfaria.helpers.ViewUtils;
import com.dorlero.farfaria.views.FadingNetworkImageView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * Provides layout and listening for a standard bookshelf, combining heading views, grid data, loading
 * indicators, etc. Subclasses should use the provided interface to set book shelf layout
 * within their own layout XML.
 */
public abstract class BookshelfFragment extends FarFariaFragment implements AdapterView.OnItemClickListener {

    /**
     * After tapping this many times on the logo, drop the book icons off the screen
     */
    private int tapsRemaining = 5;

    /**
     * Sort order of the pages currently loaded; null until resetShelf or setSortOrder sets it, and
     * onStart compares it with the host's order to decide whether to reload.
     */
    private StoriesRequest.SortOrder sortOrder = null;

    /**
     * Container whose alpha is animated by showLoadingIndicator and hideLoadingIndicator;
     * loadingProgress and loadingText inside it switch between the loading and loaded states.
     */
    private View loadingIndicator;

    private TextView loadingText;

    private View loadingProgress;

    private ObjectAnimator fadeAnimator; // Animation currently making fade transitions to another state

    /**
     * Backing list of the adapter: addBooks appends to it and onItemClick indexes it by grid
     * position. resetShelf replaces it with a new list rather than clearing it.
     */
    private ArrayList<StoryRecord> books;
    private GridView gridView;
    private ArrayAdapter<StoryRecord> adapter;
    /**
     * Set by loadNextPage and cleared by hideLoadingIndicator, or by ScrollListener once the
     * grid's item count grows; while it is true, no further page is requested.
     */
    private boolean pageLoading = true; // Currently loading a page
    /**
     * Last page requested, counted from 1; 0 means none has been requested yet.
     */
    private int pageIndex = 0;
    /**
     * Holds the intended indicator state rather than its alpha, so repeated show or hide calls
     * return early.
     */
    private boolean indicatorShowing = false;
    private ImageLoader imageLoader;
    private ProgressBar progressBar;
    private ViewGroup rootView;
    private ImageView logoView;
    private FadingNetworkImageView downloadedLogoView;
    private View sortButton;
    private TextView shelfNameView;
    private ShelfHost shelfHost;
    /**
     * Latest pending physics step, kept so onStop can remove it from logoView's message queue.
     */
    private Runnable stepRunnable;
    /**
     * Passed to imageLoader.get in addBooks only to start cover loads; responses and errors are
     * ignored here.
     */
    private ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    /**
     * Turns the logo, the sort button and the visible book cells into jbox2d bodies and starts the
     * step loop. Every pixel value is multiplied by 0.01 on the way in and divided by 0.01 in
     * syncBodies, so a 1080x1920 root becomes a 10.8 by 19.2 world. Y grows downward as on screen,
     * so positive gravity pulls views toward the bottom.
     */
    private void dropBooks() {
        Analytics.instance.trackEasterEggActivated("bookshelf");

        // Both views become bodies, so without them no world is built; the analytics event has
        // already been sent by this point.
        if (logoView == null || sortButton == null) {
            return;
        }

        // Create world
        int[] rootLoc = new int[2];
        rootView.getLocationInWindow(rootLoc);
        float worldHeight = rootView.getHeight() * 0.01f;
        float worldWidth = rootView.getWidth() * 0.01f;
        // Scaled by screen density so falls look alike across screens; density 3 gives 30 units
        // per second squared.
        float gravity = 10.0f * getActivity().getResources().getDisplayMetrics().density;
        final World world = new World(new Vec2(0.0f, gravity));

        // Create ground
        BodyDef groundBodyDef = new BodyDef();
        groundBodyDef.type = BodyType.STATIC;
        // setAsBox takes half extents, so the 0.4-unit-tall ground is centred 0.1 below the bottom
        // edge and its top sits at worldHeight - 0.1, e.g. 19.1 in a 19.2 world. A half width of
        // worldWidth + 0.4 makes it overhang both sides.
        groundBodyDef.position.set(worldWidth/2, worldHeight + 0.1f);
        Body ground = world.createBody(groundBodyDef);
        PolygonShape groundShape = new PolygonShape();
        groundShape.setAsBox(worldWidth + 0.4f, 0.2f); // some padding
        FixtureDef groundFixtureDef = new FixtureDef();
        groundFixtureDef.shape = groundShape;
        groundFixtureDef.density = 0.9f;
        groundFixtureDef.friction = 0.3f;
        groundFixtureDef.restitution = 0.6f;
        ground.createFixture(groundFixtureDef);

        final List<Pair<View, Body>> bodies = new ArrayList<>();

        // Create logo body
        final float logoWidth = logoView.getWidth() * 0.01f;
        final float logoHeight = logoView.getHeight() * 0.01f;
        // getX and getY are relative to the view's parent; adding half the size gives the centre,
        // which is what a jbox2d body position means.
        float logoX = (logoView.getX() + logoView.getWidth()/2) * 0.01f;
        float logoY = (logoView.getY() + logoView.getHeight()/2) * 0.01f;
        BodyDef logoBodyDef = new BodyDef();
        logoBodyDef.type = BodyType.DYNAMIC;
        logoBodyDef.position.set(logoX, logoY);
        PolygonShape logoShape = new PolygonShape();
        logoShape.setAsBox(logoWidth / 2, logoHeight / 2);
        FixtureDef logoFixtureDef = new FixtureDef();
        logoFixtureDef.shape = logoShape;
        logoFixtureDef.density = 1.0f;
        logoFixtureDef.friction = 0.3f;
        logoFixtureDef.restitution = 0.3f;
        final Body logoBody = world.createBody(logoBodyDef);
        logoBody.createFixture(logoFixtureDef);
        bodies.add(new Pair<>(logoView, logoBody));
        // Replaces the tap counter set in onStart: after the drop, each tap spins the logo and
        // pushes it up, since negative y points up.
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoBody.applyTorque(100000);
                logoBody.applyForceToCenter(new Vec2(0.0f, -20000.0f));
            }
        });

        // Create sort body
        final float sortWidth = sortButton.getWidth() * 0.01f * 0.6f;
        // The sort body is 60% of the button's width and 50% of its height, so its box is smaller
        // than the drawn button.
        final float sortHeight = sortButton.getHeight() * 0.01f * 0.5f;
        float sortX = (sortButton.getX() + sortButton.getWidth()/2) * 0.01f;
        float sortY = (sortButton.getY() + sortButton.getHeight()/2) * 0.01f;
        BodyDef sortBodyDef = new BodyDef();
        sortBodyDef.type = BodyType.DYNAMIC;
        sortBodyDef.position.set(sortX, sortY);
        PolygonShape sortShape = new PolygonShape();
        sortShape.setAsBox(sortWidth / 2, sortHeight / 2);
        FixtureDef sortFixtureDef = new FixtureDef();
        sortFixtureDef.shape = sortShape;
        sortFixtureDef.density = 1.0f;
        sortFixtureDef.friction = 0.3f;
        sortFixtureDef.restitution = 0.3f;
        final Body sortBody = world.createBody(sortBodyDef);
        sortBody.createFixture(sortFixtureDef);
        bodies.add(new Pair<>(sortButton, sortBody));
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortBody.applyTorque(100000);
                sortBody.applyForceToCenter(new Vec2(0.0f, -20000.0f));
            }
        });

        // Create book bodies
        final int[] location = new int[2];
        // Book boxes and bitmap copies use this dimen size rather than each child's measured size.
        final int bookWidth = getResources().getDimensionPixelSize(R.dimen.book_bookshelf_width);
        final int bookHeight = getResources().getDimensionPixelSize(R.dimen.book_bookshelf_height);
        final float bookWidthHalf = bookWidth / 2;
        final float bookHeightHalf = bookHeight / 2;
        PolygonShape bookShape = new PolygonShape();
        bookShape.setAsBox(bookWidth * 0.01f * 0.9f / 2, bookHeight * 0.01f * 0.9f / 2); // last multiply for spacing
        FixtureDef bookFixtureDef = new FixtureDef();
        bookFixtureDef.shape = bookShape;
        bookFixtureDef.density = 1.0f;
        bookFixtureDef.friction = 0.3f;
        bookFixtureDef.restitution = 0.3f;
        Random random = new Random();
        // Loops up to books.size(), but getChildAt only returns laid-out children, so cells that
        // are off screen come back null and get no body.
        for (int i = 0; i < books.size(); i++) {
            final View child = gridView.getChildAt(i);
            if (child == null) {
                continue;
            }
            // The tilt is -2 to 1 degrees, because nextInt(4) gives 0 to 3. Starting velocities
            // fall in [-10, 10) units per second and spin in [-1.5, 1.5) radians per second.
            float angle = random.nextInt(4) - 2;
            final float vy = (random.nextFloat() - 0.5f) * 20;
            final float vx = (random.nextFloat() - 0.5f) * 20;
            final float angularVelocity = (random.nextFloat() - 0.5f) * 3;

            // Get child's location on screen, relative to container/root view
            child.getLocationInWindow(location);
            // Window coordinates minus the root's window coordinates give positions inside the
            // root, matching the setX and setY of the copy.
            location[0] -= rootLoc[0];
            location[1] -= rootLoc[1];

            // Copy the grid child's contents into a new view we can add
            Bitmap bitmap = Bitmap.createBitmap(bookWidth, bookHeight, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            // Draws the cell into the bitmap so the copy keeps its current look after the grid is
            // hidden.
            child.draw(bitmapCanvas);

            ImageView childCopy = new ImageView(getActivity());
            childCopy.setX(location[0]);
            childCopy.setY(location[1]);
            childCopy.setRotation(angle);
            childCopy.setImageBitmap(bitmap);
            // The copy is added on top of the root's other children, at the child's measured size.
            rootView.addView(childCopy, child.getWidth(), child.getHeight());

            // Create book body
            BodyDef bookBodyDef = new BodyDef();
            bookBodyDef.type = BodyType.DYNAMIC;
            // The body centre is the copy's top-left plus half the dimen size, converted to world
            // units.
            bookBodyDef.position.set( (location[0] + bookWidthHalf) * 0.01f, (location[1] + bookHeightHalf) * 0.01f);
            // Converts degrees to radians at 57.29578 degrees per radian; syncBodies multiplies by
            // the same factor to convert back.
            bookBodyDef.angle = angle / 57.29578f;
            bookBodyDef.linearVelocity = new Vec2(vx, vy);
            bookBodyDef.angularVelocity = angularVelocity;
            final Body bookBody = world.createBody(bookBodyDef);
            bookBody.createFixture(bookFixtureDef);
            bodies.add(new Pair<>(childCopy, bookBody));
            childCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bookBody.applyTorque(100000);
                    // The push keeps the book's starting horizontal direction, scaled up, plus the
                    // same upward force used for the logo.
                    bookBody.applyForceToCenter(new Vec2(vx * 10000, -20000.0f));
                }
            });
        }

        // Only the copies stay on screen; the adapter and book list are left in place.
        gridView.setVisibility(View.GONE);

        // Add a runnable to animate on, first frame scheduled at 16ms
        scheduleStep(world, bodies, System.nanoTime());
    }

    /**
     * Clears pageLoading first, even when detached or already hidden, so the scroll listener can
     * go on to request the next page.
     */
    protected void hideLoadingIndicator() {
        pageLoading = false;

        if (getActivity() == null) {
            return;
        }

        if (! indicatorShowing) {
            // Already hidden
            return;
        }

        Log.d("BF", "Hiding indicator");

        indicatorShowing = false;

        ObjectAnimator animator;
        // A pending show waits out its 500 ms delay with alpha near 0, so a load that finishes
        // within that time takes the quick branch, and startAnimation cancels the pending show.
        // Above 0.4, the loaded text stays for 900 ms and then fades over 600 ms.
        if (loadingIndicator.getAlpha() > 0.4) {
            // Significantly visible, so show the loaded message before hiding
            loadingProgress.setVisibility(View.GONE);
            loadingText.setText(getString(R.string.bookshelf_loading_indicator_loaded));
            animator = ObjectAnimator.ofFloat(loadingIndicator, "alpha", 1.0f, 0.0f).setDuration(600);
            animator.setStartDelay(900);
        } else {
            // Fade out quickly
            animator = ObjectAnimator.ofFloat(loadingIndicator, "alpha", loadingIndicator.getAlpha(), 0.0f).setDuration(100);
        }

        startAnimation(animator);
    }

    /**
     * Makes the grid view visible and fades it in shortly afterwards.
     */
    protected void fadeInGrid() {
        // Fade it ONLY after setting visibility
        gridView.setVisibility(View.VISIBLE);

        // onCreateView sets alpha to 0, so the first call after it animates, while later calls
        // return here.
        if (gridView.getAlpha() == 1.0f) {
            // Already full opacity
            return;
        }

        // The 10 ms post lets the visibility change take effect before the fade; starting from the
        // current alpha means an interrupted fade resumes instead of jumping back to 0.
        getGridView().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator.ofFloat(getGridView(), "alpha", gridView.getAlpha(), 1.0f).setDuration(300).start();
            }
        }, 10/*ms*/);
    }

    protected GridView getGridView() {
        return gridView;
    }

    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onStart and onStop use shelfHost without a null check, so the host activity must
        // implement ShelfHost.
        if (activity instanceof ShelfHost) {
            shelfHost = (ShelfHost) activity;
        }
    }

    /**
     * Target for the sort and close buttons registered in onCreateView. Close goes to the
     * activity's CloseListener when there is one; sort asks the host to show its panel.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_close:
                if (closeListener != null) {
                    closeListener.onCloseRequested(this);
                }
                break;
            case R.id.button_sort:
                shelfHost.showSortPanel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails fast when detached, because createAdapter and addBooks need the session's
        // ImageLoader.
        AppContext context = getFarFariaApp();
        if (context == null) {
            throw new RuntimeException("Couldn't get FarFariaApplication in BookshelfFragment#onCreate()");
        }
        imageLoader = context.getSession().getImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout comes from the theme. The grid, progress bar and loading indicator ids are
        // used without null checks, while the logo, name, sort and close views are checked before
        // use.
        rootView = (ViewGroup) inflater.inflate(getTheme().getLayout(), container, false);

        assert rootView != null;
        assert getActivity() != null;

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bookshelf);

        loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        // The indicator starts transparent and gone; showLoadingIndicator makes it visible and
        // raises its alpha.
        loadingIndicator.setAlpha(0.0f);
        loadingProgress = rootView.findViewById(R.id.loading_indicator_progress);
        loadingText = (TextView) rootView.findViewById(R.id.loading_indicator_text);
        loadingIndicator.setVisibility(View.GONE);
        indicatorShowing = false;

        logoView = (ImageView) rootView.findViewById(R.id.bookshelf_logo);
        downloadedLogoView = (FadingNetworkImageView) rootView.findViewById(R.id.bookshelf_downloaded_logo);
        sortButton = rootView.findViewById(R.id.button_sort);
        shelfNameView = (TextView) rootView.findViewById(R.id.bookshelf_name);
        View closeButton = rootView.findViewById(R.id.button_close);
        gridView = (GridView) rootView.findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);
        gridView.setAlpha(0.0f); // hidden until fadeInGrid()

        if (sortButton != null) {
            sortButton.setVisibility(showsSortButton() ? View.VISIBLE : View.GONE);
            requireClickListener(sortButton);
        }

        if (closeButton != null) {
            closeButton.setVisibility(showsCloseButton() ? View.VISIBLE : View.GONE);
            requireClickListener(closeButton);
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The position maps straight into books because the adapter was built on this same list.
        StoryRecord storyRecord = books.get(position);
        if (bookClickListener != null) {
            bookClickListener.onBookSelected(storyRecord, getBookSource(), getTheme().getTheme(), false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        assert getActivity() != null;
        assert getFarFariaApp() != null;

        // Three logo modes, checked in order: a bundled drawable found by name, which also arms
        // the tap counter; an image URL loaded into downloadedLogoView; or the theme's name shown
        // as text.
        if (logoView != null && downloadedLogoView != null && shelfNameView != null) {
            String logoName = getTheme().getLogoName();
            URL logoUrl = getTheme().getLogoUrl();

            if (logoName != null) {
                // Logo from a drawable resource name
                int logoResource = getActivity().getResources().getIdentifier(logoName, "drawable", getActivity().getPackageName());
                logoView.setImageResource(logoResource);
                logoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // tapsRemaining is never reset, so taps add up across restarts of this
                        // instance, and only the tap that reaches exactly 0 calls dropBooks, e.g.
                        // the fifth tap on a fresh instance.
                        tapsRemaining--;
                        if (tapsRemaining == 0) {
                            dropBooks();
                        }
                    }
                });

                shelfNameView.setVisibility(View.GONE);

            } else if (logoUrl != null) {
                // Downloaded from server
                logoView.setImageDrawable(null);
                downloadedLogoView.setImageUrl(logoUrl.toString(), getFarFariaApp().getSession().getImageLoader());

            } else {
                // Text instead
                logoView.setImageDrawable(null);
                shelfNameView.setVisibility(View.VISIBLE);
                shelfNameView.setText(getTheme().getName());
            }
        }

        // Load up our background or accent color based on this shelf's theme
        int shelfBacking = getTheme().getBackgroundRes();
        // A background drawable takes precedence over the accent colour; with neither, the
        // layout's own background stays.
        if (shelfBacking > 0) {
            ImageView bg = (ImageView)rootView.findViewById(R.id.background);
            bg.setImageResource(shelfBacking);
            // Also hide the banner
            rootView.findViewById(R.id.banner).setVisibility(View.GONE);
        } else {
            if (getTheme().getAccentColor() != ShelfEntry.NO_COLOR) {
                // White to accent color, top to bottom
                GradientDrawable backing = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { Color.WHITE, getTheme().getAccentColor() } );
                ViewUtils.setBackground(rootView, backing);
            }
        }

        // If the host's sort order differs, the shelf reloads from page 1, unless the subclass
        // refuses switching. Otherwise, if the adapter is detached (view recreated), the
        // existing adapter is reattached and the loaded pages are kept.
        StoriesRequest.SortOrder hostOrder = shelfHost.getSortOrder();
        if (hostOrder != getSortOrder() && allowsSortOrderSwitch()) {
            // Host is requesting that the shelf be changed
            resetShelf(hostOrder);
        } else if (gridView.getAdapter() == null) {
            // Reattach
            gridView.setAdapter(adapter);
            fadeInGrid();
            gridView.setOnScrollListener(new ScrollListener());
        }

        // Paired with setActiveShelf(null) in onStop.
        shelfHost.setActiveShelf(this);
    }

    @Override
    public void onStop() {
        // Prevent callbacks from being called
        shelfHost.setActiveShelf(null);

        if (logoView != null) {
            // stop drop and roll
            if (stepRunnable != null) {
                // Removing the pending step ends the physics loop, because each step schedules the
                // next one only from inside run().
                logoView.removeCallbacks(stepRunnable);
            }

            //  Clear out any resources we're using for animation or graphics
            logoView.setImageDrawable(null);
        }
        super.onStop();
    }

    protected StoriesRequest.SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Called by loadNextPage with page numbers starting at 1.
     */
    protected abstract void loadPage(int page);

    protected abstract int getPageCount();

    /**
     * Hook fed by ScrollListener with the first cell's top in pixels while that cell is visible,
     * e.g. -40 after scrolling 40 px; it does nothing by default.
     */
    protected void onScrollOffset(int offset) {
    }

    /**
     * Pre-increments, so pages are requested as 1, 2 and so on up to getPageCount(). With 3 pages
     * the fourth call does nothing and leaves pageLoading as it was.
     */
    protected final void loadNextPage() {
        if (pageIndex < getPageCount() ) {
            loadPage( ++pageIndex);
            pageLoading = true;
        }
    }

    protected abstract Analytics.HomeSection getBookSource();

    protected abstract ShelfEntry getTheme();

    /**
     * The 500 ms start delay keeps the indicator hidden on loads that finish quickly, because
     * hideLoadingIndicator cancels this fade through startAnimation.
     */
    protected void showLoadingIndicator() {
        if (indicatorShowing) {
            return;
        }
        Log.d("BF", "Showing indicator");

        // Show indicator
        indicatorShowing = true;

        loadingIndicator.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        loadingText.setText(getString(R.string.bookshelf_loading_indicator_loading));

        ObjectAnimator animator = ObjectAnimator.ofFloat(loadingIndicator, "alpha", loadingIndicator.getAlpha(), 1.0f).setDuration(300);
        animator.setStartDelay(500);
        startAnimation(animator);
    }

    /**
     * Makes the grid visible before the reset, which undoes the GONE set by dropBooks.
     */
    public void showShelf(StoriesRequest.SortOrder order) {
        gridView.setVisibility(View.VISIBLE);
        resetShelf(order);
    }

    /**
     * Only records the order; unlike resetShelf, it reloads nothing.
     */
    protected void setSortOrder(StoriesRequest.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void resetShelf(StoriesRequest.SortOrder sortOrder) {
        pageIndex = 0;
        this.sortOrder = sortOrder;
        books = new ArrayList<StoryRecord>();
        adapter = createAdapter(books);
        gridView.setAdapter(adapter);
        // Nothing in this class hides the progress bar again; getProgressBar exposes it to
        // subclasses.
        getProgressBar().setVisibility(View.VISIBLE);

        loadNextPage();

        // A fresh ScrollListener starts maxTotalItems at 0 for the new list. The new list and
        // adapter keep pages of the previous sort order out. It is set last: setting it calls
        // onScroll at once, which before the first page was requested asked for another page.
        gridView.setOnScrollListener(new ScrollListener());
    }

    /**
     * An override must return an adapter backed by the given list, because addBooks appends to
     * books and then calls notifyDataSetChanged.
     */
    protected ArrayAdapter<StoryRecord> createAdapter(List<StoryRecord> books) {
        return new BookshelfAdapter(getActivity(), books, imageLoader);
    }

    /**
     * Returning false makes onStart keep the current pages when the host's sort order differs.
     */
    public boolean allowsSortOrderSwitch() {
        return true;
    }

    protected boolean showsCloseButton() {
        return true;
    }

    protected boolean showsSortButton() {
        return true;
    }

    /**
     * Cancelling the previous animator keeps a delayed show or hide from overriding a newer one,
     * so indicator fades never overlap.
     */
    private void startAnimation(ObjectAnimator animator) {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        fadeAnimator = animator;
        animator.start();
    }

    /**
     * Appends the records in order, starts each cover load through the shared ImageLoader, then
     * refreshes the grid and fades it in. pageLoading is left for ScrollListener to clear once it
     * sees the larger item count.
     */
    protected void addBooks(StoryRecord[] storyRecords) {
        for (StoryRecord book : storyRecords) {
            books.add(book);
            imageLoader.get(book.getMediaKey().getPath(), imageListener);
        }
        adapter.notifyDataSetChanged();
        fadeInGrid();
    }

    /**
     * Schedules one physics step about 16.67 ms after previousNanos, minus the time already spent;
     * if 5 ms have passed, nanoDelay is 11.67 ms and integer division gives 11. Each step advances
     * a fixed 1/60 s whatever the real delay, and nothing is scheduled once logoView is null.
     */
    protected void scheduleStep(final World world, final List<Pair<View, Body>> bodies, final long previousNanos) {
        if (logoView == null) {
            return;
        }

        long nanoDelay = 16666666L + previousNanos - System.nanoTime();
        long delay = nanoDelay / 1000000L;

        stepRunnable = new Runnable() {
            @Override
            public void run() {
                long time = System.nanoTime();

                // The arguments are the time step, the velocity iterations and the position
                // iterations.
                world.step(1.0f/60.0f, 3, 1);
                syncBodies(world, bodies);

                // Passes the time measured before stepping, so the next delay accounts for this
                // step's own work.
                scheduleStep(world, bodies, time);
            }
        };

        logoView.postDelayed(stepRunnable, delay);
    }

    /**
     * Body positions are centres in world units: dividing by 0.01 gives pixels, and subtracting
     * half the view size gives the top-left that setX and setY expect. Angles are converted back
     * from radians to degrees.
     */
    protected void syncBodies(World world, List<Pair<View, Body>> bodies) {
        for (Pair<View, Body> viewPair : bodies) {
            viewPair.first.setX(viewPair.second.getPosition().x / 0.01f - viewPair.first.getWidth() / 2);
            viewPair.first.setY(viewPair.second.getPosition().y / 0.01f - viewPair.first.getHeight() / 2);
            viewPair.first.setRotation(viewPair.second.getAngle() * 57.29578f);
        }
    }

    /**
     * Drives paging. It tracks the largest item count seen, so only a growing count ends the
     * loading state, not just any scroll event.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {
        /**
         * The next page is requested once the end of the list is within this many items of the
         * visible window.
         */
        private int preloadDistance = 7;
        private int maxTotalItems = 0;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem == 0) {
                View topChild = gridView.getChildAt(0);
                if (topChild != null) {
                    onScrollOffset(topChild.getTop());
                }

            }

            if (pageLoading) {
                // Try to determine when pageLoading equals false.
                // The notifyDataSetChanged() call in addBooks() will trigger getCount()
                // to return a new value by the time this changes.
                if (totalItemCount > maxTotalItems) {
                    pageLoading = false;
                    maxTotalItems = totalItemCount;
                }

                // The indicator appears only for pages after the first, and only once the last
                // item is on screen; page 1 relies on the progress bar shown by resetShelf.
                if (pageIndex > 1 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // End of list reached, show the loading indicator
                    showLoadingIndicator();
                }
            }

            // Example: with 40 items, 12 visible and the first at 21, 28 <= 28, so the next page
            // is requested. loadNextPage then sets pageLoading, so later scroll events wait for
            // the count to grow.
            if ( ! pageLoading && totalItemCount - visibleItemCount <= firstVisibleItem + preloadDistance) {
                loadNextPage();
            }
        }
    }
}
