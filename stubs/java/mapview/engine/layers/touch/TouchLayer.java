// Stand-in for the map engine's top layer (mapview.engine.layers, an outside library not in this
// repository): a plain View above the others that draws nothing; touches fall through to the map
// view, which handles the gestures.
package mapview.engine.layers.touch;

import android.content.Context;
import android.view.View;

import mapview.engine.layers.render.MapRenderer;

public class TouchLayer extends View {
    public TouchLayer(Context context, MapRenderer renderer) {
        super(context);
    }
}
