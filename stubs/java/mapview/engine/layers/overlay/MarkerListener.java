// Stand-in for the map engine's marker listener (mapview.engine.layers, an outside library not in
// this repository; the app's MapFragment knew it by its obfuscated name a.a.d.d.b).
package mapview.engine.layers.overlay;

public interface MarkerListener {
    /** A tap hit the marker at index of the count markers. */
    public void a(MapMarker marker, int index, int count);
}
