/*
 * Draws a grid of tiles from one horizontal strip image into the shared buffer, starting at the
 * camera. loadTiles must run once tileCount, tileIds and tileWidth are set: it turns each tile's
 * id into an x offset in the strip, loads the image and drops tileIds. updateSelf then walks
 * tileIndices row by row from the cell under the camera and draws each tile with its own
 * transform.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class TileMap extends Layer {
    byte[] tileIndices;
    byte[] tileIds;
    int mapWidth;
    private Image tileSheet;
    int tileCount;
    byte[] tileTransforms;
    int tileWidth;
    int tileHeight;
    private short[] tileOffsets;
    /** Map pixel of the world origin less the view's base point, 1/1024 px. */
    int mapX, mapY;
    /** Map size, 1/1024 px. */
    int worldWidth, worldHeight;

    public final void loadTiles(String fileName) {
        this.tileOffsets = new short[this.tileCount];

        for (int i = 0; i < this.tileCount; ++i) {
            // Tile id 3 with tileWidth 16 gives an x offset of 48 px.
            this.tileOffsets[i] = (short) (this.tileWidth * (this.tileIds[i] & 255));
        }

        this.tileSheet = loadImage(fileName);
        this.tileIds = null;
    }

    public void updateSelf() {
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        int column = pixelX / this.tileWidth;
        int row = pixelY / this.tileHeight;
        int offsetX = pixelX % this.tileWidth;
        int offsetY = pixelY % this.tileHeight;
        // cells to skip at the end of each drawn row to reach the next map row
        int rowSkip = this.mapWidth - 1 - (viewWidth + offsetX) / this.tileWidth;
        prepareDraw();
        int drawY = -offsetY;
        int cell = row * this.mapWidth + column;

        while (drawY <= viewHeight) {
            for (int drawX = -offsetX; drawX <= viewWidth; drawX += this.tileWidth) {
                int tile = this.tileIndices[cell++] & 255;
                bufferGraphics.drawRegion(this.tileSheet, this.tileOffsets[tile], 0, this.tileWidth, this.tileHeight, transforms[this.tileTransforms[tile]], drawX, drawY, 20);
            }

            drawY += this.tileHeight;
            cell += rowSkip;
        }

    }

    public void onUpdate() {
    }

    public final void add(Vector list) {
    }
}
