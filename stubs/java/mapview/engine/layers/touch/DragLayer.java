// Stand-in for the map engine's drag layer (mapview.engine.layers, an outside library not in this
// repository): a plain View that sees a touch before the overlays. The app puts nothing draggable
// on it, so a touch passes on unchanged.
package mapview.engine.layers.touch;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import mapview.engine.layers.render.MapRenderer;

public class DragLayer extends View {
    public DragLayer(Context context, MapRenderer renderer) {
        super(context);
    }

    public void processTouch(Point screenPoint) {
    }
}
