import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text box: a list of items (a BitmapFont switches the font, a byte[] is one line, a byte[][] is
 * several lines) drawn in a box, scrolled by up/down when taller than the box. The static
 * append/newLine/appendPage/collect calls build such a list.
 */
public final class Dialog extends PointerEvent {
    private static Vector builder = new Vector();
    private static BitmapFont builderFont;

    Object[] items;
    /** Width the text is wrapped to (the box width). */
    int textWidth;

    private int anchor, mode;
    private boolean centred;
    private int contentHeight, scroll, offset;

    /**
     * @param anchor Graphics anchor of each line: TOP|HCENTER centres, TOP|LEFT aligns left
     * @param mode 0 = text panel that scrolls, 1 = one-line label
     */
    public Dialog(GameScreen s, int x, int y, int w, int h, int anchor, int mode, Object[] items) {
        super(s, 0);
        bounds.set(x, y, x + w, y + h);
        textWidth = w;
        this.anchor = anchor;
        this.mode = mode;
        this.items = items;
        refresh();
        s.components.addElement(this);
    }

    /** Centres the text block vertically in the box from now on. */
    public void layout() {
        centred = true;
        refresh();
    }

    /** Re-measures the content and scrolls back to the top. */
    public void refresh() {
        BitmapFont f = smallFont;
        contentHeight = 0;
        for (int i = 0; i < items.length; i++) {
            Object item = items[i];
            if (item instanceof BitmapFont) {
                f = (BitmapFont) item;
            } else if (item instanceof byte[]) {
                contentHeight += f.getHeight();
            } else if (item instanceof byte[][]) {
                contentHeight += ((byte[][]) item).length * f.getHeight();
            }
        }
        scroll = 0;
        offset = 0;
        if (centred) {
            offset = Math.max(0, (bounds.bottom - bounds.y - contentHeight) >> 1);
        }
        dirty = true;
    }

    public void setTitle(byte[] title) {
        items[1] = title;
        refresh();
    }

    /** Replaces the text; the caller then calls refresh(). */
    public void setLines(byte[][] lines) {
        items[1] = lines;
    }

    /** Scrolls a text panel taller than its box by one line per up/down press. */
    public int poll() {
        int overflow = contentHeight - (bounds.bottom - bounds.y);
        if (!enabled || mode != 0 || overflow <= 0) {
            return -1;
        }
        int line = (items.length > 0 && items[0] instanceof BitmapFont ? (BitmapFont) items[0]
                : smallFont).getHeight();
        if (Controls.up) {
            Controls.up = false;
            scroll = Math.max(0, scroll - line);
            dirty = true;
        }
        if (Controls.down) {
            Controls.down = false;
            scroll = Math.min(overflow, scroll + line);
            dirty = true;
        }
        return -1;
    }

    public void draw() {
        Graphics g = bufferGraphics;
        drawBehind();
        int x = bounds.x;
        if ((anchor & Graphics.HCENTER) != 0) {
            x = (bounds.x + bounds.right) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x = bounds.right;
        }
        int lineAnchor = Graphics.TOP | (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
        int y = bounds.y + offset - scroll;
        BitmapFont f = smallFont;
        for (int i = 0; i < items.length; i++) {
            Object item = items[i];
            if (item instanceof BitmapFont) {
                f = (BitmapFont) item;
            } else if (item instanceof byte[]) {
                y = drawLine((byte[]) item, f, x, y, lineAnchor, g);
            } else if (item instanceof byte[][]) {
                byte[][] lines = (byte[][]) item;
                for (int j = 0; j < lines.length; j++) {
                    y = drawLine(lines[j], f, x, y, lineAnchor, g);
                }
            }
        }
        // Arrows in the right corners show that there is more text above or below.
        int overflow = contentHeight - (bounds.bottom - bounds.y);
        if (mode == 0 && overflow > 0) {
            int r = bounds.right - 1;
            g.setColor(0xffffff);
            if (scroll > 0) {
                g.fillTriangle(r - 2, bounds.y, r - 5, bounds.y + 3, r, bounds.y + 3);
            }
            if (scroll < overflow) {
                int b = bounds.bottom - 1;
                g.fillTriangle(r - 2, b, r - 5, b - 3, r, b - 3);
            }
        }
        clear(g);
    }

    private int drawLine(byte[] line, BitmapFont f, int x, int y, int lineAnchor, Graphics g) {
        int h = f.getHeight();
        // Only whole lines are drawn, so a scrolled page never shows half a line.
        if (line.length > 0 && y >= bounds.y && y + h <= bounds.bottom) {
            f.drawText(line, x, y, lineAnchor, false, g);
        }
        return y + h;
    }

    /** Adds an item to the builder; a font also becomes the font of later appendPage calls. */
    static void append(Object item) {
        builder.addElement(item);
        if (item instanceof BitmapFont) {
            builderFont = (BitmapFont) item;
        }
    }

    /** Adds a blank line to the builder. */
    static void newLine() {
        builder.addElement(new byte[0]);
    }

    /** Adds a page: paragraphs split at byte 10, each wrapped to width, a blank line between. */
    static void appendPage(byte[] page, int width) {
        BitmapFont f = builderFont != null ? builderFont : smallFont;
        int start = 0;
        for (int i = 0; i <= page.length; i++) {
            if (i == page.length || page[i] == 10) {
                if (i == page.length && start == i && start > 0) {
                    break;
                }
                if (start > 0) {
                    newLine();
                }
                byte[] paragraph = new byte[i - start];
                System.arraycopy(page, start, paragraph, 0, paragraph.length);
                append(wrapText(paragraph, f, width));
                start = i + 1;
            }
        }
    }

    /** Returns the built list and starts a new one. */
    static Object[] collect() {
        Object[] list = new Object[builder.size()];
        builder.copyInto(list);
        builder.removeAllElements();
        builderFont = null;
        return list;
    }
}
