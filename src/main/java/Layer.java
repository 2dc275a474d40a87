import java.util.Vector;

/**
 * A node of the match world. Positions are in 1/1024 of a world unit (about 1 cm): posX runs
 * across the pitch, posY is the height and posZ runs along it. The view shows the pitch from the
 * side: along the pitch is screen x, across it is screen y, and height lifts a node up the screen.
 */
public abstract class Layer extends EventSource {
    /** World units per pixel. */
    static final int SCALE = 14;
    /** The sort buffer of the current match; null between matches. */
    static Object pool;
    /** Top-left corner of the view in map pixels, 1/1024 px. */
    static int cameraX, cameraY;
    static int viewWidth = screenWidth, viewHeight = screenHeight;
    /** Screen point of the camera's look-at point, 1/1024 px. */
    static int baseX = screenWidth << 9, baseY = screenHeight << 9;
    /** Map pixel of the world origin, 1/1024 px. */
    static int originX, originY;

    int posX, posY, posZ;
    int rotation;
    /** Width and height on screen, 1/1024 px. */
    int boxWidth, boxHeight;
    boolean enabled = true;
    boolean dirty;
    ToneSequencer sequencer = ToneSequencer.DEFAULT;
    /** Screen point of the node's foot, 1/1024 px, set by project. */
    int screenX, screenY;

    public final void setRotation(int angle) {
        rotation = normalizeAngle(angle);
        dirty = true;
    }

    /** Recomputes the draw data of a dirty node. */
    public void refresh() {
    }

    /** Projects the node and appends it to visible when it is in view; null only projects. */
    public abstract void add(Vector visible);

    /** Draws the node at its projected point. */
    public abstract void updateSelf();

    /** Per-frame logic. */
    public void onUpdate() {
    }

    /** Ends the collection of a frame: the frame will be shown. */
    static void flushAll() {
        markChanged();
    }

    static void prepareDraw() {
        bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /** Sets screenX/screenY; true when the node's box may overlap the view. */
    final boolean project() {
        screenX = originX + posZ / SCALE - cameraX;
        screenY = originY + (posX - posY) / SCALE - cameraY;
        int left = screenX - (boxWidth >> 1);
        return enabled && left < viewWidth << 10 && left + boxWidth > 0 && screenY - boxHeight < viewHeight << 10
                && screenY + (80 << 10) > 0;
    }

    /** The heading (degrees << 10) that points along (dx, dz); 0 points to -Z, 90 to +X. */
    static int angleTo(int dx, int dz) {
        int ax = Math.abs(dx);
        int az = Math.abs(dz);
        int low = 0;
        int high = 92160;
        while (high - low > 128) {
            int mid = (low + high) >> 1;
            if ((long) sin(mid) * az < (long) cos(mid) * ax) {
                low = mid;
            } else {
                high = mid;
            }
        }
        if (dz > 0) {
            low = 184320 - low;
        }
        return normalizeAngle(dx < 0 ? -low : low);
    }
}
