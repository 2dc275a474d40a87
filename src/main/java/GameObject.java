import java.util.Vector;

/**
 * A node drawn from one sprite sheet: the ball, its shadow, the goals and the corner flags. The
 * frame is the current frame of its sequencer.
 */
public class GameObject extends Layer {
    SpriteSheet sheet;
    private int effect;

    public GameObject(int sheetIndex, int width, int height) {
        sheet = (SpriteSheet) StreamedAsset.cache[sheetIndex];
        boxWidth = width;
        boxHeight = height;
    }

    public void add(Vector visible) {
        if (project() && visible != null) {
            visible.addElement(this);
        }
    }

    public void updateSelf() {
        sheet.drawFrame(screenX - (boxWidth >> 1), screenY - boxHeight, sequencer.currentFrame(), 0, bufferGraphics);
    }

    /** Chooses the sound of the next startEffect. */
    final void triggerEffect(int id) {
        effect = id;
    }

    final void startEffect() {
        queueEffect(effect, 0);
    }
}
