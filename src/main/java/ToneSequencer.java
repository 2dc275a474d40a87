/**
 * Moves a step index through a table over ticks. Each tick adds stepSize to an accumulator, and
 * stepIndex advances once the accumulator reaches the current threshold in thresholdTables;
 * currentFrame reads frameTables at the same table and step. queueCommand resets first, so only
 * one command is ever held, and start must follow it because the reset clears running. At the last
 * step mode 1 wraps to step 0, while any other mode moves past the only command, which resets and
 * stops the sequencer; mode 2 also sets finished.
 */
public final class ToneSequencer {
    static final short[][] SILENT_TABLE = new short[1][];
    static final short[][] FULL_TABLE;
    static final ToneSequencer DEFAULT;
    private Listener listener;
    private boolean looping;
    private boolean running;
    private int holdTicks;
    private int endAction;
    public int tableIndex;
    public int stepIndex;
    public int stepSize;
    /**
     * Package-visible so ToneChannel can preset it before the first tick.
     */
    int accumulator;
    private short[][] frameTables;
    private short[][] thresholdTables;
    private int commandCount;
    private int commandIndex;
    private int[] commandDelays;
    private int[] commandModes;
    private int[] commandTables;
    private int[] commandSteps;
    private int[] commandStepSizes;
    public boolean finished;

    static {
        SILENT_TABLE[0] = new short[]{0};
        FULL_TABLE = new short[][]{{1024}};
        // DEFAULT has no listener and one-entry tables: frame 0 and a single threshold of 1024.
        DEFAULT = new ToneSequencer(null, 1, SILENT_TABLE, FULL_TABLE, false);
    }

    public static int scale(int value) {
        // Doubles any value from -2^20 to 2^20 - 1, so 5 gives 10; larger values lose their top
        // bits in the left shift.
        return value << 11 >> 10;
    }

    public ToneSequencer(Listener listener, int capacity, short[][] frameTables, short[][] thresholdTables, boolean looping) {
        this.listener = listener;
        this.looping = looping;
        // capacity sizes the command arrays; queueCommand always writes slot 0, so a capacity of 1
        // is enough.
        this.commandDelays = new int[capacity];
        this.commandModes = new int[capacity];
        this.commandTables = new int[capacity];
        this.commandSteps = new int[capacity];
        this.commandStepSizes = new int[capacity];
        this.frameTables = frameTables;
        this.thresholdTables = thresholdTables;
        this.reset();
    }

    public final void tick() {
        ToneSequencer seq;
        if ((seq = this).running) {
            // holdTicks counts down a command's delay. At zero the command's values are loaded, or
            // mode -1 moves on to the next command. queueCommand stores a delay of 0, so its
            // commands never enter here.
            if (seq.holdTicks > 0) {
                --seq.holdTicks;
                if (seq.holdTicks != 0) {
                    return;
                }

                seq.endAction = seq.commandModes[seq.commandIndex];
                if (seq.endAction != -1) {
                    seq.tableIndex = seq.commandTables[seq.commandIndex];
                    seq.stepIndex = seq.commandSteps[seq.commandIndex];
                    seq.stepSize = seq.commandStepSizes[seq.commandIndex];
                    seq.accumulator = 0;
                    return;
                }
            } else {
                // The accumulator is never reset between steps, so the table entries act as rising
                // thresholds, and at most one step advances per tick.
                seq.accumulator += seq.stepSize;
                // Example with thresholds {1024, 2048} and stepSize 1024: step 1 is reached on
                // tick 1, and tick 2 finds the last step and applies the end mode.
                if (seq.accumulator < seq.thresholdTables[seq.tableIndex][seq.stepIndex]) {
                    return;
                }

                if (seq.stepIndex < seq.thresholdTables[seq.tableIndex].length - 1) {
                    ++seq.stepIndex;
                    return;
                }

                switch (seq.endAction) {
                    case 0:
                    default:
                        break;
                    case 1:
                        seq.stepIndex = 0;
                        // The accumulator only moves in whole stepSize amounts, so this puts it
                        // back to 0; stepSize must be non-zero here.
                        seq.accumulator %= seq.stepSize;
                        return;
                    case 2:
                        // There is no return, so this falls out to the next command just as mode 0
                        // does.
                        seq.finished = true;
                }
            }

            ++seq.commandIndex;
            seq.loadCommand();
        }
    }

    // The delay and step arguments are not stored: a queued command always starts at once from step 0.
    public final void queueCommand(int delay, int mode, int table, int step, int stepSize) {
        this.reset();
        this.commandDelays[this.commandCount] = 0;
        this.commandModes[this.commandCount] = mode;
        this.commandTables[this.commandCount] = table;
        this.commandSteps[this.commandCount] = 0;
        this.commandStepSizes[this.commandCount++] = stepSize;
        // True on every call, because reset sets commandIndex to 0 and the count is then 1.
        if (this.commandIndex + 1 == this.commandCount) {
            this.loadCommand();
        }

    }

    private void loadCommand() {
        ToneSequencer seq;
        // Past the last command the sequencer resets, which stops it but leaves tableIndex and
        // stepIndex, so currentFrame keeps returning the last step.
        if ((seq = this).commandIndex < seq.commandCount) {
            seq.holdTicks = seq.commandDelays[seq.commandIndex];
            seq.endAction = seq.commandModes[seq.commandIndex];
            seq.tableIndex = seq.commandTables[seq.commandIndex];
            seq.stepIndex = seq.commandSteps[seq.commandIndex];
            seq.stepSize = seq.commandStepSizes[seq.commandIndex];
            seq.accumulator = 0;
            // The listener hears about each newly loaded command only on a looping sequencer.
            if (seq.looping && seq.listener != null) {
                seq.listener.onSequenceStep();
            }
        } else {
            seq.reset();
        }

    }

    public final void start() {
        this.running = true;
        this.finished = false;
    }

    public final void reset() {
        this.running = false;
        this.commandCount = this.commandIndex = 0;
        this.accumulator = 0;
    }

    public final short currentFrame() {
        // Reads the frame at the same table and step as the threshold tables, so both need
        // matching shapes.
        return this.frameTables[this.tableIndex][this.stepIndex];
    }
}
