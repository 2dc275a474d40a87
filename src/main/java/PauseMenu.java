/**
 * The panel behind the pause menu, with the title "Paused" (text 3 of the match); the menu itself
 * (a Stadium) is drawn over it, 23 pixels below its top.
 */
public final class PauseMenu extends EventSource {
    int left, top;
    int width = 104, height = 54;

    final void render() {
        byte[] title = loadText(3);
        PanelRenderer.draw(left, top, width, height, title, titleFont.stringWidth(title) + 8, 0x4b5562, 0x92a0ac, bufferGraphics);
    }
}
