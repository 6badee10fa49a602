// Stand-in for the map engine's marker (mapview.engine.layers, an outside library not in this
// repository; the app's MapFragment knew it by its obfuscated name a.a.d.d.a): a rectangle of the
// map, in map pixels at scale 1, carrying a payload.
package mapview.engine.layers.overlay;

import android.graphics.Rect;

public class MapMarker {
    private final Rect bounds;
    private Object payload;

    public MapMarker(int left, int top, int right, int bottom) {
        bounds = new Rect(left, top, right, bottom);
    }

    /** Attaches the payload. */
    public void a(Object payload) {
        this.payload = payload;
    }

    /** The payload attached with a(Object). */
    public Object b() {
        return payload;
    }

    boolean contains(int x, int y) {
        return bounds.contains(x, y);
    }
}
