/*
 * Checks that the emulated game reaches its main menu, and that the shared helpers behave as
 * expected: binary array and table readers, text wrapping and placeholder filling, and fixed-point
 * trigonometry. The emulator starts once for the whole class, so every test shares one game state.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start through GameMIDlet in the emulator, and the readers and text helpers it rests on.
 */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startsOnTheMainMenuWithSixItems() throws Exception {
        // Two ticks let start-up reach the menu scene before its state is checked.
        Emulator.ticks(2);
        assertTrue(EventSource.game.current instanceof MatchStats);
        MatchStats menus = (MatchStats) EventSource.game.scenes[1];
        assertEquals(0, menus.currentState);
        assertEquals(6, menus.menu.seats.length);
        assertEquals("New season", new String(menus.menu.seats[0].label));
        assertNotNull(EventSource.smallFont);
    }

    /**
     * Writing bytes as ints lets values up to 255 be given unsigned; the cast wraps 255 to -1.
     */
    private static DataInputStream stream(int[] bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void readArrayReadsEachForm() throws Exception {
        // The count 2 comes from 00 02; then 01 02 reads as 258 and FF FF as -1.
        assertArrayEquals(new short[]{258, -1}, (short[]) EventSource.readArray(0, 1, stream(new int[]{0, 2, 1, 2, 255, 255})));
        // Two rows: row 0 has length 1 holding the int 00 00 00 07, and row 1 has length 0.
        int[][] rows = (int[][]) EventSource.readArray(2, 2, stream(new int[]{0, 2, 0, 1, 0, 0, 0, 7, 0, 0}));
        assertEquals(7, rows[0][0]);
        assertEquals(0, rows[1].length);
        assertNull(EventSource.readArray(2, 0, stream(new int[]{0, 0})));
        assertArrayEquals(new byte[]{5, 6}, (byte[]) EventSource.readPackedArray(0, 0, 2, stream(new int[]{0, 0, 0, 2, 5, 6})));
        // Count 2, then three-byte values: 00 04 00 is 1024 and FF FF FF sign-extends to -1.
        assertArrayEquals(new int[]{1024, -1}, (int[]) EventSource.readTable(0, 3, 4, stream(new int[]{0, 2, 0, 4, 0, 255, 255, 255})));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewLines() {
        BitmapFont font = EventSource.smallFont;
        byte[] text = EventSource.toBytes("aaa bbb ccc\nd");
        // The width fits "aaa bbb" exactly, so "ccc" cannot join that line.
        int width = font.stringWidth(EventSource.toBytes("aaa bbb"));
        byte[][] lines = EventSource.wrapText(text, font, width);
        assertEquals(3, lines.length);
        assertEquals("aaa bbb", new String(lines[0]));
        assertEquals("ccc", new String(lines[1]));
        assertEquals("d", new String(lines[2]));
        // A word wider than the width still gets a line of its own.
        assertEquals(2, EventSource.wrapText(EventSource.toBytes("aaaaaaaa b"), font, 1).length);
    }

    @Test
    public void insertTextFillsPlaceholdersInOrder() {
        // Each call fills the first remaining %.
        byte[] text = EventSource.insertText(EventSource.insertText(EventSource.toBytes("% - round %."), EventSource.toBytes("Cup")), EventSource.toBytes("2"));
        assertEquals("Cup - round 2.", new String(text));
    }

    @Test
    public void sinCosAndLengthInFixedPoint() {
        // Angles are degrees shifted left by 10: 92160 is 90 degrees, and 1024 stands for 1.0.
        assertEquals(1024, EventSource.sin(92160));
        assertEquals(-1024, EventSource.cos(184320));
        assertEquals(EventSource.sin(30 << 10), -EventSource.sin(-30 << 10));
        assertEquals(512, EventSource.sin(30 << 10));
        assertEquals(5000000, EventSource.length(3000000, 4000000));
        assertEquals(0, EventSource.randomInt(0));
    }
}
