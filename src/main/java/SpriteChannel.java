/**
 * Builds a one-sector ToneChannel that draws from SpriteSheet.cache slot sheetIndex, which
 * loadSheet must fill first.
 */
public abstract class SpriteChannel extends ToneChannel {
    SpriteSheet sprite;

    public SpriteChannel(int sheetIndex, int boxWidth, int boxHeight) {
        super(1, boxWidth, boxHeight);
        this.sprite = (SpriteSheet) SpriteSheet.cache[sheetIndex];
    }
}
