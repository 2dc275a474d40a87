import java.util.Vector;

/**
 * The match scene: the pitch, the nodes drawn in depth order, the listener layers drawn under
 * the nodes (shadows), the overlays drawn over them, and the cameras.
 */
public final class SceneGraph extends EventSource {
    static Viewport activeCamera;
    Viewport[] layers = new Viewport[2];
    int layerCount;
    Layer[] nodes = new Layer[40];
    int count;
    Vector visible = new Vector(40);
    Object[] scratch = new Object[40];
    TileMap pitch;
    Vector listeners = new Vector(2);

    public SceneGraph() {
        listeners.addElement(new Broadcaster(32, 0));
        Layer.pool = scratch;
    }

    final Broadcaster layer(int i) {
        return (Broadcaster) listeners.elementAt(i);
    }

    final void addNode(Layer node) {
        nodes[count++] = node;
    }

    /** Sorts scratch[lo..hi] back to front: the lower on the screen (larger posX), the later. */
    final void sort(int lo, int hi) {
        for (int i = lo + 1; i <= hi; i++) {
            Layer node = (Layer) scratch[i];
            int j = i - 1;
            while (j >= lo && ((Layer) scratch[j]).posX > node.posX) {
                scratch[j + 1] = scratch[j];
                j--;
            }
            scratch[j + 1] = node;
        }
    }
}
