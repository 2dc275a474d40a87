/*
 * Reads a sprite sheet file into decoded images plus per-region size, anchor and source-rectangle
 * tables, and draws those regions. loadSheet opens the named file, runs the constructor and stores
 * the sheet in the shared cache slot. The constructor reads a fixed header, then per-image sizes,
 * offsets and packed pixels, then the region tables. When decoding applies, it builds an Image of
 * every image for each byte-array set or colour layer and then drops the raw data. drawFrame maps
 * a frame to a region through the inherited shortData and byteData and draws it with flips.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet extends StreamedAsset {
    int frameWidth;
    int frameHeight;
    private byte bitDepth;
    private byte colourType;
    private byte[][][] frameSets;
    private int layerCount;
    private int[][] layerFrames;
    private int frameCount;
    private int[] frameOffsets;
    private byte[] pixels;
    private Image[][] images;
    private byte[] imageIndex;
    private int[] regionWidth;
    private int[] regionHeight;
    private int[] anchorY;
    private int[] anchorX;
    private int[] regionX;
    private int[] regionY;
    private short[] imageWidths;
    private short[] imageHeights;

    public static void loadSheet(int index, String name) throws IOException {
        DataInputStream stream = new DataInputStream(openStream(name));
        cache[index] = new SpriteSheet(stream);
        stream.close();
    }

    /**
     * Fields are read in the file's fixed order. colourType chooses the layout: 3 reads frameSets,
     * and any other value reads layerFrames.
     */
    private SpriteSheet(DataInputStream stream) throws IOException {
        super(stream);
        this.frameWidth = stream.readUnsignedByte();
        this.frameHeight = stream.readUnsignedByte();
        this.bitDepth = stream.readByte();
        this.colourType = stream.readByte();
        int i;
        if (this.colourType == 3) {
            int setCount;
            // A count of 0 leaves frameSets null, which later skips decoding altogether.
            if ((setCount = stream.readUnsignedShort()) > 0) {
                this.frameSets = new byte[setCount][][];

                for (i = 0; i < setCount; ++i) {
                    this.frameSets[i] = (byte[][]) readArray(2, 0, stream);
                }
            }
        } else {
            this.layerFrames = (int[][]) readArray(2, 2, stream);
            // A null result leaves layerCount at 0, so only the plain row of images is built.
            if (this.layerFrames != null) {
                this.layerCount = this.layerFrames.length;
            }
        }

        this.imageWidths = (short[]) readArray(0, 1, stream);
        this.imageHeights = (short[]) readArray(0, 1, stream);
        // The bytes of image j run from frameOffsets[j] to frameOffsets[j + 1], so this needs one
        // more entry than there are images: offsets {0, 40, 90} give images of 40 and 50 bytes.
        this.frameOffsets = (int[]) readArray(0, 2, stream);
        this.pixels = (byte[]) readPackedArray(0, 0, 2, stream);
        // This counts images, not regions. Regions are counted by widths below and point into the
        // images through imageIndex.
        this.frameCount = this.imageWidths.length;
        this.imageIndex = (byte[]) readArray(0, 0, stream);
        byte[] widths = (byte[]) readArray(0, 0, stream);
        byte[] heights = (byte[]) readArray(0, 0, stream);
        byte[] anchorXs = (byte[]) readArray(0, 0, stream);
        byte[] anchorYs = (byte[]) readArray(0, 0, stream);
        short[] regionXs = (short[]) readArray(0, 1, stream);
        short[] regionYs = (short[]) readArray(0, 1, stream);
        // All six region tables are sized from widths, so the other five arrays read must be at
        // least as long.
        int count = widths.length;
        this.regionWidth = new int[count];
        this.regionHeight = new int[count];
        this.anchorX = new int[count];
        this.anchorY = new int[count];
        this.regionX = new int[count];
        this.regionY = new int[count];

        for (i = 0; i < count; ++i) {
            // Masking reads the file's signed bytes as 0..255 (byte -56 gives 200) and its shorts
            // as 0..65535.
            this.regionWidth[i] = widths[i] & 255;
            this.regionHeight[i] = heights[i] & 255;
            this.anchorX[i] = anchorXs[i] & 255;
            this.anchorY[i] = anchorYs[i] & 255;
            this.regionX[i] = regionXs[i] & '\uffff';
            this.regionY[i] = regionYs[i] & '\uffff';
        }

        // For any other colourType, or for type 3 without sets, images stays null.
        if (this.frameSets != null || this.colourType == 6) {
            int j;
            int setTotal;
            if (this.colourType == 3) {
                setTotal = this.frameSets.length;
                // Rows are indexed by set and columns by image.
                this.images = new Image[setTotal][this.frameCount];

                for (i = 0; i < setTotal; ++i) {
                    for (j = 0; j < this.frameCount; ++j) {
                        this.images[i][j] = decodeImage(this.imageWidths[j], this.imageHeights[j], this.bitDepth, this.colourType, this.frameSets[i][0], this.frameSets[i][1], this.pixels, this.frameOffsets[j], this.frameOffsets[j + 1] - this.frameOffsets[j]);
                    }
                }
            } else {
                // Row 0 holds the images as decoded. Row i + 1 holds them decoded again and passed
                // through a ColorTransform built from the first nine ints of layer i.
                this.images = new Image[this.layerCount + 1][this.frameCount];

                for (j = 0; j < this.frameCount; ++j) {
                    this.images[0][j] = decodeImage(this.imageWidths[j], this.imageHeights[j], this.bitDepth, this.colourType, null, null, this.pixels, this.frameOffsets[j], this.frameOffsets[j + 1] - this.frameOffsets[j]);
                }

                for (i = 0; i < this.layerCount; ++i) {
                    int[] layer = this.layerFrames[i];

                    for (j = 0; j < this.frameCount; ++j) {
                        this.images[i + 1][j] = (new ColorTransform(layer[0], layer[1], layer[2], layer[3], layer[4], layer[5], layer[6], layer[7], layer[8])).apply(decodeImage(this.imageWidths[j], this.imageHeights[j], this.bitDepth, this.colourType, null, null, this.pixels, this.frameOffsets[j], this.frameOffsets[j + 1] - this.frameOffsets[j]));
                    }
                }
            }

            // Nothing later in this class reads these raw arrays; only images, imageIndex and the
            // region tables are used after this point.
            this.frameSets = null;
            this.frameOffsets = null;
            this.pixels = null;
            this.imageWidths = null;
            this.imageHeights = null;
            this.layerFrames = null;
        }
    }

    public final void drawFrame(int x, int y, int frame, int layer, Graphics graphics) {
        // Positions arrive in 1/1024 px, so 5120 becomes 5.
        x >>= 10;
        y >>= 10;
        short region = this.shortData[frame];
        byte flags = this.byteData[frame];
        int width = this.regionWidth[region];
        int height = this.regionHeight[region];
        // Flag bit 1 mirrors the anchor horizontally. With frameWidth 32, width 10 and anchorX 4,
        // the region starts 4 px right of x, or 18 px right of x when flipped.
        if ((flags & 1) == 0) {
            x += this.anchorX[region];
        } else {
            x += this.frameWidth - width - this.anchorX[region];
        }

        // Flag bit 2 does the same vertically against frameHeight.
        if ((flags & 2) == 0) {
            y += this.anchorY[region];
        } else {
            y += this.frameHeight - height - this.anchorY[region];
        }

        // The flag byte also indexes transforms, and anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawRegion(this.images[0][this.imageIndex[region]], this.regionX[region], this.regionY[region], width, height, this.transforms[flags], x, y, 20);
    }

    public final Image getFrameImage(int index) {
        // Takes a region index directly, whereas drawFrame first maps its frame through shortData.
        return cropImage(this.images[0][this.imageIndex[index]], this.regionX[index], this.regionY[index], this.regionWidth[index], this.regionHeight[index]);
    }
}
