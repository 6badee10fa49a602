// Stand-in for the map engine's render listener (mapview.engine.layers, an outside library not in
// this repository).
package mapview.engine.layers.render;

public interface RenderListener {
    /** The viewport, size, detail levels or zoom state changed. */
    public void onChanged();

    public void onScaleChanged(double newScale);
}
