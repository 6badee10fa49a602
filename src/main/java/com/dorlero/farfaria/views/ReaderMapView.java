/*
 * Builds a tiled, zoomable map on the gesture view by stacking background, tile, path, drag and
 * touch layers, all built on one shared renderer. Gesture and viewport callbacks from the parent
 * become renderer calls for scale, zoom begin and end, and the viewport rectangle. Each callback
 * is then passed to every registered MapListener as plain numbers. Drawing goes through the tile
 * layer: requestRedraw asks it to render, and several gestures suspend it. pause clears the
 * background and tile layers, resets the renderer and stops path drawing.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Point;

import java.util.HashSet;

import mapview.engine.layers.background.BackgroundLayer;
import mapview.engine.layers.overlay.MapMarker;
import mapview.engine.layers.overlay.MarkerListener;
import mapview.engine.layers.overlay.OverlayManager;
import mapview.engine.layers.path.PathLayer;
import mapview.engine.layers.render.MapRenderer;
import mapview.engine.layers.render.RenderListener;
import mapview.engine.layers.tiles.TileLayer;
import mapview.engine.layers.tiles.TileRenderListener;
import mapview.engine.layers.touch.DragLayer;
import mapview.engine.layers.touch.TouchLayer;
import mapview.engine.layers.viewport.MapViewport;

public class ReaderMapView extends GestureView {
    /**
     * Mirrors the parent's gesture, zoom and tile events. onViewportMoved has two sources: the
     * viewport callback passes the dx/dy it received, while the gesture callback passes a screen
     * point, so implementations get both kinds of values.
     */
    public interface MapListener {
        public void onTileLoaded();
        public void onTileFailed();

        public void onDrag(int x, int y);
        public void onDragStart(int x, int y);
        public void onDragEnd(int x, int y);

        public void onLongPress(int x, int y);
        public void onTap(int x, int y);

        public void onFlingStart(int x, int y);
        public void onFlingEnd(int x, int y);

        public void onZoom(double newScale);
        public void onZoomChanged(double newScale);
        public void onZoomStart(double newScale);

        public void onViewportMoved(int x, int y);
        public void onViewportBounds(int left, int top, int right, int bottom);

        public void onPinchStart(int x, int y);
        public void onPinch(int x, int y);

        public void onReset();
    }

    /**
     * Each layer and the overlay manager is constructed with this one instance, and scale, zoom,
     * viewport and detail levels are all set on it.
     */
    private MapRenderer renderer;
    /**
     * In this class it is only kept in step with the view size through setSize.
     */
    private MapViewport viewport;
    private TileLayer tileLayer;
    private PathLayer pathLayer;
    private DragLayer dragLayer;
    private OverlayManager overlays;

    private BackgroundLayer backgroundLayer;

    /**
     * As a set, adding the same listener twice registers it once, and HashSet leaves the order of
     * notification undefined.
     */
    private HashSet<MapListener> listeners = new HashSet<MapListener>();

    public ReaderMapView(Context context) {
        super(context);

        // The renderer is created first because every layer and the overlay manager take it in
        // their constructors.
        renderer = new MapRenderer();
        viewport = new MapViewport();
        overlays = new OverlayManager(renderer);

        // Children are added in drawing order, so later layers draw over earlier ones and the
        // touch layer is topmost.
        backgroundLayer = new BackgroundLayer(context, renderer);
        addView(backgroundLayer);

        tileLayer = new TileLayer(context, renderer);
        addView(tileLayer);

        pathLayer = new PathLayer(context, renderer);
        addView(pathLayer);

        dragLayer = new DragLayer(context, renderer);
        addView(dragLayer);

        addView(new TouchLayer(context, renderer));

        // Any renderer change requests a render and sends onReset to every listener. Scale changes
        // are ignored here because the zoom callbacks below already set the scale.
        renderer.addListener(new RenderListener() {
            @Override
            public void onChanged( ) {
                requestRedraw();

                for (MapListener listener : listeners) {
                    listener.onReset();
                }
            }

            @Override
            public void onScaleChanged(double newScale) {
                // No Op
            }
        });

        // Tile load results are relayed to every listener; a cancelled render is not reported.
        tileLayer.setTileRenderListener(new TileRenderListener( ) {
            @Override
            public void onRenderCancelled( ) {

            }

            @Override
            public void onTileLoaded() {
                for (MapListener listener : listeners) {
                    listener.onTileLoaded();
                }
            }

            @Override
            public void onTileFailed( ) {
                for (MapListener listener : listeners) {
                    listener.onTileFailed();
                }
            }
        });

        addViewportListener(new GestureView.ViewportListener() {
            @Override
            public void onViewportMoved(int dx, int dy) {
                // The renderer viewport is rebuilt from the new scroll offset before listeners
                // hear of the move.
                updateViewport();

                for (MapListener listener : listeners) {
                    listener.onViewportMoved(dx, dy);
                }
            }

            @Override
            public void onZoomStart(double newScale) {
                // Only onZoomStart calls beginZoom. onZoomChanged ends the zoom with endZoom and
                // redraws. onZoom only sets the scale.
                renderer.beginZoom();
                renderer.setScale(newScale);

                for (MapListener listener : listeners) {
                    listener.onZoomStart(newScale);
                }
            }

            @Override
            public void onZoom(double newScale) {
                renderer.setScale(newScale);

                for (MapListener listener : listeners) {
                    listener.onZoom(newScale);
                }
            }

            @Override
            public void onZoomChanged(double newScale) {
                renderer.endZoom();
                renderer.setScale(newScale);
                requestRedraw();

                for (MapListener listener : listeners) {
                    listener.onZoomChanged(newScale);
                }
            }

            @Override
            public void onPanZoom() {
            }
        });

        // Tap, long press, pinch, drag start and viewport-bounds gestures suspend tile rendering.
        // Fling start and end and viewport moves request a render, and pinch start does so only
        // when no animation runs. Drag and drag end only notify listeners.
        addGestureListener(new GestureView.GestureListener() {
            @Override
            public void onViewportBounds(Point startPoint, Point endPoint) {
                suspendRendering();

                for (MapListener listener : listeners) {
                    listener.onViewportBounds(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                }
            }

            @Override
            public void onTap(Point screenPoint) {
                // The tap is offered to the drag layer and then to the marker overlays before
                // listeners get its coordinates.
                suspendRendering();
                dragLayer.processTouch(screenPoint);
                overlays.processTouch(screenPoint);

                for (MapListener listener : listeners) {
                    listener.onTap(screenPoint.x, screenPoint.y);
                }
            }

            @Override
            public void onPinchStart(Point screenPoint) {
                if (!isAnimating()) {
                    requestRedraw();
                }

                for (MapListener listener : listeners) {
                    listener.onPinchStart(screenPoint.x, screenPoint.y);
                }
            }

            @Override
            public void onLongPress(Point screenPoint) {
                suspendRendering();

                for (MapListener listener : listeners) {
                    listener.onLongPress(screenPoint.x, screenPoint.y);
                }
            }

            @Override
            public void onDragEnd(Point screenPoint) {
                for (MapListener listener : listeners) {
                    listener.onDragEnd(screenPoint.x, screenPoint.y);
                }
            }

            @Override
            public void onPinch(Point screenPoint) {
                suspendRendering();

                for (MapListener listener : listeners) {
                    listener.onPinch(screenPoint.x, screenPoint.y);
                }
            }

            @Override
            public void onFlingStart(Point screenPoint) {
                requestRedraw();

                for (MapListener listener : listeners) {
                    listener.onFlingStart(screenPoint.x, screenPoint.y);
                }
            }

            @Override
            public void onViewportMoved(Point screenPoint) {
                requestRedraw();

                for (MapListener listener : listeners) {
                    listener.onViewportMoved(screenPoint.x, screenPoint.y);
                }
            }

            @Override
            public void onDragStart(Point screenPoint) {
                suspendRendering();

                for (MapListener listener : listeners) {
                    listener.onDragStart(screenPoint.x, screenPoint.y);
                }
            }

            @Override
            public void onFlingEnd(Point screenPoint) {
                requestRedraw();

                for (MapListener listener : listeners) {
                    listener.onFlingEnd(screenPoint.x, screenPoint.y);
                }
            }

            @Override
            public void onDrag(Point screenPoint) {
                for (MapListener listener : listeners) {
                    listener.onDrag(screenPoint.x, screenPoint.y);
                }
            }
        });

        // Makes the first render request once all layers and listeners are wired.
        requestRedraw();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Width and height are only known after layout, so the renderer viewport is rebuilt and a
        // render is requested here.
        super.onLayout(changed, left, top, right, bottom);
        updateViewport();
        requestRedraw();
    }

    private void suspendRendering() {
        tileLayer.suspendRendering();
    }

    private void updateViewport() {
        // The viewport is the visible rectangle in scrolled content coordinates; scroll (100, 50)
        // in an 800 by 600 view gives (100, 50, 900, 650).
        int left = getScrollX();
        int top = getScrollY();
        int right = left + getWidth();
        int bottom = top + getHeight();

        renderer.setViewport(left, top, right, bottom);
    }

    @Override
    public void setSize(int width, int height) {
        // The new size goes to both the renderer and the viewport object so they match the view.
        super.setSize(width, height);
        renderer.setSize(width, height);
        viewport.setSize(width, height);
    }

    /**
     * Clears the tile and background layers, resets the renderer and turns off path drawing.
     */
    public void pause() {
        tileLayer.clear();
        backgroundLayer.clear();
        renderer.reset();
        pathLayer.setShouldDraw(false);
    }

    public void requestRedraw() {
        tileLayer.requestRender();
    }

    /**
     * Registers one detail level with the renderer: the scale it belongs to, the tile pattern, a
     * background image path and the pixel size of each tile.
     */
    public void addDetailLevel(float detailScale, String tilePattern, String backgroundPath, int tileWidth, int tileHeight) {
        renderer.addLabel(detailScale, tilePattern, backgroundPath, tileWidth, tileHeight);
    }

    /**
     * For x 500 and y 300 at scale 2 in an 800 by 600 view, the scroll target is (1000 - 400, 600
     * - 300) = (600, 300).
     */
    public void moveTo(double x, double y) {
        // Centres the view on map point (x, y) at the current scale, as far as the map edges allow.
        scrollTo((int) (x * getScale()) - getWidth() / 2, (int) (y * getScale()) - getHeight() / 2);
        requestRedraw();
    }

    /**
     * Returns the same marker it was given, after handing it to the overlay manager.
     */
    public MapMarker addMarkerItem(MapMarker marker) {
        overlays.add(marker);
        return marker;
    }

    public void addMapListener(MapListener listener) {
        listeners.add(listener);
    }

    /**
     * Marker listeners go to the overlay manager, not to the map listener set.
     */
    public void addMarkerListener(MarkerListener listener) {
        overlays.addListener(listener);
    }
}
