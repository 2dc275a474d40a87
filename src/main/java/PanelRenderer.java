import javax.microedition.lcdui.Graphics;

/**
 * Draws the menus' panels: a filled box with a border and an optional title tab.
 */
public final class PanelRenderer extends EventSource {

    static void draw(int x, int y, int w, int h, byte[] title, int titleWidth, int dark, int light,
            Graphics g) {
        g.setClip(x, y, w, h);
        g.setColor(dark & 0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(light & 0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        if (title != null) {
            int tabHeight = titleFont.getHeight() + 4;
            g.fillRect(x + ((w - titleWidth) >> 1), y + 2, titleWidth, tabHeight);
            titleFont.drawText(title, x + (w >> 1), y + 4, Graphics.TOP | Graphics.HCENTER, false, g);
        }
        clear(g);
    }
}
