public abstract class SpriteChannel extends ToneChannel {
    SpriteSheet sprite;

    public SpriteChannel(int sheetIndex, int channels, int bits) {
        super(1, channels, bits);
        // The slot must be filled by loadSheet first, or sprite is null.
        this.sprite = (SpriteSheet) SpriteSheet.cache[sheetIndex];
    }
}
