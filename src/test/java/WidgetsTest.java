import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Input rules of the widgets: soft keys and menus. */
public class WidgetsTest {
    /** The events a menu sent, as "code:row" entries. */
    private final StringBuffer events = new StringBuffer();

    private final GameScreen screen = new GameScreen() {
        public void handleEvent(PointerEvent source, int code) {
            events.append(code).append(':').append(((Stadium) source).selectedIndex).append(' ');
        }
    };

    @BeforeClass
    public static void startDevice() throws Exception {
        Emulator.start();
    }

    @Before
    public void clearKeys() {
        Controls.reset();
    }

    @Test
    public void softKeyReportsItsSlotOnReleaseOnly() {
        ToggleIcon ok = new ToggleIcon(screen, 1, Image.createImage(20, 11));
        assertEquals(-1, ok.poll());
        Controls.rightToggle = true;
        assertEquals(-1, ok.poll());
        assertEquals(-1, ok.poll());
        Controls.rightToggle = false;
        assertEquals(1, ok.poll());
        assertEquals(-1, ok.poll());
    }

    @Test
    public void menuSkipsSwitchedOffRowsAndDisabledValues() {
        byte[] a = {'a'};
        Stadium menu = new Stadium(screen, new byte[][]{a, a, a, a},
                new byte[][][]{null, {a, a, a, a}, null, null}, Image.createImage(40, 10), 0);
        menu.seats[0].selectable = false;
        menu.seats[2].selectable = false;
        menu.seats[1].enabled[1] = false;
        menu.seats[1].enabled[2] = false;
        menu.activate();
        assertEquals(1, menu.selectedIndex);

        // Down goes past the switched-off row 2; down again wraps past row 0 back to row 1.
        Controls.down = true;
        menu.poll();
        Controls.down = true;
        menu.poll();
        // Right steps over the two disabled values; left wraps back to value 0.
        Controls.right = true;
        menu.poll();
        assertEquals(3, menu.getValue(1));
        Controls.left = true;
        menu.poll();
        assertEquals(0, menu.getValue(1));
        Controls.fire = true;
        assertEquals(1, menu.poll());
        assertEquals("0:3 0:1 1:1 1:1 ", events.toString());
    }
}
