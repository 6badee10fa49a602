// Stand-in for the map engine's path layer (mapview.engine.layers, an outside library not in this
// repository): a plain View; the app adds no paths to it, so it only shows or hides.
package mapview.engine.layers.path;

import android.content.Context;
import android.view.View;

import mapview.engine.layers.render.MapRenderer;

public class PathLayer extends View {
    public PathLayer(Context context, MapRenderer renderer) {
        super(context);
    }

    public void setShouldDraw(boolean shouldDraw) {
        setVisibility(shouldDraw ? VISIBLE : INVISIBLE);
    }
}
