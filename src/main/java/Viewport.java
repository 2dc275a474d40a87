import java.util.Vector;

/**
 * A camera: a look-at point in the world that publishes the view's scroll (Layer.cameraX/Y),
 * kept inside the pitch map.
 */
public abstract class Viewport extends Layer {
    public final void add(Vector visible) {
    }

    public final void updateSelf() {
    }

    /** Puts the look-at point at the view's base point, clamped to the map. */
    final void publish() {
        TileMap map = TileMapLoader.current;
        cameraX = Math.max(0, Math.min(originX + posZ / SCALE - baseX, map.worldWidth - (viewWidth + map.tileWidth << 10)));
        cameraY = Math.max(0, Math.min(originY + posX / SCALE - baseY, map.worldHeight - (viewHeight + map.tileHeight << 10)));
    }
}
