/**
 * One row of a Stadium: a plain item, or a spinner when it has values.
 */
public final class Seat {
    /** Row text; null when the row has no label column. */
    byte[] label;
    /** Choices of a spinner row; null for a plain item. */
    byte[][] values;
    /** Per value: whether it can be chosen. */
    boolean[] enabled;
    /** Index of the shown value. */
    int value;
    /** Whether the row can take the cursor. */
    boolean selectable = true;
}
