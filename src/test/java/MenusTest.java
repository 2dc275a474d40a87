/*
 * Drives the menu scene with key presses through the emulator, the way a player does: the options
 * screen and its stored record, the help screen, and the message shown when there is no season to
 * continue. All tests share one emulator; each starts at the main menu (state 0) and ends back
 * there.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's options and help, driven by keys as a player does.
 */
public class MenusTest {
    /**
     * Game-action codes, passed to Emulator.press as its second argument.
     */
    private static final int DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8;
    private static MatchStats menus;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        menus = (MatchStats) EventSource.game.scenes[1];
    }

    @Test
    public void optionsAreKeptAndReadBackAtTheNextStart() throws Exception {
        boolean soundWas = Engine.instance.enabled;
        Emulator.choose(2);
        assertEquals(2, menus.currentState);
        // RIGHT on the first option flips the sound.
        Emulator.press(0, RIGHT);
        assertEquals(!soundWas, Engine.instance.enabled);
        Emulator.press(0, DOWN);
        Emulator.press(0, LEFT);
        int level = menus.menu.getValue(1);
        int mode = menus.menu.getValue(0);
        // The right soft key leaves the options for the main menu.
        Emulator.press(-7, 0);
        assertEquals(0, menus.currentState);

        // A new start reads the record the options screen wrote, and writes the same values.
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        // A new MatchStats reads the stored settings; saveSettings writes the mode and then the
        // level as ints.
        new MatchStats().saveSettings(new DataOutputStream(again));
        DataInputStream read = new DataInputStream(new java.io.ByteArrayInputStream(again.toByteArray()));
        assertEquals(mode, read.readInt());
        assertEquals(level, read.readInt());
        // Puts the sound back as it was, so the other tests are not affected.
        if (Engine.instance.enabled != soundWas) {
            Engine.instance.toggleSound();
        }
    }

    @Test
    public void helpOpensAndTheSoftKeyReturns() throws Exception {
        Emulator.choose(3);
        assertEquals(3, menus.currentState);
        // A quick tap, pressed and let go between two ticks, counts as well.
        Controls.key(-7, 0, true);
        Controls.key(-7, 0, false);
        Emulator.ticks(2);
        assertEquals(0, menus.currentState);
        assertEquals(6, menus.menu.seats.length);
    }

    @Test
    public void keysPressedOnTheMessageAreNotTakenByTheMainMenu() throws Exception {
        // Removes any season record; when there is none, the exception is ignored.
        try {
            RecordStore.deleteRecordStore("sp_RMF2009GAM");
        } catch (RecordStoreException e) {
        }
        Emulator.choose(1);
        assertEquals(26, menus.currentState);
        Emulator.press(0, DOWN);
        Emulator.press(0, FIRE);
        Emulator.press(-7, 0);
        Emulator.ticks(2);
        assertEquals(0, menus.currentState);
        // The cursor is still on Continue, where choose left it.
        assertEquals(1, menus.menu.selectedIndex);
    }
}
