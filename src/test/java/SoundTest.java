/*
 * Tests the MusicPlayer held by Engine.instance: effects queued while the sound is off still run
 * out, toggling the sound stops a track and starts it again with its loop count, and setVolume
 * keeps its level in range.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The effect queue, the sound toggle and the volume of the MusicPlayer.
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
        player.stop();
        player.enabled = false;
        // Effects lasting 5 and 10 updates: soundDone turns true only on the tenth update.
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
        // The player drops a track started within 250 ms of the last one.
        Thread.sleep(300);
        player.play(2, 3);
        assertEquals(Player.STARTED, player.players[2].getState());
        player.toggleSound();
        // Switching the sound off releases player 2.
        assertNull(player.players[2]);
        Thread.sleep(300);
        player.toggleSound();
        assertEquals(Player.STARTED, player.players[2].getState());
        assertEquals(3, player.currentLoops);

        final int[] level = {-1};
        // A stub records the level that setVolume passes on.
        player.volumeControls[2] = new VolumeControl() {
            public int setLevel(int l) {
                return level[0] = l;
            }

            public int getLevel() {
                return level[0];
            }

            public void setMute(boolean mute) {
            }

            public boolean isMuted() {
                return false;
            }
        };
        player.setVolume(150);
        // Levels are kept between 0 and 100.
        assertEquals(100, level[0]);
        player.setVolume(-5);
        assertEquals(0, level[0]);

        // The menus ask for their music while the sound is off; switched on, it is that music.
        player.toggleSound();
        // A track asked for while the sound is off is kept and starts when the sound comes back
        // on.
        player.play(1, 0);
        Thread.sleep(300);
        player.toggleSound();
        assertEquals(Player.STARTED, player.players[1].getState());
        player.stop();
    }
}
