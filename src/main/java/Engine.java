import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: runs the tick loop of the current scene, switches scenes, feeds the keys into
 * Controls and copies the back buffer to the screen.
 */
public final class Engine extends Canvas implements Runnable {
    /** The one music and effects player. */
    static MusicPlayer instance;
    /** One tick in milliseconds. */
    static final int TICK = 99;
    GameMIDlet midlet;
    /** [1] the menus, [2] the match. */
    GameScreen[] scenes = new GameScreen[3];
    boolean needsRepaint;
    volatile boolean running = true;
    GameScreen current;
    private int pendingScene = -1;

    public Engine(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** The switch is made at the start of the next tick. */
    final void changeScene(int index) {
        pendingScene = index;
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long rest = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    final void tick() throws java.io.IOException {
        boolean force = false;
        if (pendingScene >= 0) {
            if (current != null) {
                current.suspend();
            }
            current = scenes[pendingScene];
            pendingScene = -1;
            current.resume();
            force = true;
        }
        EventSource.frameTick++;
        current.update();
        current.draw(force || current.redrawTicks > 0);
        if (current.redrawTicks > 0) {
            current.redrawTicks--;
        }
        instance.update();
        Controls.endTick();
        if (needsRepaint) {
            needsRepaint = false;
            repaint();
            serviceRepaints();
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(EventSource.buffer, getWidth() - EventSource.screenWidth >> 1, getHeight() - EventSource.screenHeight >> 1, 20);
    }

    protected final void keyPressed(int keyCode) {
        Controls.key(keyCode, action(keyCode), true);
    }

    protected final void keyReleased(int keyCode) {
        Controls.key(keyCode, action(keyCode), false);
    }

    private int action(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }
}
