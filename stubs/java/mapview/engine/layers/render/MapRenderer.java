// Stand-in for the map engine's renderer (mapview.engine.layers, an outside library not in this
// repository): the state the map layers draw from (detail levels, scale, zoom lock, visible
// rectangle, map size), telling its listeners of each change. It is not a View.
package mapview.engine.layers.render;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class MapRenderer {
    /**
     * One detail level: the map drawn at detailScale and cut into tiles of tileWidth × tileHeight
     * pixels, named by tilePattern with %col% and %row% (counted from 0), plus one low-resolution
     * image of the whole map.
     */
    public static class DetailLevel {
        public final float detailScale;
        public final String tilePattern;
        public final String backgroundPath;
        public final int tileWidth;
        public final int tileHeight;

        DetailLevel(float detailScale, String tilePattern, String backgroundPath, int tileWidth, int tileHeight) {
            this.detailScale = detailScale;
            this.tilePattern = tilePattern;
            this.backgroundPath = backgroundPath;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    private final List<RenderListener> listeners = new ArrayList<RenderListener>();
    private final List<DetailLevel> levels = new ArrayList<DetailLevel>();
    private final Rect viewport = new Rect();
    private double scale = 1;
    private boolean zooming;
    private int width;
    private int height;

    public void addListener(RenderListener listener) {
        listeners.add(listener);
    }

    private void notifyChanged() {
        for (RenderListener listener : listeners) {
            listener.onChanged();
        }
    }

    /** While zooming, the layers draw only what they already hold. */
    public void beginZoom() {
        zooming = true;
    }

    public void endZoom() {
        zooming = false;
        notifyChanged();
    }

    public void setScale(double newScale) {
        if (newScale == scale) return;

        scale = newScale;
        for (RenderListener listener : listeners) {
            listener.onScaleChanged(newScale);
        }
    }

    /** The visible rectangle, in map pixels at the current scale. */
    public void setViewport(int left, int top, int right, int bottom) {
        if (viewport.left == left && viewport.top == top && viewport.right == right && viewport.bottom == bottom) return;

        viewport.set(left, top, right, bottom);
        notifyChanged();
    }

    /** The map size at scale 1. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        notifyChanged();
    }

    public void reset() {
        zooming = false;
        viewport.setEmpty();
        notifyChanged();
    }

    public void addLabel(float detailScale, String tilePattern, String backgroundPath, int tileWidth, int tileHeight) {
        levels.add(new DetailLevel(detailScale, tilePattern, backgroundPath, tileWidth, tileHeight));
        notifyChanged();
    }

    /** The detail level whose scale is nearest the current scale, or null before any was added. */
    public DetailLevel getLevel() {
        DetailLevel nearest = null;
        for (DetailLevel level : levels) {
            if (nearest == null || Math.abs(Math.log(level.detailScale / scale)) < Math.abs(Math.log(nearest.detailScale / scale))) {
                nearest = level;
            }
        }
        return nearest;
    }

    public double getScale() {
        return scale;
    }

    public boolean isZooming() {
        return zooming;
    }

    public Rect getViewport() {
        return viewport;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
