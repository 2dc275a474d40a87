import javax.microedition.lcdui.Graphics;

/**
 * Screen rectangle of a widget, kept as its corners.
 */
public final class Bounds {
    int x, y, right, bottom;

    void set(int left, int top, int right, int bottom) {
        this.x = left;
        this.y = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Limits drawing on g to the rectangle. */
    void clip(Graphics g) {
        g.setClip(x, y, right - x, bottom - y);
    }
}
