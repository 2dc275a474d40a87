import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of the screen widgets (menus, text boxes, soft keys). A widget draws into the back buffer
 * when its scene finds it dirty, and is polled by its scene for input.
 */
public abstract class PointerEvent extends EventSource {
    GameScreen screen;
    int slot;
    final Bounds bounds = new Bounds();
    boolean enabled = true;
    boolean dirty = true;
    /** Copy of the buffer under the bounds, taken on the first drawBehind. */
    Image behind;

    PointerEvent(GameScreen screen, int slot) {
        this.screen = screen;
        this.slot = slot;
    }

    public abstract void draw();

    /** Reads input; returns a confirmed index or slot, else -1. */
    public int poll() {
        return -1;
    }

    /** Removes the widget from its scene and repaints what was behind it; safe to call twice. */
    public void release() {
        if (enabled && behind != null) {
            drawBehind();
            clear(bufferGraphics);
        }
        screen.components.removeElement(this);
        enabled = false;
        markChanged();
    }

    /**
     * Repaints what lies behind the widget and clips the buffer to the bounds. The first call
     * copies the buffer area instead, so the widget must be drawn over a finished background.
     */
    final void drawBehind() {
        int left = Math.max(bounds.x, 0);
        int top = Math.max(bounds.y, 0);
        int w = Math.min(bounds.right, screenWidth) - left;
        int h = Math.min(bounds.bottom, screenHeight) - top;
        Graphics g = bufferGraphics;
        if (w > 0 && h > 0) {
            g.setClip(left, top, w, h);
            if (behind == null) {
                behind = Image.createImage(buffer, left, top, w, h, Sprite.TRANS_NONE);
            } else {
                g.drawImage(behind, left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        bounds.clip(g);
    }
}
