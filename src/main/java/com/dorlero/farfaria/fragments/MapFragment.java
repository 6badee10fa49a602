/*
 * Shows the theme map in a ReaderMapView that is created and added on each resume and paused and
 * removed on each pause. The map's size comes from a flavor-dependent tile count, and its tiles
 * come from assets under the current theme name. Each land from the app's land repository becomes
 * a marker with doubled coordinates. Once layout completes, the view is scaled down and moved to
 * the bottom center. Marker taps, limited to one per second, open a ThemeResultsFragment for the
 * tapped land through the bookshelf listener.
 */
package com.dorlero.farfaria.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.catalog.model.Land;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.LayoutUtils;
import com.dorlero.farfaria.helpers.SettingsHelper;
import com.dorlero.farfaria.views.ReaderMapView;

import mapview.engine.layers.overlay.MapMarker;
import mapview.engine.layers.overlay.MarkerListener;

/**
 * Map of the story themes.
 */
public class MapFragment extends FarFariaFragment
        implements ViewTreeObserver.OnGlobalLayoutListener, MarkerListener {
    /**
     * Gives a map width of 6144 px in the subscription flavor (512 x 12) and 12288 px otherwise
     * (512 x 24).
     */
    private static final int tileSize = BuildFlags.isSubscriptionFlavor ?  12 : 24;

    private RelativeLayout rootLayout;
    private ReaderMapView mapView;
    /**
     * Time of the last accepted marker tap, in System.nanoTime units.
     */
    private long lastTapTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_map, container, false);
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView = createMapView();
        rootLayout.addView(mapView, LayoutUtils.createFullSizeParams());

        // Wait for the layout to complete before placing the map,
        // see onGlobalLayoutReady().
        listenForGlobalLayout(rootLayout);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The view is discarded here and onResume builds a fresh one, so markers and layers are
        // set up again on each resume.
        mapView.pause();
        rootLayout.removeView(mapView);
    }

    private int getMapWidth() {
        return 512 * tileSize;
    }

    private int getMapHeight() {
        return 6144;
    }

    private ReaderMapView createMapView() {
        ReaderMapView view = new ReaderMapView(getActivity());

        view.setBackgroundColor(Color.RED);
        view.setSize(getMapWidth(), getMapHeight());

        String theme = SettingsHelper.getThemeName();

       // The theme name picks the asset folder, and the tile file pattern holds %col% and %row%
       // placeholders.
       view.addDetailLevel(0.25f, "map/" + theme + "/retina_2000_%col%_%row%.jpg", "map/" + theme + "/z1-50.jpg", 512, 512);

        view.setPinchStartThreshold(1000000);

        addThemeMarkers(view);

        return view;
    }

    @Override
    public void onGlobalLayoutReady() {
        mapView.setScale(0.1D);
        // Centers horizontally on the bottom edge; for a 6144 x 6144 map this moves to (3072,
        // 6144).
        mapView.moveTo(getMapWidth()/2, getMapHeight());
    }

    private void addThemeMarkers(ReaderMapView view) {
        AppContext appContext = getFarFariaApp();
        if (appContext == null) {
            return;
        }

        Land[] lands = appContext.getLandRepository().getLands();
        for(Land land : lands) {

            // Land bounds are doubled into map coordinates; a land with left 100 gets a marker
            // starting at x 200.
            MapMarker marker = new MapMarker(
                    land.getLeft() * 2,
                    land.getTop() * 2,
                    land.getRight() * 2,
                    land.getBottom() * 2
            );

            marker.a(land);
            view.addMarkerItem(marker);
        }

        view.addMarkerListener(this);
    }

    @Override
    public void a(MapMarker item, int index, int count) {
        long now = System.nanoTime();
        // Taps within one second of the last accepted tap are ignored, and only accepted taps
        // update the timestamp.
        if (now - lastTapTime < 1000 * 1000000L/* 1 second */)
            return;
        lastTapTime = now;

        Land land = (Land)item.b();

        // The land is passed as a Parcelable under "THEME". The map hint is dismissed only when
        // this navigation actually happens.
        if(bookshelfListener != null) {
            ThemeResultsFragment fragment = new ThemeResultsFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("THEME", land);
            fragment.setArguments(bundle);
            bookshelfListener.onBookshelfChanged(fragment);
            SettingsHelper.dismissMapHint(getActivity());
        }
    }
}
