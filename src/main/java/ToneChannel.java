/**
 * Layer whose angle range is split into sectors and whose animation runs through the inherited
 * sequencer; playAnimation replaces any command with one new command and starts it.
 */
public abstract class ToneChannel extends Layer implements Listener {
    int sectors;
    int sampleChunk;
    int doubleSectorAngle;
    int sectorAngle;
    int angle;

    public ToneChannel(int sectors, int boxWidth, int boxHeight) {
        this.sectors = sectors;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        // SpriteChannel's one sector gives 184320; zero sectors throw
        // ArithmeticException.
        this.sectorAngle = 184320 / this.sectors;
        this.doubleSectorAngle = this.sectorAngle + this.sectorAngle;
    }

    public final void setAngle(int angle) {
        this.angle = normalizeAngle(angle);
    }

    protected final void playAnimation(int endAction, int table, int speed, boolean holdFirst) {
        this.sequencer.queueCommand(0, endAction, table, 0, ToneSequencer.scale(speed));
        this.sequencer.start();
        if (holdFirst) {
            // With holdFirst, the next tick's add only brings the accumulator back to 0, so the
            // first step lasts one extra tick when its threshold is positive.
            this.sequencer.accumulator = -this.sequencer.stepSize;
        }
    }
}
