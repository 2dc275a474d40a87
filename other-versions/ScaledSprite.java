/**
 * Base for sprites drawn through the shared Animation instance. The constructor sets step to
 * 184320 divided by scaleFactor (factor 1024 gives 180, so doubleStep is 360). setIndex wraps the
 * index it is given, and drawRow sets up one frame, mirroring it by negating drawScaleX.
 */
public abstract class ScaledSprite extends GameObject implements Updatable {

    int scaleFactor;
    int rowCount;
    int doubleStep;
    int step;
    int currentIndex;
    Animation renderer;

    public ScaledSprite(int scaleFactor, int width, int height) {
        renderer = Animation.instance;
        this.scaleFactor = scaleFactor;
        this.width = width;
        this.height = height;
        step = 184320 / this.scaleFactor;
        doubleStep = step + step;
    }

    public final void setIndex(int index) {
        currentIndex = wrapIndex(index);
    }

    protected final void drawRow(int x, int y, int frame, boolean mirror) {
        renderer.setup(0, x, y, 0, Animation.lookup(frame));
        renderer.apply();
        if (mirror) {
            renderer.drawScaleX = -renderer.scaleX;
        }
    }
}
