/*
 * Builds the home screen from sections loaded for the date chosen in DatePickerHelper.
 * onCreateView inflates the layout and computes the carousel dimensions from the display. onResume
 * subscribes a SectionLoader through the app's auth object after a 500 ms delay, and
 * sectionsListener rebuilds the sections container from the result: carousels, story rows, image
 * tile rows and a locally built recently read row. onStop unsubscribes and releases every view
 * through clearSections. Clicks on books, tiles and the search button are routed to the book click
 * listener, to openSectionItem or to the HomeActivity overlay stack.
 */
package com.dorlero.farfaria.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.RecentStoriesStore;
import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.loader.Params;
import com.dorlero.farfaria.loader.ResultListener;
import com.dorlero.farfaria.loader.SectionLoader;
import com.dorlero.farfaria.catalog.model.Section;
import com.dorlero.farfaria.catalog.model.SectionItem;
import com.dorlero.farfaria.catalog.model.StoryThumbnail;
import com.dorlero.farfaria.model.SectionList;
import com.dorlero.farfaria.helpers.DatePickerHelper;
import com.dorlero.farfaria.helpers.LayoutUtils;
import com.dorlero.farfaria.helpers.ViewUtils;
import com.dorlero.farfaria.views.BookView;
import com.dorlero.farfaria.views.CarouselView;
import com.dorlero.farfaria.views.FadingNetworkImageView;
import com.dorlero.farfaria.views.modal.ParentalDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Home fragments shows announcements and links.
 */
public class HomeFragment extends FarFariaFragment {

    /**
     * CarouselView dimensions, calculated from the container and display size.
     */
    public class Dimensions {

        /**
         * Width of the container in which the CarouselView lives.
         */
        public int width;

        /**
         * The smaller of the display's width and height.
         */
        public int minSide;

        /**
         * The height of the CarouselView, 35.625% of the smaller display side.
         */
        public int carouselHeight;

        /**
         * The static indicator height in pixels.
         */
        public int indicatorSize;

        /**
         * The default margin between indicators.
         */
        public int indicatorSpacing;
    }


    /**
     * Computed once in onCreateView and shared with every carousel bound later; addCarousel relies
     * on it being set first.
     */
    private Dimensions carouselDimensions;
    /**
     * Set in onCreate, which throws if the app object is missing, so later methods use it without
     * null checks.
     */
    private AppContext app;

    /**
     * Tracks the bound carousels so clearSections can detach their adapters and indicators before
     * the container is emptied.
     */
    private List<CarouselView> carousels = new ArrayList<>();
    private ViewGroup rootView;
    private TextView dateView;
    private View progressBar;
    private View progressText;
    private ViewGroup sectionsContainer;


    private ResultListener<SectionLoader, SectionList> sectionsListener = new ResultListener<SectionLoader, SectionList>() {
        @Override
        public void onSuccess(SectionLoader loader, SectionList result) {
            // Results can arrive after the fragment has left its activity, so a missing or
            // finishing activity drops the result without touching any view.
            Activity activity = getActivity();
            if(activity == null || activity.isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);


            // Each successful load fully replaces what is shown, so repeated reloads or a date
            // change never stack duplicate rows.
            clearSections();

            for (Section section : result.getSections()) {

                if (section.getKind() == Section.SectionKind.CAROUSEL) {
                    // Carousels and item sections with no items are logged and skipped, so no
                    // empty row is inflated.
                    if(section.getItems().length > 0) {
                        addCarousel(activity, section);
                    } else {
                        Log.w("HomeFragment", "Skipping empty carousel "+section.getName());
                    }

                } else if (
                        section.getKind() == Section.SectionKind.STORIES
                        ||
                        section.getKind() == Section.SectionKind.RECTANGLES
                        ||
                        section.getKind() == Section.SectionKind.SQUARES
                ) {
                    if(section.getItems().length > 0) {
                        addSection(activity, section);
                    } else {
                        Log.w("HomeFragment", "Skipping empty section "+section.getName());
                    }

                } else if (
                        section.getKind() == Section.SectionKind.PLACEHOLDER &&
                        "recently_read".equalsIgnoreCase(section.getPlaceholderId())) {
                    RecentStoriesStore recentStoriesStore = new RecentStoriesStore(activity);
                    List<HistoryItem> recentStories = recentStoriesStore.getRecentStories();
                    if (recentStories.size() > 0) {
                        addSection(activity, Section.create("Recently Read", recentStories));
                    }
                } else {
                    Log.w("HomeFragment", "Don't know how to render section type "+section.getKind());
                }

            }
        }

        @Override
        public void onFailure(SectionLoader loader, Exception ex) {
            // Only hides the loading views; the container is left as it was, which after a date
            // change is empty because clearSections already ran.
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }
    };

    /**
     * Clears all carousel contents.
     */
    public void clearSections() {
        // release all resources used by current carousels
        for (CarouselView carousel : carousels) {
            // Clearing the pager adapter and the indicator views drops each carousel's references
            // to its pages before the list and the container are emptied.
            carousel.pager.setAdapter(null);
            carousel.indicatorContainer.removeAllViews();
        }
        carousels.clear();

        sectionsContainer.removeAllViews();
    }

    public void reloadSections() {
        // The selected date travels in the Params, and the result comes back through
        // sectionsListener; onStop removes that subscription.
        app.getAuth().subscribe(SectionLoader.class, new Params(DatePickerHelper.selectedDate),
                sectionsListener);
    }

    @Override
    public void onClick(View v) {
        FarFariaActivity activity = getFarFariaActivity();
        if(activity == null) {
            return;
        }

        // Casts to HomeActivity, so this fragment must live in that activity to open the search
        // overlay.
        if(v.getId() == R.id.button_search) {
            HomeActivity homeActivity = (HomeActivity)activity;
            homeActivity.pushOverlay(new SearchFragment());
        }

        switch(v.getId()) {
        }

        if(v instanceof BookView) {
            BookView bookView = (BookView) v;

            if(bookClickListener != null) {
                Analytics.HomeSection section;
                // The analytics section comes from the type of the bound story: a StoryThumbnail
                // counts as RECENT and anything else as FEATURED.
                section = (bookView.getStoryInfo() instanceof StoryThumbnail)
                            ? Analytics.HomeSection.RECENT
                            : Analytics.HomeSection.FEATURED;

                bookClickListener.onBookSelected(bookView.getStoryInfo(), section, null, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppContext farFariaApp = getFarFariaApp();
        // Failing here keeps every later use of app free of null checks.
        if(farFariaApp == null) {
            throw new RuntimeException("Couldn't get FarFariaApplication object in HomeFragment#onCreate.");
        }

        this.app = farFariaApp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);

        // The background gradient is sized to the full display, not to the container.
        Drawable radialGradient = LayoutUtils.createRadialGradient(p.x, p.y, 1);

        ViewUtils.setBackground(rootView, radialGradient);

        carouselDimensions = new Dimensions();
        // Uses the container's current width, so container must be non-null when the view is
        // created.
        carouselDimensions.width = container.getWidth();
        carouselDimensions.minSide = Math.min(p.x, p.y);
        // Floors 35.625% of the smaller display side; for a 1280x800 display, minSide is 800 and
        // the carousel height is 285 px.
        carouselDimensions.carouselHeight =
                (int) Math.floor(carouselDimensions.minSide * 0.35625);
        carouselDimensions.indicatorSize = (int) getResources()
                .getDimension(R.dimen.fragment_home_carousel_page_indicator_size);
        carouselDimensions.indicatorSpacing = (int) getResources()
                .getDimension(R.dimen.fragment_home_carousel_page_indicator_spacing);

        progressBar = rootView.findViewById(R.id.sections_progress_bar);
        progressText = rootView.findViewById(R.id.sections_progress_text);
        sectionsContainer = (ViewGroup)rootView.findViewById(R.id.sections_container);

        // set button listeners
        setClickListener(rootView, R.id.button_search);

        dateView = (TextView)rootView.findViewById(R.id.home_time_travel_date);
        // After a date is picked, the label is updated, the current rows are cleared, the loading
        // views are shown again and a new load is requested for the new date.
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerHelper.showDatePicker(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        dateView.setText(DatePickerHelper.getSelectedDateString());
                        clearSections();
                        progressBar.setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.VISIBLE);
                        reloadSections();
                    }
                });
            }
        });
        // With no selected date string the label is hidden; otherwise it shows the selected date.
        if(DatePickerHelper.getSelectedDateString() == null) {
            dateView.setVisibility(View.GONE);
        } else {
            dateView.setText(DatePickerHelper.getSelectedDateString());
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reload is posted 500 ms after resume, on the root view.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadSections();
            }
        }, 500);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Track analytics about being in the main Home Screen
        Analytics.instance.trackHomeViewed();

        // the loading indicator is shown while sections load
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unsubscribing first stops section results from reaching the listener once the fragment
        // is stopped.
        app.getAuth().unsubscribe(sectionsListener);

        // Release the resources held by the current sections
        clearSections();
    }

    /**
     * Carousels are bound with this fragment as click handler and with the shared dimensions, and
     * they are recorded in carousels so they can be released later.
     */
    private void addCarousel(Context context, Section carouselSection) {
        LayoutInflater vi =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup)
                (this).rootView.findViewById(R.id.sections_container);
        CarouselView carousel =
                (CarouselView)vi.inflate(R.layout.home_carousel_section, parent, false);
        assert(carousel != null);

        carousel.bind(carouselSection, this, carouselDimensions);
        carousels.add(carousel);
        parent.addView(carousel);
    }

    /**
     * Adds the row to the container before filling it, hides the title when the name is null or
     * empty, and then appends each item with spacers between them.
     */
    private void addSection(Context context, Section section) {
        LayoutInflater vi = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup parent = (ViewGroup)
                (this).rootView.findViewById(R.id.sections_container);

        View snippet = vi.inflate(R.layout.home_section, parent, false);
        assert(snippet != null);

        ViewGroup storiesContainer = (ViewGroup)snippet.findViewById(R.id.stories_container);

        parent.addView(snippet);

        TextView titleView = (TextView)snippet.findViewById(R.id.section_title);

        titleView.setText(section.getName());

        if(section.getName() == null || section.getName().length() == 0) {
            titleView.setVisibility(View.GONE);
        }

        SectionItem[] items = section.getItems();
        if(items.length > 0) {
            // The last item is matched by reference, so no spacer follows the final element.
            SectionItem lastItem = items[items.length-1];
            for (SectionItem item : items) {
                addSectionItem(section, item, vi, storiesContainer, context,
                        (item == lastItem));
            }
        }
    }

    /**
     * STORIES rows turn STORY items into book views; other item kinds in such rows add nothing,
     * not even a spacer. SQUARES and RECTANGLES rows turn every item into an image tile, with an
     * optional caption, and use the tile spacing instead of the book spacing.
     */
    private void addSectionItem(Section section, final SectionItem item,
            LayoutInflater vi, ViewGroup container,
            Context context, boolean lastItem) {

        View childView = null;
        int spacingWidth = getResources()
                .getDimensionPixelSize(R.dimen.home_section_book_spacing);

        if(section.getKind() == Section.SectionKind.STORIES) {
            if (item.getKind() == SectionItem.SectionItemKind.STORY) {
                HistoryItem story = item.getStory();

                BookView bookView = (BookView)vi.inflate(R.layout.book_bookshelf, container, false);
                childView = bookView;
                assert(childView != null);
                bookView.setOnClickListener(this);
                bookView.loadArtwork(story, app.getSession().getImageLoader());
            }
        } else if(section.getKind() == Section.SectionKind.SQUARES ||
                section.getKind() == Section.SectionKind.RECTANGLES) {

            FadingNetworkImageView tile = new FadingNetworkImageView(context);

            int width = 0;
            int height = 0;
            if (section.getKind() == Section.SectionKind.SQUARES) {
                // These hold dimension resource ids, not pixels; they become pixel sizes when the
                // layout params are built.
                width = R.dimen.fragment_home_square_width;
                height = R.dimen.fragment_home_square_height;
            }
            else if (section.getKind() == Section.SectionKind.RECTANGLES) {
                width = R.dimen.fragment_home_rectangle_width;
                height = R.dimen.fragment_home_rectangle_height;
            }
            else {
                return;
            }
            ImageLoader imageLoader = app.getSession().getImageLoader();
            String imageUrl = item.getImage().pickUrl();

            // show immediately if cached, demand a transition effect otherwise.
            boolean showImmediately = imageLoader.isCached(imageUrl, 0, 0);
            tile.setImageUrlAnimated(imageUrl, imageLoader, !showImmediately);

            // Set display details
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(
                            getResources().getDimensionPixelSize(width),
                            getResources().getDimensionPixelSize(height)
                    );
            tile.setLayoutParams(layoutParams);
            tile.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // On click overrides
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSectionItem(item);
                }
            });

            // Add caption if there is one
            String caption = item.getCaption();
            if(caption != null && caption.length() > 0) {
                TextView textView = new TextView(context);
                textView.setText(caption);

                float textSize = getResources().getDimension(R.dimen.home_section_text_size);
                // The caption is set in pixels at three quarters of the section text size; a 24 px
                // dimension gives an 18 px caption.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.75F * textSize);

                textView.setTextColor(getResources().getColor(R.color.home_page_yellow));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);

                // A caption wraps the tile and its text in a vertical layout, which then becomes
                // the child added to the row.
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(tile);
                linearLayout.addView(textView);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                childView = linearLayout;
            } else {
                childView = tile;
            }

            spacingWidth = getResources().getDimensionPixelSize(R.dimen.home_section_tile_spacing);
        }

        if (childView != null) {
            container.addView(childView);

            if(!lastItem) {
                // Each spacer is spacingWidth px wide and 10 px high.
                container.addView(new Space(context), spacingWidth, 10);
            }
        }
    }

    /**
     * STORY items go to the book click listener as FEATURED. URL items with a null or empty URL
     * are logged and ignored. Item kinds with no case here do nothing.
     */
    public void openSectionItem(SectionItem item) {
        switch (item.getKind()) {
            case STORY:
                if(bookClickListener != null) {
                    bookClickListener.onBookSelected(item.getStory(),
                            Analytics.HomeSection.FEATURED, null, false);
                }
                break;
            case URL:
                String url = item.getUrl();
                if (item.getUrl() == null || url.length() == 0) {
                    Log.w("HomeFragment", "No click handler for section item with " +
                            "type " + item.getKind() + " and no URL");
                    return;
                }
                Uri uri = Uri.parse(url);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(uri);
                        // SINGLE_TOP lets an existing HomeActivity at the top of the stack receive
                        // the intent instead of a new instance being created.
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if ("farfaria".equals(uri.getScheme()))
                            i.setClass(getActivity(), HomeActivity.class);
                        getActivity().startActivity(i);
                    }
                };
                // URLs with the farfaria scheme open HomeActivity directly. Any other URL runs
                // only through the parental dialog, which receives the same runnable.
                boolean directNavigation = "farfaria".equals(uri.getScheme());
                if (directNavigation) {
                    runnable.run();
                } else {
                    ParentalDialogs.createParentalDialog(getActivity(), runnable);
                }
                break;
        }
    }
}
