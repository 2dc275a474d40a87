/**
 * Callbacks of a scene object: drawn by a Broadcaster each frame and told of looping animation
 * steps by its ToneSequencer.
 */
public interface Listener {
    boolean isReady();

    void onValue(int value);

    void onSequenceStep();
}
