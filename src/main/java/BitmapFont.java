/*
 * Draws byte strings from a horizontal strip of glyphs, one strip image per colour. The
 * constructor turns the per-glyph widths into each glyph's x offset in the strip. stringWidth adds
 * up advances so that drawText can move the start point to honour the anchor; drawText then copies
 * each glyph's region and steps right.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from a strip of glyphs, one image per colour. Glyphs run from firstGlyph on; a byte
 * without a glyph, such as a space, leaves a gap.
 */
public final class BitmapFont {
    private Image[] colours;
    private char firstGlyph;
    private byte[] widths;
    private int[] offsets;
    private int lineHeight;

    public BitmapFont(Image[] colours, char firstGlyph, byte[] widths, int lineHeight) {
        this.colours = colours;
        this.firstGlyph = firstGlyph;
        this.widths = widths;
        this.lineHeight = lineHeight;
        offsets = new int[widths.length];
        for (int i = 1; i < widths.length; i++) {
            // Offsets are running sums of widths: widths {3, 5, 4} give offsets {0, 3, 8}.
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
    }

    public final int getHeight() {
        return lineHeight;
    }

    public final int measureHeight(byte[][] lines) {
        return lines.length * lineHeight;
    }

    private int glyph(byte b) {
        // The mask 255 turns bytes above 127 into 128-255 instead of negative values before the
        // range check.
        int i = (b & 255) - firstGlyph;
        return i >= 0 && i < widths.length ? i : -1;
    }

    private int advance(byte b) {
        int i = glyph(b);
        // A glyph advances by its width plus one pixel of spacing; a byte with no glyph advances
        // lineHeight / 3 + 1, e.g. 4 for a line height of 9.
        return i < 0 ? lineHeight / 3 + 1 : widths[i] + 1;
    }

    public final int stringWidth(byte[] text) {
        return stringWidth(text, 0, text.length);
    }

    public final int stringWidth(byte[] text, int off, int len) {
        int w = 0;
        for (int i = off; i < off + len; i++) {
            w += advance(text[i]);
        }
        // The spacing after the last glyph is dropped: widths 3 and 5 give (4 + 6) - 1 = 9. Empty
        // text gives 0.
        return len > 0 ? w - 1 : 0;
    }

    public final void drawText(byte[] text, int x, int y, int anchor, boolean flag, Graphics g) {
        drawText(text, x, y, anchor, flag, g, 0);
    }

    /**
     * Draws at a Graphics anchor; colour indexes the font's images and falls back to the first.
     */
    public final void drawText(byte[] text, int x, int y, int anchor, boolean flag, Graphics g, int colour) {
        Image image = colours[colour < colours.length ? colour : 0];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        for (int i = 0; i < text.length; i++) {
            int glyph = glyph(text[i]);
            if (glyph >= 0) {
                // The value 20 is TOP | LEFT, since the anchor has already been applied to x and y
                // above.
                g.drawRegion(image, offsets[glyph], 0, widths[glyph], image.getHeight(), 0, x, y, 20);
            }
            x += advance(text[i]);
        }
    }
}
