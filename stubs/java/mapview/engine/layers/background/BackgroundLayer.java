// Stand-in for the map engine's background layer (mapview.engine.layers, an outside library not in
// this repository): a plain View drawing the detail level's low-resolution image of the whole map
// from the app's assets, where present; otherwise nothing.
package mapview.engine.layers.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import mapview.engine.layers.render.MapRenderer;

public class BackgroundLayer extends View {
    private final MapRenderer renderer;
    private String loadedPath;
    private Bitmap image;

    public BackgroundLayer(Context context, MapRenderer renderer) {
        super(context);
        this.renderer = renderer;
    }

    public void clear() {
        loadedPath = null;
        image = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MapRenderer.DetailLevel level = renderer.getLevel();
        if (level == null) return;

        if (!level.backgroundPath.equals(loadedPath)) {
            loadedPath = level.backgroundPath;
            try (InputStream in = getContext().getAssets().open(loadedPath)) {
                image = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                image = null;
            }
        }
        // The layer is as large as the scaled map, so the image covers the whole map.
        if (image != null) canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }
}
