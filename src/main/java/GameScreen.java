import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the scenes: the lifecycle hooks the engine calls, the menu state and the components
 * drawn over the scene.
 */
public abstract class GameScreen extends EventSource {
    /** The scene's current menu, null when none is shown. */
    Stadium menu;
    /** Components drawn into the buffer when they are dirty. */
    Vector components = new Vector();
    int currentState, returnState, nextState;
    /** Rectangle of the last panel, set by setBounds. */
    int posX, posY, sizeW, sizeH;
    /** Ticks for which the engine redraws the whole view. */
    int redrawTicks;

    /** Called when the scene becomes current. */
    public void resume() throws IOException {
        Controls.reset();
        redrawTicks = 0;
    }

    public void suspend() {
        Controls.reset();
    }

    /** Per-tick update. */
    public void update() {
    }

    /** Per-tick draw: the dirty components, or all of them when force is set. */
    public void draw(boolean force) {
        for (int i = 0; i < components.size(); i++) {
            PointerEvent component = (PointerEvent) components.elementAt(i);
            if (force || component.dirty) {
                component.draw();
                component.dirty = false;
                markChanged();
            }
        }
        clear(bufferGraphics);
    }

    /** Called by a component whose value changed: code 0 the cursor moved, 1 a value changed. */
    public abstract void handleEvent(PointerEvent source, int code);

    public void prepare(int state) {
        currentState = state;
    }

    /** Asks for the whole view to be redrawn on the next ticks. */
    final void refreshView(int ticks) {
        redrawTicks = ticks;
    }

    final void setBounds(int x, int y, int w, int h) {
        posX = x;
        posY = y;
        sizeW = w;
        sizeH = h;
    }

    final void closeDialog() {
        if (menu != null) {
            menu.release();
            menu = null;
        }
    }

    /** Draws every component over a freshly drawn scene. */
    final void activateChildren() {
        for (int i = 0; i < components.size(); i++) {
            ((PointerEvent) components.elementAt(i)).draw();
        }
        clear(bufferGraphics);
        markChanged();
    }

    /** Switches to the match; the menu comes back in exitState. */
    final void startScene(int exitState) {
        currentState = exitState;
        game.changeScene(2);
    }

    final void finishMatch() {
        game.changeScene(1);
    }

    /** Drops the keys still latched, so the key that closed a menu does not act again. */
    final void dropKeys() {
        Controls.reset();
    }

    final void clearKeys() {
        Controls.reset();
    }

    final void redrawBackground(boolean markComponents) {
        clear(bufferGraphics);
        bufferGraphics.drawImage(background, 0, 0, 20);
        for (int i = 0; markComponents && i < components.size(); i++) {
            ((PointerEvent) components.elementAt(i)).dirty = true;
        }
        markChanged();
    }

    /** Repaints the background between the title bar and the soft keys. */
    final void clearBannerArea() {
        bufferGraphics.setClip(0, 18, screenWidth, 99);
        bufferGraphics.drawImage(background, 0, 0, 20);
        clear(bufferGraphics);
    }

    /** A bar of the given width, centred on y. */
    final void drawVersusSign(Graphics g, int x, int y, int width) {
        g.setColor(0xffffff);
        g.fillRect(x, y - 1, width, 2);
    }

    /** Draws the user's footballer in the chosen kit on the grass of image 8, in frame 7. */
    final void drawTeamKit(int x, int y, Graphics g) {
        Image frame = loadImage(7);
        TeamProfile team = dataSource.myTeam;
        g.drawImage(frame, x, y, 20);
        g.drawImage(loadImage(8), x + (frame.getWidth() >> 1), y + (frame.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        Image figure = PlayerSpriteBank.dress(team.kit, team.firstKit[0], team.firstKit[1], Athlete.SKIN)[0];
        g.drawImage(figure, x + (frame.getWidth() >> 1), y + (frame.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        markChanged();
    }

    /** The kit list, one row a kit, on the left of the preview. */
    final void layoutKitScreen(int y) {
        byte[][] kits = new byte[9][];
        for (int i = 0; i < kits.length; i++) {
            kits[i] = toBytes("" + (i + 1));
        }
        menu = new Stadium(this, kits, loadImage(5), 40);
        menu.selectedIndex = dataSource.myTeam.kit;
        menu.scrollToSelection();
        menu.setPosition(36, y, 17);
        menu.activate();
    }

    /** Puts the club badge sheet back into cache slot 4. */
    final void reloadBadges() throws IOException {
        SpriteSheet.loadSheet(4, clubId + "_badges.bin");
    }

    final SceneGraph newSceneGraph() {
        return new SceneGraph();
    }

    final TileMapLoader newTileMapLoader() {
        return new TileMapLoader();
    }

    final PauseMenu newPauseMenu() {
        return new PauseMenu();
    }

    final void initWorld() {
    }
}
