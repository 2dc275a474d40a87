/**
 * Input state fed by the Engine canvas. The edge latches are set on a key press and cleared by the
 * reader that uses them; the held flags follow the key.
 */
public final class Controls {
    static boolean up, down, left, right, fire;
    static boolean upHeld, downHeld, leftHeld, rightHeld, fireHeld;
    /** Soft keys, true while held. */
    static boolean leftToggle, rightToggle;
    /** Pause latch of the match, set when a soft key is pressed. */
    static boolean actionPressed;
    /** Tick of the last soft key press, and the soft keys let go before a tick saw them held. */
    private static int pressTick;
    private static boolean leftLate, rightLate;

    static void reset() {
        up = down = left = right = fire = false;
        upHeld = downHeld = leftHeld = rightHeld = fireHeld = false;
        leftToggle = rightToggle = actionPressed = leftLate = rightLate = false;
    }

    /**
     * True once the effect queue is empty and nothing plays, also with the sound off.
     */
    static boolean soundDone() {
        return Engine.instance.isIdle();
    }

    private static void soft(boolean down) {
        actionPressed |= down;
        if (down) {
            pressTick = EventSource.frameTick;
        }
    }

    /** At the end of a tick, lets go the soft keys that were released before it saw them. */
    static void endTick() {
        leftToggle &= !leftLate;
        rightToggle &= !rightLate;
        leftLate = rightLate = false;
    }

    static void key(int code, int action, boolean down) {
        switch (code) {
            case -6:
                leftLate = !down && pressTick == EventSource.frameTick;
                leftToggle = down || leftLate;
                soft(down);
                return;
            case -7:
                rightLate = !down && pressTick == EventSource.frameTick;
                rightToggle = down || rightLate;
                soft(down);
                return;
        }
        switch (action) {
            case 1:
                upHeld = down;
                up |= down;
                break;
            case 6:
                downHeld = down;
                Controls.down |= down;
                break;
            case 2:
                leftHeld = down;
                left |= down;
                break;
            case 5:
                rightHeld = down;
                right |= down;
                break;
            case 8:
                fireHeld = down;
                fire |= down;
                break;
        }
    }
}
