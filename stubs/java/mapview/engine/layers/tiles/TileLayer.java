// Stand-in for the map engine's tile layer (mapview.engine.layers, an outside library not in this
// repository): a plain View drawing the visible tiles of the current detail level from the app's
// assets, where present; a missing tile draws nothing.
package mapview.engine.layers.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mapview.engine.layers.render.MapRenderer;

public class TileLayer extends View {
    private final MapRenderer renderer;
    private final Map<String, Bitmap> tiles = new HashMap<String, Bitmap>();
    private final Set<String> missing = new HashSet<String>();
    private TileRenderListener listener;
    private boolean suspended;

    public TileLayer(Context context, MapRenderer renderer) {
        super(context);
        this.renderer = renderer;
    }

    public void setTileRenderListener(TileRenderListener listener) {
        this.listener = listener;
    }

    /** Until the next requestRender only tiles already loaded are drawn. */
    public void suspendRendering() {
        suspended = true;
        if (listener != null) listener.onRenderCancelled();
    }

    public void requestRender() {
        suspended = false;
        invalidate();
    }

    public void clear() {
        tiles.clear();
        missing.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MapRenderer.DetailLevel level = renderer.getLevel();
        Rect visible = renderer.getViewport();
        if (level == null || visible.isEmpty()) return;

        // A tile holds tileWidth / detailScale map pixels, drawn at the current scale.
        double tileWidth = level.tileWidth / level.detailScale * renderer.getScale();
        double tileHeight = level.tileHeight / level.detailScale * renderer.getScale();
        int columns = (int) Math.ceil(renderer.getWidth() * level.detailScale / level.tileWidth);
        int rows = (int) Math.ceil(renderer.getHeight() * level.detailScale / level.tileHeight);

        for (int row = (int) (visible.top / tileHeight); row < rows && row * tileHeight < visible.bottom; row++) {
            for (int col = (int) (visible.left / tileWidth); col < columns && col * tileWidth < visible.right; col++) {
                Bitmap tile = getTile(level.tilePattern.replace("%col%", Integer.toString(col))
                        .replace("%row%", Integer.toString(row)));
                if (tile != null) {
                    canvas.drawBitmap(tile, null, new RectF((float) (col * tileWidth), (float) (row * tileHeight),
                            (float) ((col + 1) * tileWidth), (float) ((row + 1) * tileHeight)), null);
                }
            }
        }
    }

    private Bitmap getTile(String path) {
        Bitmap tile = tiles.get(path);
        // Suspended or zooming, no new tile is loaded.
        if (tile != null || missing.contains(path) || suspended || renderer.isZooming()) return tile;

        try (InputStream in = getContext().getAssets().open(path)) {
            tile = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            tile = null;
        }

        if (tile == null) {
            missing.add(path);
            if (listener != null) listener.onTileFailed();
        } else {
            tiles.put(path, tile);
            if (listener != null) listener.onTileLoaded();
        }
        return tile;
    }
}
