/*
 * Drives the bar and ticker at the bottom of the match view, and an image that slides in over the
 * play area. setMode hides the sprites of the mode being left and shows those of the new one. draw
 * runs once a frame in a fixed order: the last-turn value, the caption, the slide script, the five
 * bar sprites repainted through dirtyRegion, and then the ticker pattern repainted through
 * dirtyRegion2. recordMove and refreshLabels keep the score text current. queueChunk,
 * queueChunksUrgent and queueIfReady feed text chunks to the ticker, and a priority gate decides
 * whether new text replaces what is playing. The bar covers y 176 to 195 and the ticker y 195 to
 * 208 of a 176-pixel-wide area.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Bottom-bar screen with a score bar, shot meter, slider, two player panels and a text ticker.
 * Each part is redrawn only through its own dirty region. In engine mode 33 the sprites are never
 * built, so draw, loadChunks and refreshLabels check that mode before touching them.
 */
public final class GameScreen extends BaseScreen {
    private GameEngine engine;
    private LevelData levelData;
    private Track[] tracks;
    private Layout layout;

    Image[] arrows;
    /**
     * When set, draw prints the engine minute followed by an apostrophe on every frame, with
     * captionSuffix to its left.
     */
    boolean hasCaption;
    // x=167, y=2
    private int captionX;
    private int captionY;
    byte[] captionSuffix;

    /**
     * Score text for side 0 and side 1, rebuilt by refreshLabels from each track's score count and
     * drawn on either side of the bar's centre.
     */
    byte[][] labels;

    /**
     * Show specs indexed as [random variant][mode][value]. setMode passes spec[0] to Sprite.show,
     * and also spec[1] for mode 1's second sprite. The entry for mode 2 is null because that mode
     * shows no sprites.
     */
    private static final int[][][] layoutA = {
        {{2, 0, 1}, {0, 1}, null, {2}, {3}},
        {{3, 2, 2}, {3, 3}, null, {2}, {3}},
        {{2, 3, 3}, {3, 1}, null, {2}, {3}}
    };

    /**
     * Hide specs with the same shape, indexed by the mode being left; each value becomes the
     * second argument to Sprite.hide.
     */
    private static final int[][][] layoutB = {
        {{2, 0, 1}, {0, 1}, null, {3}, {2}},
        {{2, 3, 3}, {3, 3}, null, {3}, {2}}
    };

    /**
     * Current opcode of the slide script; -1 means no script runs, so draw's first switch does
     * nothing.
     */
    private short stepOp;
    private short[] stepCodes;
    /**
     * Scripts read by advanceStep. Opcode 0 slides both copies in at the given speed, 1 holds for
     * the given ticks, 2 blinks for the given ticks with the given period, 3 slides out at the
     * given speed, and -1 ends. Script 0 therefore slides in at 14, holds 50 ticks and slides out
     * at 17.
     */
    private static short[][] stepTable = {
        {0, 14, 1, 50, 3, 17, -1},
        {3, 17, -1},
        {0, 14, 1, 10, 2, 64, 8, 1, 30, 3, 17, -1}
    };
    private int stepIndex;

    private int spriteId;
    private int imageWidth;
    private int imageHeight;
    private int rowCount;
    private int rowGap;
    /**
     * posX and posRight are the x positions of the copies moving right and left; they start
     * symmetric about the centred position and meet there.
     */
    private int posX;
    private int posRight;
    private int posY;
    private int stepDx;
    private int stepUntil;
    private int stepPeriod;

    private Sprite[] sprites;
    /**
     * Bar mode from 0 to 4. It indexes transitions and both layout tables; mode 2 owns no sprites.
     */
    private int mode;
    /**
     * Collects sprite changes during the frame and is cleared only after the bar has been
     * repainted.
     */
    private boolean dirty;
    private DirtyRegion dirtyRegion;
    /**
     * Image id of the bar background: 47 while in mode 2 and 46 after leaving it, as swapped by
     * setMode.
     */
    private byte frameIndex;
    /**
     * For each mode, the sprites whose motion draw advances, walked from the last entry to the
     * first.
     */
    private int[][] transitions;

    /**
     * Score bar pre-rendered in the constructor with its frame, both arrows, the centre piece and
     * both team names.
     */
    private Image buffer;
    private int halfWidth;
    private int sideWidth;

    Image[] images;

    /**
     * Per-side lists of move labels added by recordMove; packets holds an array copy of each list.
     */
    private Vector[] queues;
    byte[][][] packets;
    float sliderPos;
    float percent;
    private float sliderMax;
    private float sliderStep;
    private boolean sliderActive;

    private Image[] digitImages;
    private int digitWidth;
    private int digitHeight;
    /**
     * Used as the drawRegion transform for panel 0 and panel 1; in MIDP, 0 means no transform and
     * 3 means a 180-degree rotation.
     */
    private static int[] digitX = {0, 3};

    /**
     * Fixed texts 97 and 96 for panels 0 and 1. hints2 holds each panel's "number name" line, set
     * by setHintFirst and setHintSecond.
     */
    private byte[][] hints;
    private byte[][] hints2;
    /**
     * Ticker scripts, picked per chunk by its type index. Op 0 holds the text centred for a
     * duration; ops 1 to 4 scroll right, left, down and up at a speed; ops 5 to 8 slide in from
     * the right, left, above and below and stop centred; op 9 blinks for a duration with a period;
     * -1 moves to the next chunk. Type 5 blinks for 64 ticks, then scrolls down, scrolls up,
     * slides down to the centre and holds for 30 ticks.
     */
    private static short[][] patterns = {
        {0, 80, -1},
        {0, 30, -1},
        {2, (short) Math.max(1, 1), -1},
        {2, (short) Math.max(2, 1), -1},
        {2, (short) Math.max(3, 1), -1},
        {9, 64, 8, 3, (short) Math.max(1, 1), 4, (short) Math.max(1, 1), 7, (short) Math.max(1, 1), 0, 30, -1}
    };
    /**
     * Marks the ticker strip for repaint this frame. When it is already set as the ticker step
     * begins, the whole text row is added and the region of the individual op is skipped.
     */
    private boolean flagged;
    private DirtyRegion dirtyRegion2;
    private byte[][] chunks;
    private short[] chunkTypes;
    private int chunkIndex;
    /**
     * Reused one-entry arrays that let queueChunk go through loadChunks as a list.
     */
    private byte[][] oneChunk;
    private short[] oneType;
    /**
     * Priority of the ticker content now playing. Lower numbers win, and Integer.MAX_VALUE means
     * idle, so any request is accepted.
     */
    private int priority;
    private short patternOp;
    /**
     * Tick of the last loadChunks; queueIfReady uses it to space its requests at least 15 ticks
     * apart.
     */
    private int lastTick;
    private short[] pattern;
    private int patternIndex;
    private byte[] currentChunk;
    private int cursorX;
    private int cursorY;
    private int chunkWidth;
    /**
     * Signed move per frame: along x for ops 1, 2, 5 and 6, and along y for ops 3, 4, 7 and 8.
     */
    private int stepX;
    /**
     * Tick at which a timed op ends; for ops 5 to 8 it is computed so that the text arrives
     * centred.
     */
    private int endTick;
    private int tickModulo;

    /**
     * When set, draw shows the table value of the engine's last turn at (5, 139).
     */
    boolean active;
    private int countdown;
    private int frameValue;

    /**
     * Counter built by createShot; while it runs, draw turns its value into percent.
     */
    Counter shot;
    /**
     * Rows chosen by createShot's index; the two values become the Counter's fourth and fifth
     * arguments.
     */
    private static short[][] shotTable = {
        {600, 16},
        {500, 13},
        {430, 12},
        {600, 13}
    };

    /**
     * Rebuilds both score strings as "" plus each count. It marks sprites[0] changed only when
     * that sprite is visible, since a hidden score bar is not drawn.
     */
    public final void refreshLabels() {
        byte[] lbl = toBytes(new StringBuffer(String.valueOf("")).append(tracks[0].score.count).toString());
        labels[0] = lbl;
        lbl = toBytes(new StringBuffer(String.valueOf("")).append(tracks[1].score.count).toString());
        labels[1] = lbl;

        Sprite lf;
        if (engine.mode != 33 && (lf = sprites[0]).visible) {
            lf.changed = true;
        }
    }

    /**
     * Credits a move to the turn's side. With mirror set, it credits the opposite side index and
     * the track's opponent instead, so side 0 mirrored uses index 1.
     */
    public final void recordMove(Turn turn, boolean mirror) {
        Track track;
        int idx;
        if (!mirror) {
            idx = (track = turn.track).side;
        } else {
            idx = (track = turn.track).side ^ 1;
            track = track.opponent;
        }

        // Labels stop after ten per side, but the count below keeps rising with every call.
        if (track.score.count < 10) {
            byte[] entry = buildLabel(turn.player, engine.minute, mirror);
            queues[idx].addElement(entry);

            // A new array is built on each call, so a caller holding the previous packets array
            // still sees the old list.
            packets[idx] = new byte[queues[idx].size()][];
            queues[idx].copyInto(packets[idx]);
        }

        track.score.count++;
        refreshLabels();
    }

    /**
     * Starts the bounce: draw adds step to sliderPos every frame and reverses direction at 0 and
     * at max.
     */
    public final void start(float max, float step) {
        sliderPos = 0.0F;
        sliderMax = max;
        sliderStep = step;
        sliderActive = true;
    }

    public final void stop() {
        sliderActive = false;
    }

    /**
     * Sets panel 0's second line to the player number, a space and the name; setHintSecond does
     * the same for panel 1.
     */
    public final void setHintFirst(Turn turn) {
        hints2[0] = concat(
            toBytes(new StringBuffer(String.valueOf(""))
                .append(turn.player.number)
                .append(" ")
                .toString()),
            turn.player.name
        );
    }

    public final void setHintSecond(Turn turn) {
        hints2[1] = concat(
            toBytes(new StringBuffer(String.valueOf(""))
                .append(turn.player.number)
                .append(" ")
                .toString()),
            turn.player.name
        );
    }

    /**
     * Builds the state shared by every mode, and outside mode 33 also bakes the score bar and
     * creates the five sprites. The screen starts in mode 2 with background 47, no slide script
     * and an idle ticker.
     */
    public GameScreen(GameEngine ge, Image[] cursorImgs, Image[] spriteImgs) {
        queues = new Vector[]{
            new Vector(),
            new Vector()
        };
        packets = new byte[2][][];
        oneChunk = new byte[1][];
        oneType = new short[1];
        active = true;
        captionX = 167;
        captionY = 2;
        labels = new byte[2][];
        sprites = new Sprite[5];
        mode = 2;
        dirtyRegion = new DirtyRegion();
        frameIndex = 47;
        transitions = new int[][]{
            {1, 2, 3, 4},
            {0, 3, 4},
            {1, 2, 0, 3, 4},
            {1, 2, 0},
            {1, 2, 0}
        };
        hints = new byte[][]{
            getText(97),
            getText(96)
        };
        hints2 = new byte[2][];
        dirtyRegion2 = new DirtyRegion();

        arrows = cursorImgs;
        images = spriteImgs;
        engine = ge;
        layout = engine.layout;
        levelData = engine.levelData;
        tracks = engine.tracks;
        stepOp = -1;

        if (engine.mode != 33) {
            Image iShort = getImage(48);
            int iLong = iShort.getWidth();
            iShort.getHeight();
            int height = barHeight;
            halfWidth = iLong / 2;

            Frame firstFrame = tracks[0].info;
            Frame stFrame = tracks[1].info;

            Image altResult = getImage(49);
            sideWidth = altResult.getWidth();

            // The bar is drawn into an offscreen pixel buffer, then wrapped as an RGB image with
            // alpha processing on, so its transparent pixels let the background show through.
            Offscreen offscreen = Offscreen.create(iLong, height);
            PaintCanvas gfx = offscreen.canvas();

            gfx.drawImage(iShort, 0, 3, 20);
            gfx.drawImage(cursorImgs[0], 1, 0, 20);
            gfx.drawImage(cursorImgs[1], iLong - 1, 0, 24);
            gfx.drawImage(altResult, halfWidth, 3, 17);

            int textTop = 4;
            // The team names sit textInset in from each end, drawn with anchor 20 on the left and
            // 24 on the right.
            TextPainter.draw(firstFrame.name, 1 + textInset - 3, textTop, 20, false, gfx, 1);
            TextPainter.draw(stFrame.name, iLong - 1 - textInset + 3, textTop, 24, false, gfx);

            buffer = Image.createRGBImage(offscreen.pixels, offscreen.width, offscreen.height, true);
            releaseImages(48, 49);

            int spriteYOffset = 4;
            // Centres the bar on the 176-pixel width. The subtraction binds before the shift, so a
            // bar 120 wide gives (176 - 120) >> 1 = 28.
            int startX = 176 - iLong >> 1;

            sprites[0] = new Sprite(startX, 176.0F, iLong, height, dirtyRegion, halfWidth - (sideWidth >> 1), spriteYOffset, sideWidth, 12);

            // Must come after sprites[0] is built, because refreshLabels reads it.
            refreshLabels();

            int iconSize = 38;
            int progressX = 16;
            int progressY = 167;
            sprites[1] = new Sprite(progressX, progressY, iconSize, iconSize, dirtyRegion, 0, 0, iconSize, iconSize);

            short loaderX = 73;
            short loaderY = 175;
            int loaderW = 83;
            int loaderH = 21;
            sprites[2] = new Sprite(loaderX, loaderY, loaderW, loaderH, dirtyRegion, 0, 0, loaderW, loaderH);

            digitImages = new Image[]{createIcon(0, 0), createIcon(0, 1)};
            digitWidth = digitImages[0].getWidth();

            // Panel sprites are 2 pixels taller than the icon.
            int digitSummatedH = digitImages[0].getHeight() + 2;
            digitHeight = digitImages[0].getHeight();

            int idx = 3;
            Sprite digitSprite;
            for (; idx <= 4; idx++) {
                digitSprite = new Sprite(startX, 177.0F, iLong, digitSummatedH, dirtyRegion, 0, 0, iLong, digitSummatedH);
                sprites[idx] = digitSprite;
            }

            // Leaves the ticker idle: the next request of any priority is accepted and no pattern
            // op runs.
            priority = Integer.MAX_VALUE;
            patternOp = -1;
        }
    }

    /**
     * forceRedraw repaints the bar and the ticker strip in full; otherwise only their changed
     * rectangles are drawn.
     */
    public final void draw(boolean forceRedraw) {
        boolean dirtyChunk;

        if (active) {
            Turn curTurn;
            // Each frame that has a last turn restarts an 8-frame countdown, so the value stays on
            // screen for 8 frames after the turn clears.
            if ((curTurn = engine.state.lastTurn) != null) {
                frameValue = engine.state.table.values[curTurn.slot];
                countdown = 8;
            }
            if (countdown > 0) {
                int drawX = 5;
                int drawY = 139;
                GameEngine.drawNumber(frameValue, drawX, drawY, graphics);
                countdown--;
            }
        }

        if (hasCaption) {
            byte[] prompt = toBytes(new StringBuffer(String.valueOf(engine.minute)).append("'").toString());
            Font.draw(prompt, captionX, captionY, 24, false, graphics);
            if (captionSuffix != null) {
                // The suffix ends 6 pixels left of the minute text and sits 2 pixels lower.
                int sx = captionX - Font.width(prompt) - 6;
                int sy = captionY + 2;
                TextPainter.draw(captionSuffix, sx, sy, 24, false, graphics, 0);
            }
        }

        // The slide script draws straight onto graphics each frame, outside both dirty regions.
        switch (stepOp) {
            case 0:
                posX += stepDx;
                posRight = posRight - stepDx;
                // advanceStep rounds the start distance to a multiple of stepDx, so the two copies
                // meet exactly at the centre and this equality test ends the slide.
                if (posX != posRight) {
                    drawRows();
                    break;
                }
                drawMarker();
                advanceStep();
                break;

            case 1:
                drawMarker();
                if (stepUntil <= tick) {
                    advanceStep();
                }
                break;

            case 2:
                int remainingTime;
                if ((remainingTime = stepUntil - tick) < 0) {
                    drawMarker();
                    advanceStep();
                    break;
                }
                // Blink: the image shows while remaining / stepPeriod is even. With period 8 it
                // shows at remaining 64, hides from 63 to 56, and shows again from 55 to 48.
                if ((remainingTime / stepPeriod & 1) != 0) {
                    break;
                }
                drawMarker();
                break;

            case 3:
                posX = posX + stepDx;
                posRight = posRight - stepDx;
                // Slide-out runs until the left copy passes x 176, while the right copy leaves by
                // the left edge at the same speed.
                if (posX <= 176) {
                    drawRows();
                    break;
                }
                advanceStep();
                break;
        }

        if (engine.mode == 33) {
            if (forceRedraw) {
                resetClip(graphics);
                graphics.drawImage(getImage(frameIndex), 0, 176, 20);
                Display.repaint(0, 176, 176, 32);
            }
            return;
        }

        // The region starts empty each frame and collects the rectangles the sprites report
        // through update, advance and flush.
        dirtyRegion.clear();
        int spriteIdx = 0;

        for (; spriteIdx < 5; spriteIdx++) {
            dirty |= sprites[spriteIdx].update();
        }

        int[] transitionOrder;
        for (int transitionIdx = (transitionOrder = transitions[mode]).length - 1; transitionIdx >= 0; transitionIdx--) {
            int currentSpriteId = transitionOrder[transitionIdx];
            if (sprites[currentSpriteId].moving) {
                sprites[currentSpriteId].advance();
            }
        }

        dirty |= sprites[0].flush();

        // Sprite index 1: shot progress display
        Sprite progressSprite = sprites[1];
        if (shot != null && shot.running) {
            progressSprite.changed = true;
            // Maps value from [min, max] to 0..100; for example min 0, max 600 and value 150 give
            // 25.
            percent = (shot.value - shot.min) * 100.0F / (shot.max - shot.min);
        }
        dirty |= progressSprite.flush();

        // Sprite index 2: slider animation
        Sprite sliderSprite = sprites[2];
        if (sliderActive) {
            sliderSprite.changed = true;
            // Bounce example: max 100 and step 30 give 30, 60 and 90, then 120 is clamped to 100
            // and the step becomes -30.
            sliderPos += sliderStep;
            if (sliderPos >= sliderMax) {
                sliderPos = sliderMax;
                sliderStep = -sliderStep;
            } else if (sliderPos <= 0.0F) {
                sliderPos = 0.0F;
                sliderStep = -sliderStep;
            }
        }

        dirty |= sliderSprite.flush();

        // Keeps the bar's repaint within y 176 to 195.
        dirtyRegion.restrict(0, 176, 176, 195);
        if (forceRedraw) {
            dirtyRegion.add(0, 176, 176, 195);
        }

        if (forceRedraw || dirty) {
            // Each sprite below resets the clip to the dirty region first, because clipRect only
            // narrows the current clip.
            dirtyRegion.clip(graphics);
            graphics.drawImage(getImage(frameIndex), 0, 176, 20);

            Sprite labelSprite;
            if ((labelSprite = sprites[0]).visible) {
                int lx = (int) labelSprite.x;
                int ly = (int) labelSprite.y;

                dirtyRegion.clip(graphics);
                graphics.drawImage(buffer, lx, ly, 20);

                int labelOffsetY = ly + 4;

                int mid = lx + halfWidth;

                byte[] labelLeft = labels[0];
                // The left score ends 3 pixels left of the centre and the right score starts 4
                // pixels right of it, leaving a gap around the centre piece.
                TextPainter.draw(labelLeft, mid - 3, labelOffsetY, 24, true, graphics, 0);

                byte[] labelRight = labels[1];
                TextPainter.draw(labelRight, mid + 3 + 1, labelOffsetY, 20, true, graphics);
            }

            Sprite statusSprite;
            if ((statusSprite = sprites[1]).visible) {
                int sx = (int) statusSprite.x;
                int sy = (int) statusSprite.y;

                dirtyRegion.clip(graphics);
                graphics.drawImage(getImage(42), sx, sy, 20);
                // The marker moves 0.28 pixels per percent, reaching 28 pixels at 100.
                graphics.drawImage(getImage(43), sx + (int) (percent * 0.28F), sy + 14, 20);
            }

            Sprite hintSprite;
            if ((hintSprite = sprites[2]).visible) {
                int hx = (int) hintSprite.x;
                int hy = (int) hintSprite.y;

                dirtyRegion.clip(graphics);
                graphics.drawImage(getImage(45), hx, hy + 14, 20);

                // Rounds sliderPos * 0.75 and adds 3; for example sliderPos 100 gives 75 and a
                // clipWidth of 78.
                int clampedW = (int) (sliderPos * 0.75F + 0.5F);
                int clipWidth = clampedW + 3;

                graphics.clipRect(hx, hy, clipWidth, 21);
                // Image 44 is drawn 83 pixels to the left, so its columns from 83 onward fill the
                // first clipWidth pixels. The rest of the 83-pixel width then shows the image's
                // own columns from clipWidth.
                graphics.drawImage(getImage(44), hx - 83, hy, 20);

                // Reset before the second clipRect, which would otherwise intersect with the first
                // one and leave nothing visible.
                dirtyRegion.clip(graphics);
                graphics.clipRect(hx + clipWidth, hy, 83 - clipWidth, 21);
                graphics.drawImage(getImage(44), hx, hy, 20);
            }

            Sprite panelSprite;
            for (int mi = 0; mi <= 1; mi++) {
                if ((panelSprite = sprites[mi + 3]).visible) {
                    int px = (int) panelSprite.x;
                    // py is the sprite's vertical middle; anchor 6 draws the frame and the icon
                    // left-aligned and vertically centred on it.
                    int py = (int) (panelSprite.y + panelSprite.height / 2.0F);

                    dirtyRegion.clip(graphics);
                    graphics.drawImage(getImage(48), px, py, 6);
                    graphics.drawRegion(digitImages[mi], 0, 0, digitWidth, digitHeight, digitX[mi], px + 10, py, 6);

                    int infoY = py - 2;
                    TextPainter.draw(hints[mi], px + digitWidth + 16, infoY, 6, true, graphics, 1);
                    TextPainter.draw(hints2[mi], (int) (panelSprite.x + panelSprite.width / 2.0F), infoY, 3, true, graphics);
                }
            }

            // Only the union of changed rectangles is pushed to the display.
            Display.repaintRegion(dirtyRegion);
            dirty = false;
        }

        // A flag still set from advancePattern covers the whole text row before the op runs.
        if (flagged) {
            dirtyRegion2.add(1, 196, 175, 207);
        }

        // Each moving op adds, once per frame, the band the text sweeps from its old position to
        // its new one. '\t' equals 9, the text row height used throughout.
        switch (patternOp) {
            case 0: // waits or idles until endTick
                if (tick >= endTick) {
                    nextChunk();
                    break;
                }
                break;

            case 1: // scrolls right
                if (cursorX > 175) {
                    nextChunk();
                    break;
                }

                int drawAx = cursorX;
                cursorX += stepX;
                if (!flagged) {
                    dirtyRegion2.add(drawAx, cursorY, cursorX + chunkWidth, cursorY + '\t');
                    flagged = true;
                }
                break;

            case 2: // scrolls left
                // Ends once the text's right edge is left of x 1.
                if (cursorX + chunkWidth < 1) {
                    nextChunk();
                    break;
                }

                int lastX = cursorX;
                cursorX += stepX;
                if (!flagged) {
                    dirtyRegion2.add(cursorX, cursorY, lastX + chunkWidth, cursorY + '\t');
                    flagged = true;
                }
                break;

            case 3: // scrolls down
                if (cursorY > 207) {
                    nextChunk();
                    break;
                }
                int prevY = cursorY;
                cursorY += stepX;
                if (!flagged) {
                    dirtyRegion2.add(cursorX, prevY, cursorX + chunkWidth, cursorY + '\t');
                    flagged = true;
                }
                break;

            case 4: // scrolls up
                // Ends once the text's bottom edge has risen above y 196.
                if (cursorY + '\t' < 196) {
                    nextChunk();
                    break;
                }
                prevY = cursorY;
                cursorY += stepX;
                if (!flagged) {
                    dirtyRegion2.add(cursorX, cursorY, cursorX + chunkWidth, prevY + '\t');
                    flagged = true;
                }
                break;

            case 5:
                if (tick > endTick) {
                    nextChunk();
                    break;
                }
                int px2 = cursorX;
                cursorX += stepX;
                if (!flagged) {
                    dirtyRegion2.add(cursorX, cursorY, px2 + chunkWidth, cursorY + '\t');
                    flagged = true;
                }
                break;

            case 6:
                if (tick > endTick) {
                    nextChunk();
                    break;
                }
                int px3 = cursorX;
                cursorX += stepX;
                if (!flagged) {
                    dirtyRegion2.add(px3, cursorY, cursorX + chunkWidth, cursorY + '\t');
                    flagged = true;
                }
                break;

            case 7:
                if (tick > endTick) {
                    nextChunk();
                    break;
                }
                int py2 = cursorY;
                cursorY += stepX;
                if (!flagged) {
                    dirtyRegion2.add(cursorX, py2, cursorX + chunkWidth, cursorY + '\t');
                    flagged = true;
                }
                break;

            case 8:
                if (tick > endTick) {
                    nextChunk();
                    break;
                }
                int py3 = cursorY;
                cursorY += stepX;
                if (!flagged) {
                    dirtyRegion2.add(cursorX, cursorY, cursorX + chunkWidth, py3 + '\t');
                    flagged = true;
                }
                break;

            case 9:
                int ticksLeft;
                if ((ticksLeft = endTick - tick) <= 0) {
                    nextChunk();
                    break;
                }

                // Adds a repaint only on ticks where ticksLeft is a multiple of tickModulo, such
                // as every 8th tick for period 8, instead of on every frame.
                if (ticksLeft % tickModulo == 0 && !flagged) {
                    dirtyRegion2.add(cursorX, cursorY, cursorX + chunkWidth, cursorY + '\t');
                    flagged = true;
                }
                break;

            default:
                break;
        }

        // A forced redraw repaints the whole strip from y 195 to 208; otherwise the collected
        // region is kept within that strip.
        if (forceRedraw) {
            dirtyRegion2.add(0, 195, 176, 208);
        } else if (flagged) {
            dirtyRegion2.restrict(0, 195, 176, 208);
        }
        if (forceRedraw || flagged) {
            dirtyRegion2.clip(graphics);
            graphics.drawImage(getImage(frameIndex), 0, 176, 20);

            // For op 9 the text is drawn only while (endTick - tick) / tickModulo is even; every
            // other op always draws it.
            dirtyChunk =
                patternOp != 9
                || ((endTick - tick) / tickModulo & 1) == 0;

            if (dirtyChunk && currentChunk != null) {
                // Text is clipped to x 1 to 175 and y 196 to 207, so scrolling text is cut off at
                // the strip's edges.
                graphics.clipRect(1, 196, 174, 11);
                TextPainter.draw(currentChunk, cursorX, cursorY, 20, true, graphics, 0);
            }

            Display.repaintRegion(dirtyRegion2);
            flagged = false;
        }
    }

    /**
     * Loads the image, centres it vertically in the layout area, splits it into bands and starts
     * the chosen script at its first op.
     */
    public final void configureRows(int imageId, int rows, int scriptIndex) {
        spriteId = imageId;
        Image activeImage = getImage(spriteId);
        imageWidth = activeImage.getWidth();
        imageHeight = activeImage.getHeight();

        posY = Layout.areaTop + (Layout.areaHeight - imageHeight >> 1);
        rowCount = rows;
        // rowGap is roughly half a row; for example height 40 and 2 rows give (40 + 2) / 4 = 10.
        rowGap = (imageHeight + rows) / (rows + rows);
        stepCodes = stepTable[scriptIndex];
        stepIndex = 0;
        advanceStep();
    }

    /**
     * Cuts a running script short by switching to script 1, a plain slide-out from the current
     * positions. It does nothing when no script runs or when the script is already sliding out.
     */
    public final void resetPattern() {
        if (stepOp != -1 && stepOp != 3) {
            stepCodes = stepTable[1];
            stepIndex = 0;
            advanceStep();
        }
    }

    private void drawMarker() {
        resetClip(graphics);
        graphics.drawImage(getImage(spriteId), posX, posY, 20);
    }

    /**
     * Interleaves bands rowGap tall: even bands show the copy at posX and odd bands the copy at
     * posRight, and the last odd band reaches down to y 208. With rowGap 10 and 2 rows, the left
     * copy fills posY to posY+10 and posY+20 to posY+30, and the right copy fills posY+10 to
     * posY+20 and everything from posY+30 down.
     */
    private void drawRows() {
        Image img = getImage(spriteId);
        int yTop = posY;

        for (int i = 0; i < rowCount; i++) {
            graphics.setClip(0, yTop, 176, rowGap);
            graphics.drawImage(img, posX, posY, 20);
            yTop += rowGap * 2;
        }

        yTop = posY + rowGap;
        int remaining = rowCount - 1;

        for (; remaining > 0; remaining--) {
            graphics.setClip(0, yTop, 176, rowGap);
            graphics.drawImage(img, posRight, posY, 20);
            yTop += 2 * rowGap;
        }

        graphics.setClip(0, yTop, 176, 208 - yTop);
        graphics.drawImage(img, posRight, posY, 20);
    }

    /**
     * Reads the next opcode and its arguments from stepCodes; timed ops store an absolute end
     * tick.
     */
    private void advanceStep() {
        stepOp = stepCodes[stepIndex++];
        switch (stepOp) {
            case 0:
                stepDx = stepCodes[stepIndex++];

                // midX centres the image, and steps is midX plus the width rounded up to a
                // multiple of stepDx. For width 60 and stepDx 14, midX is 58 and 131 / 14 * 14 =
                // 126, so posX starts at -68 and posRight at 184, and both reach 58 after 9
                // frames.
                int midX = 176 - imageWidth >> 1;
                int p1 = midX + imageWidth + stepDx - 1;
                int steps = p1 / stepDx * stepDx;

                posX = midX - steps;
                posRight = midX + steps;
                break;

            case 1:
                stepUntil = tick + stepCodes[stepIndex++];
                break;

            case 2:
                stepUntil = tick + stepCodes[stepIndex++];
                stepPeriod = stepCodes[stepIndex++];
                break;

            case 3:
                stepDx = stepCodes[stepIndex++];
                break;

            default:
                // Any other code, -1 in the tables, ends the script and drops its array; stepOp
                // keeps that code, so draw does no more.
                stepCodes = null;
                System.gc();
                break;
        }
    }

    /**
     * Builds the label "<name> <minute>'", adding text 34 when keepCaret is set.
     */
    public static byte[] buildLabel(Config cfg, int minute, boolean keepCaret) {
        StringBuffer sb = new StringBuffer();
        sb.append(toText(cfg.name));
        String indexStr = new StringBuffer().append(" ").append(minute).toString();
        sb.append(indexStr);
        sb.append("'");
        if (keepCaret) {
            byte[] suffix = getText(34);
            sb.append(toText(suffix));
        }

        String buffer = sb.toString();
        return toBytes(buffer);
    }

    /**
     * Plays one chunk with the given pattern type if prio is no larger than the current priority,
     * replacing what plays. While priority 20 plays, a request at 30 is dropped and one at 10 or
     * 20 restarts the ticker.
     */
    public final void queueChunk(byte[] chunkData, int typeIndex, int prio) {
        if (priority >= prio) {
            priority = prio;
            oneChunk[0] = chunkData;
            oneType[0] = (short) typeIndex;
            loadChunks(oneChunk, oneType);
        }
    }

    /**
     * Applies the same priority gate to a whole list of chunks, which are then played in order.
     */
    public final void queueChunksUrgent(byte[][] chunkArray, short[] typeArray, int prio) {
        if (priority >= prio) {
            priority = prio;
            loadChunks(chunkArray, typeArray);
        }
    }

    // attempt to queue chunk if prior delay has passed
    public final void queueIfReady(byte[] chunkData) {
        // Requests type 1, the 30-tick centred hold, at priority 20.
        if (tick >= lastTick + 15) {
            queueChunk(chunkData, 1, 20);
        }
    }

    /**
     * Replaces whatever is playing. chunkArray and typeArray are read in step by index, so they
     * must have the same length.
     */
    private void loadChunks(byte[][] chunkArray, short[] typeArray) {
        if (engine.mode != 33) {
            chunks = chunkArray;
            chunkTypes = typeArray;

            chunkIndex = 0;
            nextChunk();

            lastTick = tick;
        }
    }

    /**
     * Moves to the next chunk, measuring its width and starting its pattern. Past the end it
     * clears the ticker and resets priority so that any request is accepted.
     */
    private void nextChunk() {
        if (chunkIndex < chunks.length) {
            currentChunk = chunks[chunkIndex];
            chunkWidth = TextPainter.width(currentChunk);
            pattern = patterns[chunkTypes[chunkIndex++]];
            patternIndex = 0;
            advancePattern();
        } else {
            chunkTypes = null;
            chunks = null;
            pattern = null;
            currentChunk = null;
            priority = Integer.MAX_VALUE;
        }
    }

    /**
     * Reads the next op of the chunk's pattern and sets the start position, speed and end tick; an
     * end code falls through to default, which moves to the next chunk. Setting flagged at the end
     * makes the next draw repaint the whole strip.
     */
    private void advancePattern() {
        switch (patternOp = pattern[patternIndex++]) {
            case 0:
                // center-ish
                cursorX = 176 - chunkWidth >> 1;
                cursorY = 197;
                int dur = pattern[patternIndex++];
                endTick = tick + dur + 1;
                break;

            case 1:
                cursorX = 1 - chunkWidth;
                cursorY = 197;
                stepX = pattern[patternIndex++];
                break;

            case 2:
                cursorX = 175;
                cursorY = 197;
                stepX = -pattern[patternIndex++];
                break;

            case 3:
                cursorX = 176 - chunkWidth >> 1;
                cursorY = 187;
                stepX = pattern[patternIndex++];
                break;

            case 4:
                cursorX = 176 - chunkWidth >> 1;
                cursorY = 216;
                stepX = -pattern[patternIndex++];
                break;

            case 5:
                cursorX = 176 - chunkWidth >> 1;
                cursorY = 197;
                stepX = -pattern[patternIndex++];
                // Starts at the right so that endTick leftward steps bring the text back to the
                // centre. Width 50 and speed 2 give centre 63, endTick (175 - 63) / 2 = 56 and a
                // start of 63 + 112 = 175.
                endTick = (175 - cursorX) / -stepX;
                cursorX -= stepX * endTick;
                endTick += tick;
                break;

            case 6:
                cursorX = 176 - chunkWidth >> 1;
                cursorY = 197;
                stepX = pattern[patternIndex++];

                // Mirror of op 5 from the left: width 50 and speed 2 give endTick 112 / 2 = 56 and
                // a start of 63 - 112 = -49, which is 1 - width.
                endTick = (1 - chunkWidth - cursorX) / -stepX;
                cursorX -= stepX * endTick;
                endTick += tick;
                break;

            case 7:
                cursorX = 176 - chunkWidth >> 1;
                cursorY = 197;
                stepX = pattern[patternIndex++];
                // At speed 1 the text starts 10 pixels higher, at y 187, and moves down to 197.
                endTick = (187 - cursorY) / -stepX;
                cursorY -= stepX * endTick;
                endTick += tick;
                break;

            case 8:
                cursorX = 176 - chunkWidth >> 1;
                cursorY = 197;

                stepX = -pattern[patternIndex++];
                // At speed 1 the text starts at y 207 and moves up to 197.
                endTick = (207 - cursorY) / -stepX;
                cursorY -= stepX * endTick;
                endTick += tick;
                break;

            case 9:
                cursorX = 176 - chunkWidth >> 1;
                cursorY = 197;
                // duration-like
                endTick = tick + pattern[patternIndex++] + 1;
                // Blink period in ticks, read by draw to space repaints and choose the visible
                // phase.
                tickModulo = pattern[patternIndex++];
                break;

            default:
                nextChunk();
                break;
        }

        flagged = true;
    }

    /**
     * Hides the sprites of the mode being left using a random layoutB variant, shows those of the
     * new mode using a random layoutA variant, then stores the mode. Leaving mode 2 swaps
     * background 47 for 46 and entering it swaps back, each time forcing a full repaint.
     */
    public final void setMode(int nextMode) {
        if (mode != nextMode) {
            short prevMode = (short) mode;
            int[] spec = layoutB[random(layoutB.length)][prevMode];
            Sprite sp;
            switch (prevMode) {
                case 0:
                    (sp = sprites[0]).hide(1, spec[0]);
                    break;

                case 1:
                    (sp = sprites[1]).hide(1, spec[0]);
                    (sp = sprites[2]).hide(1, spec[1]);

                    break;

                case 2:
                    releaseImage(47);

                    frameIndex = 46;
                    getImage(frameIndex);

                    System.gc();
                    Display.fullRepaint = true;
                    break;

                case 3:
                    (sp = sprites[3]).hide(1, spec[0]);
                    break;

                case 4:
                    (sp = sprites[4]).hide(1, spec[0]);
                    break;
            }

            spec = layoutA[random(layoutA.length)][nextMode];
            switch (nextMode) {
                case 0:
                    (sp = sprites[0]).show(spec[0]);
                    break;

                case 1:
                    (sp = sprites[1]).show(spec[0]);
                    (sp = sprites[2]).show(spec[1]);

                    // Entering mode 1 puts the progress marker at the middle until a running shot
                    // updates it.
                    percent = 50.0F;
                    break;

                case 2:
                    releaseImage(46);
                    frameIndex = 47;

                    getImage(frameIndex);

                    System.gc();
                    Display.fullRepaint = true;
                    break;

                case 3:
                    (sp = sprites[3]).show(spec[0]);
                    break;

                case 4:
                    (sp = sprites[4]).show(spec[0]);
                    break;
            }

            mode = nextMode;
        }
    }

    /**
     * Builds a Counter from the level origin and a shotTable row, then adds it to layer 0 and to
     * the layout. removeShot undoes both and sets shot to null, which stops the percent update in
     * draw.
     */
    public final void createShot(int shotIdx, float first, float second) {
        short[] config = shotTable[shotIdx];
        shot = new Counter(
            levelData.originX,
            levelData.originY,
            levelData.originZ,
            config[0],
            config[1],
            6,
            -66048,
            -110592,
            -15780600,
            first,
            second
        );

        layout.getLayer(0).add(shot);
        layout.add(shot);
    }

    public final void removeShot() {
        layout.getLayer(0).remove(shot);
        layout.remove(shot);
        shot = null;
    }
}
