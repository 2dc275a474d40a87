/*
 * Holds the engine-wide static state that every scene shares: the canvas, the 128x128 back buffer
 * and its Graphics, the fonts, and caches for numbered images, font strips and the current text
 * table. Fixed-point trigonometry uses degrees times 1024 and a sine table built once in the
 * static block. Binary resources are read as big-endian streams through readArray and its
 * variants. Raw image data is turned into an Image by wrapping it in PNG chunks. Options and other
 * data persist in record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Root of the game's classes: the engine-wide state and the helpers for maths, resources, images,
 * fonts, texts and record stores.
 */
public abstract class EventSource {
    /**
     * The canvas created in GameMIDlet.startApp; markChanged sets its repaint flag.
     */
    static Engine game;
    /**
     * loadClub feeds the teams of a division into this object.
     */
    static LeagueData dataSource;
    /** Advanced by one on every engine tick. */
    static int frameTick;
    static final int screenWidth = 128, screenHeight = 128;
    /** The back buffer everything draws into; the engine copies it to the screen. */
    static Image buffer;
    static Graphics bufferGraphics;
    static BitmapFont smallFont, mediumFont, titleFont, tinyFont;
    static Vector overlays = new Vector();
    static String[] soundFiles;
    static String clubId;
    /** Sprite transform for each flag code: bit 0 mirrors across, bit 1 mirrors down. */
    static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
            Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90};

    private static final Random random = new Random();
    /** sin of each whole degree, times 1024. */
    private static final short[] SINES = new short[361];
    /**
     * Cache for loadImage(int); its 16 slots limit image numbers to 0..15.
     */
    private static Image[] images = new Image[16];
    static Image background;
    /**
     * Replaced as a whole by each loadTexts call, so loadText ids refer to the last section
     * loaded.
     */
    private static byte[][] texts;
    private static Image[] fontStrips;
    private static int[] fontColours;
    /**
     * Built on the first writeChunk call and reused after that.
     */
    private static int[] crcTable;

    static {
        // The entry for 360 is included so that interpolation from degree 359 can read one entry
        // past it.
        for (int i = 0; i <= 360; i++) {
            SINES[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    /** Angles are degrees times 1024; the result is times 1024. */
    static int sin(int angle) {
        // Example: 30.5 degrees is 31232, so degree is 30 and the fraction is 512; the result is
        // 512 + ((527 - 512) * 512 >> 10) = 519.
        angle = normalizeAngle(angle);
        int degree = angle >> 10;
        return SINES[degree] + ((SINES[degree + 1] - SINES[degree]) * (angle & 1023) >> 10);
    }

    static int cos(int angle) {
        // 92160 is 90 degrees in this scale, so this is sin(angle + 90°).
        return sin(angle + 92160);
    }

    static int normalizeAngle(int angle) {
        // 368640 is 360 degrees times 1024, so the result lies in 0..368639 and its degree index
        // never exceeds 359. Example: -92160 becomes 276480, which is 270 degrees.
        angle %= 368640;
        return angle < 0 ? angle + 368640 : angle;
    }

    static int length(int x, int y) {
        // Squaring in long keeps large coordinates from overflowing int.
        long square = (long) x * x + (long) y * y;
        long root = (long) Math.sqrt((double) square);
        // The two loops correct any rounding in the double square root, so the result is the exact
        // floor. For example, (3, 4) gives 5.
        while (root * root > square) {
            root--;
        }
        while ((root + 1) * (root + 1) <= square) {
            root++;
        }
        return (int) root;
    }

    static int randomInt(int n) {
        // A bound of zero or less returns 0, since Random.nextInt would throw on it.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    static boolean roll(int chance, int outOf) {
        // Example: roll(1, 4) is true only when the draw is 0, one time in four. A chance of outOf
        // or more is always true.
        return randomInt(outOf) < chance;
    }

    static InputStream openStream(String name) {
        // The leading slash makes the name absolute from the root of the jar.
        return EventSource.class.getResourceAsStream("/" + name);
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = openStream(name);
        if (in == null) {
            // A missing resource is reported as an IOException carrying its name.
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int n;
        // Reads 512-byte chunks until read returns end of stream.
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Type 0 reads bytes, 1 shorts and 2 ints, after a u16 count. With dims above 0 a u16 row
     * count comes first, and 0 rows give null.
     */
    static Object readArray(int dims, int type, DataInputStream in) throws IOException {
        // A one-dimensional array is just a u16 element count followed by the elements.
        if (dims == 0) {
            return readElements(type, in.readUnsignedShort(), in);
        }
        int rows = in.readUnsignedShort();
        if (rows == 0) {
            return null;
        }
        // The rows array is typed by element type but handled as Object[]. Each row is read with
        // its own u16 count.
        Object[] array = type == 0 ? (Object[]) new byte[rows][] : type == 1 ? (Object[]) new short[rows][] : new int[rows][];
        for (int i = 0; i < rows; i++) {
            array[i] = readArray(0, type, in);
        }
        return array;
    }

    private static Object readElements(int type, int n, DataInputStream in) throws IOException {
        switch (type) {
            case 0:
                byte[] bytes = new byte[n];
                in.readFully(bytes);
                return bytes;
            case 1:
                short[] shorts = new short[n];
                for (int i = 0; i < n; i++) {
                    shorts[i] = in.readShort();
                }
                return shorts;
            default:
                int[] ints = new int[n];
                for (int i = 0; i < n; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
        }
    }

    /** Like readArray, with a count of x: 0 u8, 1 u16, 2 s32. */
    static Object readPackedArray(int dims, int type, int x, DataInputStream in) throws IOException {
        // Example: x = 0 reads a one-byte count, so at most 255 elements follow.
        int n = x == 0 ? in.readUnsignedByte() : x == 1 ? in.readUnsignedShort() : in.readInt();
        return readElements(type, n, in);
    }

    /** A u16 count of signed values stored in type bytes each, returned as an int array. */
    static Object readTable(int dims, int type, int x, DataInputStream in) throws IOException {
        int[] table = new int[in.readUnsignedShort()];
        for (int i = 0; i < table.length; i++) {
            // The first byte is read signed and the later bytes unsigned, so the value is
            // sign-extended big-endian. Example with type 2: 0xFF 0x10 gives -256 | 16 = -240.
            int value = in.readByte();
            for (int b = 1; b < type; b++) {
                value = value << 8 | in.readUnsignedByte();
            }
            table[i] = value;
        }
        return table;
    }

    /** Builds a PNG around the given image data and decodes it. */
    static Image decodeImage(int w, int h, int bitDepth, int colourType, byte[] plte, byte[] trns, byte[] data, int off, int len) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The fixed eight-byte PNG file signature.
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerOut = new DataOutputStream(header);
            headerOut.writeInt(w);
            headerOut.writeInt(h);
            // After width and height come bit depth, colour type, and three zero bytes for
            // compression, filter and interlace. That makes the IHDR payload 13 bytes.
            headerOut.write(new byte[]{(byte) bitDepth, (byte) colourType, 0, 0, 0});
            writeChunk(out, "IHDR", header.toByteArray(), 0, 13);
            if (plte != null) {
                writeChunk(out, "PLTE", plte, 0, plte.length);
            }
            if (trns != null) {
                writeChunk(out, "tRNS", trns, 0, trns.length);
            }
            // data[off..off+len) must already be compressed image data in the form the PNG IDAT
            // chunk expects.
            writeChunk(out, "IDAT", data, off, len);
            writeChunk(out, "IEND", new byte[0], 0, 0);
            byte[] png = bytes.toByteArray();
            return Image.createImage(png, 0, png.length);
        } catch (IOException e) {
            // A failure in building the bytes yields null instead of an image.
            return null;
        }
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data, int off, int len) throws IOException {
        // This is the standard reflected CRC-32 table used by PNG.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        out.writeInt(len);
        // The CRC starts at all ones, covers the four type characters and the data but not the
        // length, and is inverted when written.
        int crc = -1;
        for (int i = 0; i < 4 + len; i++) {
            int b = i < 4 ? type.charAt(i) : data[off + i - 4];
            out.write(b);
            crc = crcTable[(crc ^ b) & 255] ^ (crc >>> 8);
        }
        out.writeInt(~crc);
    }

    static Image cropImage(Image src, int x, int y, int w, int h) {
        // Returns a w by h region copied from src at (x, y), untransformed.
        return Image.createImage(src, x, y, w, h, Sprite.TRANS_NONE);
    }

    /** Numbered image, loaded on first use and kept until released. */
    static Image loadImage(int n) {
        // Later calls return the same Image until releaseAssets clears the slot.
        if (images[n] == null) {
            images[n] = loadImage(n + ".png");
        }
        return images[n];
    }

    static Image loadImage(String file) {
        try {
            // A missing or unreadable file gives null.
            return Image.createImage("/" + file);
        } catch (IOException e) {
            return null;
        }
    }

    static void loadAssets(int from, int to) {
        for (int i = from; i <= to; i++) {
            loadImage(i);
        }
    }

    static void releaseAssets(int from, int to) {
        for (int i = from; i <= to; i++) {
            // Clearing a slot lets the next loadImage(int) load the file again.
            images[i] = null;
        }
    }

    /** Releases the images loaded by name: the background and the font strips. */
    static void clearImages() {
        background = null;
        fontStrips = null;
    }

    static void loadBackground(String name) {
        background = loadImage(name + ".png");
    }

    /** Only resets the clip. */
    static void clear(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Reads the font strips (white glyphs) and the colours they are drawn in. */
    static void loadFonts(DataInputStream in) throws IOException {
        // The strip count is a u8. Each strip is a PNG whose byte length is an s32 count.
        fontStrips = new Image[in.readUnsignedByte()];
        for (int i = 0; i < fontStrips.length; i++) {
            byte[] png = (byte[]) readPackedArray(0, 0, 2, in);
            fontStrips[i] = Image.createImage(png, 0, png.length);
        }
        // The colours are a u16 count of ints.
        fontColours = (int[]) readArray(0, 2, in);
    }

    static Image loadFontImage(int font, int colour) {
        Image strip = fontStrips[font];
        int w = strip.getWidth(), h = strip.getHeight();
        int[] argb = new int[w * h];
        strip.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            // Each pixel keeps its own alpha and takes the chosen colour, so the glyph shapes come
            // from the strip's alpha alone.
            argb[i] = argb[i] & 0xff000000 | fontColours[colour];
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /** The glyph widths of a font, from '!' on. */
    static byte[] loadFont(String file) throws IOException {
        DataInputStream in = new DataInputStream(openStream(file));
        // The widths are a u16 count of bytes.
        byte[] widths = (byte[]) readArray(0, 0, in);
        in.close();
        return widths;
    }

    /** Loads the text table of a scene: one text a line. */
    static void loadTexts(int section) throws IOException {
        byte[] all = readResource("texts" + section + ".txt");
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= all.length; i++) {
            if (i == all.length || all[i] == 10) {
                // Every LF ends a text, and a CR just before it is dropped, so "A\r\nB" gives "A"
                // and "B". A file ending in LF adds a final empty text.
                lines.addElement(copy(all, start, i > start && all[i - 1] == 13 ? i - 1 : i));
                start = i + 1;
            }
        }
        texts = new byte[lines.size()][];
        lines.copyInto(texts);
    }

    static byte[] loadText(int id) {
        // Indexes the table from the latest loadTexts call.
        return texts[id];
    }

    /** A long text; byte 10 separates its paragraphs. */
    static byte[] loadPage(int n) {
        try {
            byte[] page = readResource("page" + n + ".txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < page.length; i++) {
                // Every CR is dropped, and an LF only when it is the last byte. So "x\r\n" becomes
                // "x", while "x\n\n" keeps one LF.
                if (page[i] != 13 && (page[i] != 10 || i < page.length - 1)) {
                    out.write(page[i]);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A missing page yields an empty array instead of an exception.
            return new byte[0];
        }
    }

    static byte[] toBytes(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Each char keeps only its low eight bits.
            bytes[i] = (byte) s.charAt(i);
        }
        return bytes;
    }

    /** Puts value in place of the first '%' of template. */
    static byte[] insertText(byte[] template, byte[] value) {
        for (int i = 0; i < template.length; i++) {
            // Only the first '%' is replaced. Without one, the template array itself is returned.
            // Example: "Day %" with "3" gives "Day 3".
            if (template[i] == '%') {
                byte[] text = new byte[template.length - 1 + value.length];
                System.arraycopy(template, 0, text, 0, i);
                System.arraycopy(value, 0, text, i, value.length);
                System.arraycopy(template, i + 1, text, i + value.length, template.length - i - 1);
                return text;
            }
        }
        return template;
    }

    static byte[] formatText(int id, byte[] value) {
        return insertText(loadText(id), value);
    }

    /** Breaks the text at spaces and at byte 10 into lines no wider than width. */
    static byte[][] wrapText(byte[] text, BitmapFont font, int width) {
        Vector lines = new Vector();
        // The current line spans lineStart..lineEnd, and word is where the next word begins.
        int lineStart = 0, lineEnd = 0, word = 0;
        while (true) {
            int wordEnd = word;
            while (wordEnd < text.length && text[wordEnd] != ' ' && text[wordEnd] != 10) {
                wordEnd++;
            }
            // A word that does not fit starts the next line; a line's first word always stays.
            if (lineEnd > lineStart && font.stringWidth(text, lineStart, wordEnd - lineStart) > width) {
                lines.addElement(copy(text, lineStart, lineEnd));
                // The new line starts at the word that did not fit, so the space before it is
                // dropped. Example: "ab cd" with room for "ab" only gives "ab", then "cd".
                lineStart = word;
            }
            lineEnd = wordEnd;
            // An LF always ends the line. Empty text gives one empty line.
            if (wordEnd == text.length || text[wordEnd] == 10) {
                lines.addElement(copy(text, lineStart, lineEnd));
                if (wordEnd == text.length) {
                    break;
                }
                lineStart = lineEnd = wordEnd + 1;
            }
            word = wordEnd + 1;
        }
        byte[][] wrapped = new byte[lines.size()][];
        lines.copyInto(wrapped);
        return wrapped;
    }

    private static byte[] copy(byte[] text, int start, int end) {
        byte[] part = new byte[end - start];
        System.arraycopy(text, start, part, 0, part.length);
        return part;
    }

    static byte[][] layoutText(int id, BitmapFont font, int width) {
        return wrapText(loadText(id), font, width);
    }

    /** Record 1 of the store, or null when there is none. */
    static DataInputStream openRecord(String store) {
        RecordStore rs = null;
        try {
            // The store is opened without being created. Any failure, including a missing store,
            // ends in null.
            rs = RecordStore.openRecordStore(store, false);
            if (rs.getNumRecords() > 0) {
                // The stream reads the copy returned by getRecord, so it stays usable after the
                // store is closed.
                return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            }
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return null;
    }

    static boolean writeRecord(String store, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // In a new store the first record added gets id 1, so later writes overwrite record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            // Any failure is reported as false.
            return false;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Loads a division: its teams into dataSource and its badge sheet into cache slot 4. */
    static void loadClub(String id) throws IOException {
        clubId = id;
        // Both resource names are built from the division id and a fixed suffix.
        DataInputStream in = new DataInputStream(openStream(id + "_teams.bin"));
        dataSource.loadTeams(in);
        in.close();
        SpriteSheet.loadSheet(4, id + "_badges.bin");
    }

    static void releaseBadges() {
        // Frees the badge sheet that loadClub put in slot 4.
        StreamedAsset.cache[4] = null;
    }

    static void queueEffect(int sound, int delayTicks) {
        // The delay is counted in engine ticks.
        Engine.instance.queue(sound, delayTicks);
    }

    static void markChanged() {
        // The next engine tick calls repaint and serviceRepaints, then clears the flag.
        game.needsRepaint = true;
    }
}
