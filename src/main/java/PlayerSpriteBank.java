import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The footballers' animations (pl_spr.bin, cache slot 0) and their figures cut from sj.bin. The
 * header's bytes give the figures per kit pattern and the pattern count; then come the animation
 * tables: frame numbers and the rising thresholds at which each frame ends.
 */
public final class PlayerSpriteBank extends StreamedAsset {
    /** Animations: 0 stand, 1 run, 2 kick, 3 celebrate. */
    static final int STAND = 0, RUN = 1, KICK = 2, CHEER = 3;
    /** Figures of sj.bin in template colours (red shirt, green shorts, blue skin), per pattern. */
    static Image[] figures;
    static int figuresPerKit;
    short[][] frames;
    short[][] thresholds;

    public PlayerSpriteBank(DataInputStream in) throws IOException {
        super(in);
        frames = (short[][]) readArray(2, 1, in);
        thresholds = (short[][]) readArray(2, 1, in);
    }

    static PlayerSpriteBank bank() {
        return (PlayerSpriteBank) cache[0];
    }

    /** Cuts the figures out of sj.bin (cache slot 1). */
    static void loadAll() {
        PlayerSpriteBank bank = bank();
        SpriteSheet sheet = (SpriteSheet) cache[1];
        figuresPerKit = bank.byteData[0];
        figures = new Image[figuresPerKit * bank.byteData[1]];
        for (int i = 0; i < figures.length; i++) {
            figures[i] = sheet.getFrameImage(i);
        }
    }

    /** The figures of kit pattern kit recoloured to shirt, shorts and skin. */
    static Image[] dress(int kit, int shirt, int shorts, int skin) {
        ColorTransform colours = ColorTransform.of(shirt, shorts, skin);
        Image[] dressed = new Image[figuresPerKit];
        for (int i = 0; i < figuresPerKit; i++) {
            dressed[i] = colours.apply(figures[kit * figuresPerKit + i]);
        }
        return dressed;
    }
}
