/*
 * Draws one half of a two-state icon image for a toggle control and reports its slot when that
 * control is released. poll reads the left or right toggle, marks the component dirty on any
 * change and stores the state that draw uses to pick the image half.
 */
import javax.microedition.lcdui.Image;

public final class ToggleIcon extends PointerEvent {
    private boolean state = false;
    private Image icon;
    private int iconHalfWidth;

    public ToggleIcon(GameScreen screen, int controlId, Image icon) {
        super(screen, controlId);
        this.icon = icon;
        this.iconHalfWidth = this.icon.getWidth() >> 1;

        int x = 0;
        // Slot 1 sits against the right edge of the screen.
        if (slot == 1) {
            x = screenWidth - this.iconHalfWidth;
        }

        // The bounds are half the image wide and clip the drawing, so shifting x left by that half
        // shows the image's right half while state is true.
        this.bounds.set(x, 117, x + this.iconHalfWidth, 128);
        this.screen.components.addElement(this);
    }

    public final void draw() {
        int x = this.bounds.x;
        if (this.state) {
            x -= this.iconHalfWidth;
        }

        this.bounds.clip(bufferGraphics);
        bufferGraphics.drawImage(this.icon, x, this.bounds.y, 20);
    }

    public final int poll() {
        if (!enabled) {
            return -1;
        } else {
            boolean value = Controls.leftToggle;
            if (slot == 1) {
                value = Controls.rightToggle;
            }

            if (this.state != value) {
                this.state = value;
                dirty = true;
                if (!this.state) {
                    return slot;
                }
            }

            return -1;
        }
    }
}
