import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The effect queue and the sound toggle of the MusicPlayer.
 */
public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void withTheSoundOffTheQueueStillDrains() {
        MusicPlayer player = Engine.instance;
        boolean was = player.enabled;
        player.enabled = false;
        EventSource.queueEffect(7, 5);
        EventSource.queueEffect(7, 10);
        for (int tick = 1; tick < 10; tick++) {
            player.update();
            assertFalse(Controls.soundDone());
        }
        player.update();
        assertTrue(Controls.soundDone());
        player.enabled = was;
    }

    @Test
    public void toggleStopsTheTrackAndPlaysItAgainWithItsLoops() throws Exception {
        MusicPlayer player = Engine.instance;
        if (!player.enabled) {
            player.toggleSound();
        }
        Thread.sleep(300);
        player.play(2, 3);
        player.toggleSound();
        assertFalse(player.enabled);
        Thread.sleep(300);
        player.toggleSound();
        assertEquals(2, player.currentTrack);
        assertEquals(3, player.currentLoops);
        player.stop();
    }
}
