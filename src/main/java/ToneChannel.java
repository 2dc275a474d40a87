public abstract class ToneChannel extends Layer implements Listener {
    int sampleRate;
    int sampleChunk;
    int doubleChunk;
    int chunkSize;
    int level;

    public ToneChannel(int sampleRate, int channels, int bits) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bits = bits;
        // SpriteChannel's sampleRate of 1 gives 184320; a sampleRate of 0 throws
        // ArithmeticException.
        this.chunkSize = 184320 / this.sampleRate;
        this.doubleChunk = this.chunkSize + this.chunkSize;
    }

    public final void setLevel(int level) {
        this.level = normalizeAngle(level);
    }

    protected final void playNote(int note, int volume, int duration, boolean silent) {
        this.channel.queueCommand(0, note, volume, 0, ToneSequencer.scale(duration));
        this.channel.start();
        if (silent) {
            // Starting one step below zero makes the first tick bring the accumulator to 0 instead
            // of stepSize.
            this.channel.accumulator = -this.channel.stepSize;
        }
    }
}
