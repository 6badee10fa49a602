// Stand-in for the map engine's tile listener (mapview.engine.layers, an outside library not in
// this repository).
package mapview.engine.layers.tiles;

public interface TileRenderListener {
    public void onRenderCancelled();

    public void onTileLoaded();

    /** A tile image is not in the assets. */
    public void onTileFailed();
}
