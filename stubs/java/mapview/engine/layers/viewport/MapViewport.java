// Stand-in for the map engine's viewport (mapview.engine.layers, an outside library not in this
// repository). ReaderMapView only keeps it the size of the map.
package mapview.engine.layers.viewport;

public class MapViewport {
    private int width;
    private int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
