/**
 * The pitch: the tile map that FootballMatch reads from tilesMap.bin, drawn under everything.
 */
public final class TileMapLoader extends TileMap {
    /** The map of the current match. */
    static TileMapLoader current;

    public TileMapLoader() {
        current = this;
    }

    /** One-time set-up on the first menu resume: the asset cache. */
    static void init() {
        if (StreamedAsset.cache == null) {
            StreamedAsset.cache = new StreamedAsset[8];
        }
    }

    /** Places the world origin on the map and scrolls to it; run once the map is read. */
    static void resetTiles() {
        Layer.originX = current.mapX + Layer.baseX;
        Layer.originY = current.mapY + Layer.baseY;
        Layer.cameraX = current.mapX;
        Layer.cameraY = current.mapY;
    }
}
