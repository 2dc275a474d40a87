/*
 * Sets up the game once, on the first startApp, and starts the engine thread on the menus scene.
 * Pausing stops the sound. Destroying the app stops the loop and the sound and saves the options
 * before exiting.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point: builds the buffer, the caches, the sound, the engine and the scenes once, and
 * starts the menus.
 */
public class GameMIDlet extends MIDlet {
    protected void startApp() throws MIDletStateChangeException {
        // A later startApp, such as a resume after pauseApp, finds the engine already built and
        // does nothing.
        if (EventSource.game != null) {
            return;
        }
        EventSource.buffer = Image.createImage(EventSource.screenWidth, EventSource.screenHeight);
        EventSource.bufferGraphics = EventSource.buffer.getGraphics();
        // The cache must exist before any scene constructor loads sheets into it.
        StreamedAsset.cache = new StreamedAsset[8];
        EventSource.soundFiles = new String[]{null, "menu.mid", "season.mid", null, null, null, "crowd.mid", "whistle.mid", "goal.mid", "kick.mid"};
        // The player is created before the scenes, since their setup and the tick loop call it.
        Engine.instance = new MusicPlayer();
        Engine game = EventSource.game = new Engine(this);
        try {
            game.scenes[1] = new MatchStats();
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
        game.scenes[2] = new FootballMatch();
        // The switch happens on the engine's first tick.
        game.changeScene(1);
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp() {
        Engine.instance.stop();
    }

    /** Stops the loop and the sound, keeps the options and leaves. */
    public void destroyApp(boolean unconditional) {
        // The loop ends after its current tick.
        EventSource.game.running = false;
        Engine.instance.stop();
        storeSettings();
        notifyDestroyed();
    }

    /** Writes the options record sp_RMF2009CFG. */
    static void storeSettings() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ((MatchStats) EventSource.game.scenes[1]).saveSettings(new DataOutputStream(out));
            // A failed record write is ignored.
            EventSource.writeRecord("sp_RMF2009CFG", out.toByteArray());
        } catch (IOException e) {
        }
    }
}
