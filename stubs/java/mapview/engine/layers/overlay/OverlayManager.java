// Stand-in for the map engine's overlay manager (mapview.engine.layers, an outside library not in
// this repository): the markers, their hit test and the listeners told of a hit. It is not a View.
package mapview.engine.layers.overlay;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import mapview.engine.layers.render.MapRenderer;

public class OverlayManager {
    private final MapRenderer renderer;
    private final List<MapMarker> markers = new ArrayList<MapMarker>();
    private final List<MarkerListener> listeners = new ArrayList<MarkerListener>();

    public OverlayManager(MapRenderer renderer) {
        this.renderer = renderer;
    }

    public void add(MapMarker marker) {
        markers.add(marker);
    }

    public void addListener(MarkerListener listener) {
        listeners.add(listener);
    }

    /**
     * Turns a view point into map pixels through the renderer's viewport and scale, and reports
     * the first marker holding it.
     */
    public void processTouch(Point screenPoint) {
        Rect viewport = renderer.getViewport();
        int x = (int) ((viewport.left + screenPoint.x) / renderer.getScale());
        int y = (int) ((viewport.top + screenPoint.y) / renderer.getScale());

        for (int i = 0; i < markers.size(); i++) {
            MapMarker marker = markers.get(i);
            if (marker.contains(x, y)) {
                for (MarkerListener listener : listeners) {
                    listener.a(marker, i, markers.size());
                }
                return;
            }
        }
    }
}
