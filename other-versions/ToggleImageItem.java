/*
 * A menu item showing an icon, drawn shifted left by half its width while the left control (the
 * right one for type 1) is held; updateToggle tracks that control and reports releases.
 */
import javax.microedition.lcdui.Image;

public final class ToggleImageItem extends MenuItem {

    private boolean pressed = false;
    private Image icon;
    private int halfWidth;

    public ToggleImageItem(MenuScreen menu, int index, Image icon) {
        super(menu, index);
        this.icon = icon;
        this.halfWidth = this.icon.getWidth() >> 1;
        int baseX = 0;
        if (this.type == 1) {
            baseX = 176 - this.halfWidth;
        }
        this.target.setBounds(baseX, 193, baseX + this.halfWidth, 208);
        this.menu.items.addElement(this);
    }

    public final void paint() {
        int x = this.target.x;
        if (this.pressed) {
            x -= this.halfWidth;
        }
        this.target.setClip(this.graphics);
        // Anchor 20 is Graphics.TOP | LEFT, so the icon's top-left corner sits at x and target.y.
        this.graphics.drawImage(this.icon, x, this.target.y, 20);
    }

    /**
     * Returns this item's type on release and -1 otherwise; changed is set on every press and
     * release.
     */
    public final int updateToggle() {
        if (this.active) {
            boolean held = Controls.leftHeld;
            if (this.type == 1) {
                held = Controls.rightHeld;
            }
            if (this.pressed != held) {
                this.pressed = held;
                this.changed = true;
                if (!this.pressed) {
                    return this.type;
                }
            }
        }
        return -1;
    }
}
