import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator, headless and in this class loader, then stops the
 * engine's own loop so that tests run its ticks themselves.
 */
final class Emulator {
    static synchronized void start() throws Exception {
        if (EventSource.game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        while (EventSource.game == null || EventSource.frameTick < 2) {
            Thread.sleep(20);
        }
        EventSource.game.running = false;
        Thread.sleep(3 * Engine.TICK);
    }

    /** Runs n engine ticks. */
    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            EventSource.game.tick();
        }
    }

    /** Moves the cursor of the menu scene's current menu to item and chooses it. */
    static void choose(int item) throws Exception {
        Stadium menu = EventSource.game.scenes[1].menu;
        while (menu.selectedIndex != item) {
            press(0, 6);
        }
        press(0, 8);
    }

    /** Presses and releases a key: a game action, or a soft key code (-6, -7). */
    static void press(int code, int action) throws Exception {
        Controls.key(code, action, true);
        ticks(1);
        Controls.key(code, action, false);
        ticks(1);
    }
}
