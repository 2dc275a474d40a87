import javax.microedition.lcdui.Image;

/**
 * Recolours an image through a 3x3 matrix: each output channel is the sum of the input red,
 * green and blue weighted by one row (0..255 each, 255 = full). The alpha is kept.
 */
public final class ColorTransform {
    private int[] matrix;

    public ColorTransform(int rr, int rg, int rb, int gr, int gg, int gb, int br, int bg, int bb) {
        matrix = new int[]{rr, rg, rb, gr, gg, gb, br, bg, bb};
    }

    /** Sends pure red, green and blue to the three given RGB colours. */
    static ColorTransform of(int red, int green, int blue) {
        return new ColorTransform(red >> 16 & 255, green >> 16 & 255, blue >> 16 & 255,
                red >> 8 & 255, green >> 8 & 255, blue >> 8 & 255, red & 255, green & 255, blue & 255);
    }

    final Image apply(Image source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] argb = new int[w * h];
        source.getRGB(argb, 0, w, 0, 0, w, h);
        int[] m = matrix;
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            int r = p >> 16 & 255;
            int g = p >> 8 & 255;
            int b = p & 255;
            argb[i] = p & 0xff000000 | channel(m[0] * r + m[1] * g + m[2] * b) << 16
                    | channel(m[3] * r + m[4] * g + m[5] * b) << 8 | channel(m[6] * r + m[7] * g + m[8] * b);
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    private static int channel(int sum) {
        return Math.min(sum / 255, 255);
    }
}
