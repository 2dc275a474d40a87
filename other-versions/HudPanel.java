/*
 * Draws the bottom HUD strip of a 176-pixel-wide screen and a sliding sprite page above it, on
 * each paint call. paint first runs the page script loaded by setPage, then updates five
 * HudElement actors (score header, gauge, bouncing slider, two text rows) and repaints only the
 * regions gathered in buffer, then advances the scrolling message bar, repainted through
 * barBuffer. Messages flow from the queue methods through startMessages, nextMessage and
 * finishSegment, with each segment read from messageScripts. setMode hides the old mode's actors
 * and shows the new mode's. When context.state is 33 no actors are built and paint only redraws
 * the icon strip.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class HudPanel extends TrigTable {

    private GameScreen context;
    private ShotTrack shotTrack;
    private Team[] lanes;
    private Scene spriteList;
    Image[] images;
    boolean hasLabel;
    /**
     * Right edge and top of the distance label; the suffix is placed left of the text, so the
     * label grows leftward from x 167.
     */
    private int labelX = 167;
    private int labelY = 2;
    byte[] labelSuffix;
    /**
     * Text of each team's counter, rebuilt by refreshText and drawn on either side of the header's
     * center.
     */
    byte[][] labelBytes = new byte[2][];

    /**
     * Entry routes for setMode, indexed [random variant][mode]; the first entries go to
     * HudElement.show. Mode 2 has a null row because it shows no actor.
     */
    private static final int[][][] routeTableA = {{{2, 0, 1}, {0, 1}, null, {2}, {3}}, {{3, 2, 2}, {3, 3}, null, {2}, {3}}, {{2, 3, 3}, {3, 1}, null, {2}, {3}}};
    /**
     * Exit routes with the same layout as routeTableA, passed to HudElement.hide; there are two
     * variants instead of three.
     */
    private static final int[][][] routeTableB = {{{2, 0, 1}, {0, 1}, null, {3}, {2}}, {{2, 3, 3}, {3, 3}, null, {3}, {2}}};
    /**
     * Page scripts read by advanceScript: opcode 0 takes a step, 1 a hold time, 2 a time and a
     * blink period, 3 a step, and -1 ends. Script 0 slides in at 28 pixels per frame, holds 25
     * ticks, then slides out at 34; script 1 is only the slide-out that resetPage uses.
     */
    private static short[][] shapeTable = {{0, 28, 1, 25, 3, 34, -1}, {3, 34, -1}, {0, 28, 1, 5, 2, 32, 4, 1, 15, 3, 34, -1}};
    /**
     * Current page opcode; -1 means no page, because the terminating -1 of a script is itself
     * stored here.
     */
    private short scriptOp;
    private short[] script;
    private int scriptPos;
    private int spriteIndex;
    private int spriteWidth;
    private int spriteHeight;
    private int frameCount;
    /**
     * Height of each interleaved strip in drawScrolling.
     */
    private int stepHeight;
    /**
     * Positions of the left and right sprite copies while sliding; they meet at the centered x
     * when opcode 0 finishes.
     */
    private int leftX;
    private int rightX;
    private int baseY;
    private int step;
    /**
     * Tick at which a hold or blink opcode ends.
     */
    private int deadline;
    private int period;
    /**
     * Actor 0 is the score header, 1 the gauge, 2 the slider, and 3 and 4 the text rows; all are
     * created in the constructor.
     */
    private HudElement[] actors = new HudElement[5];
    /**
     * Starts at 2, whose setMode branch swaps icon images instead of moving actors.
     */
    private int mode = 2;
    private boolean dirty;
    private DirtyRegion buffer = new DirtyRegion();
    /**
     * Image index of the strip background drawn under the HUD; setMode toggles it between 36 and
     * 35 when entering and leaving mode 2.
     */
    private byte iconIndex = 36;
    /**
     * For each mode, the actors whose pending flag paint turns into an invalidation, walked back
     * to front.
     */
    private int[][] modeActors = {{1, 2, 3, 4}, {0, 3, 4}, {1, 2, 0, 3, 4}, {1, 2, 0}, {1, 2, 0}};
    private Image headerImage;
    private int halfWidth;
    private int imageWidth;
    Image[] secondaryImages;
    /**
     * Per-side lists of record lines from appendRecord; messageBytes holds an array copy of each.
     */
    private Vector[] messageLists = {new Vector(), new Vector()};
    byte[][][] messageBytes = new byte[2][][];
    /**
     * Slider position, bounced between 0 and sliderMax by paint while the timer runs.
     */
    int sliderPos;
    /**
     * Gauge value as a percentage shifted left by 10, so 51200 is 50%.
     */
    int progress;
    private int sliderMax;
    private int sliderStep;
    private boolean sliderActive;
    private Image[] digitImages;
    private int digitWidth;
    /**
     * Tint passed with each row's digit image, one per row.
     */
    private static int[] tints = {0, 180};
    /**
     * Captions drawn in rows 3 and 4; values holds the matching text set by updateFirstLine and
     * updateSecondLine.
     */
    private byte[][] labels = {getText(97), getText(96)};
    private byte[][] values = new byte[2][];
    /**
     * Message bar effect scripts, indexed by the id passed with each message; each opcode read by
     * finishSegment is followed by its arguments, and -1 ends. {0,40,-1} holds the text centered
     * for 41 ticks; the last script blinks for 33 ticks with period 4, drops through the bar from
     * above, rises through it from below, slides down into place over 5 ticks, then holds 16
     * ticks.
     */
    private static short[][] messageScripts =
            {
                    {0, 40, -1},
                    {0, 15, -1},
                    {2, (short) Math.max(2, 1), -1},
                    {2, (short) Math.max(4, 1), -1},
                    {2, (short) Math.max(6, 1), -1},
                    {9, 32, 4, 3, (short) Math.max(2, 1), 4, (short) Math.max(2, 1), 7, (short) Math.max(2, 1), 0, 15, -1}};
    /**
     * Set whenever the message bar needs repainting; finishSegment always sets it.
     */
    private boolean barDirty;
    private DirtyRegion barBuffer = new DirtyRegion();
    /**
     * Messages being shown and, in the parallel array, their messageScripts indices; nextMessage
     * walks both with messageIndex.
     */
    private byte[][] pendingMessages;
    private short[] pendingPriorities;
    private int messageIndex;
    /**
     * One-element holders reused by queueMessage, so each single message replaces the contents
     * used by the previous one.
     */
    private byte[][] pendingBuf = new byte[1][];
    private short[] pendingShort = new short[1];
    /**
     * Priority of the running message sequence; lower numbers win, and Integer.MAX_VALUE means the
     * bar is idle.
     */
    private int minPriority;
    private short effectType;
    /**
     * Tick at which the last sequence started; queueIfReady waits 7 ticks after it.
     */
    private int lastTick;
    private short[] effectScript;
    private int effectPos;
    private byte[] currentMessage;
    private int effectX;
    private int effectY;
    private int messageWidth;
    /**
     * Per-tick movement of the message along x or y, depending on the effect.
     */
    private int velX;
    private int endTick;
    /**
     * Blink period for effect 9.
     */
    private int period2;
    boolean enabled = true;
    private int bonusCount;
    private int bonusValue;
    BonusObject bonus;
    /**
     * Rows passed to BonusObject, chosen by the first argument of startBonus.
     */
    private static short[][] bonusTable = {{600, 16}, {500, 13}, {430, 12}, {600, 13}};

    /**
     * Rebuilds both counter strings and flags the header for redraw; the header actor exists only
     * outside state 33, hence the state test.
     */
    public final void refreshText() {
        labelBytes[0] = toBytes(new StringBuffer().append("").append(lanes[0].counter.count).toString());
        labelBytes[1] = toBytes(new StringBuffer().append("").append(lanes[1].counter.count).toString());
        HudElement element;
        if (context.state != 33 && (element = actors[0]).visible) {
            element.dirty = true;
        }
    }

    /**
     * Counts a record for the target's team or, when flag is set, for the opposing team; XOR flips
     * the side index so idx and lane stay matched. Its text line is stored only while that side's
     * counter is below 10, but the counter always grows.
     */
    public final void appendRecord(Target target, boolean flag) {
        Team lane;
        int idx = (lane = target.team).index;
        if (flag) {
            idx ^= 1;
            lane = lane.opponent;
        }

        if (lane.counter.count < 10) {
            byte[] bytes = buildKey(target.profile, context.distance, flag);
            messageLists[idx].addElement(bytes);
            // Rebuild the array copy so readers see the new line.
            messageBytes[idx] = new byte[messageLists[idx].size()][];
            messageLists[idx].copyInto(messageBytes[idx]);
        }

        lane.counter.count++;
        refreshText();
    }

    /**
     * Starts the slider bouncing: paint adds sliderStep each frame and reverses direction at 0 and
     * at sliderMax.
     */
    public final void startTimer(int sliderMax, int sliderStep) {
        sliderPos = 0;
        this.sliderMax = sliderMax;
        this.sliderStep = sliderStep;
        sliderActive = true;
    }

    public final void stopTimer() {
        sliderActive = false;
    }

    /**
     * Row 3 text: the profile number, a space, then the name.
     */
    public final void updateFirstLine(Target target) {
        values[0] = concat(toBytes(new StringBuffer().append("").append(target.profile.number).append(" ").toString()), target.profile.name);
    }

    /**
     * Same as updateFirstLine, for row 4.
     */
    public final void updateSecondLine(Target target) {
        values[1] = concat(toBytes(new StringBuffer().append("").append(target.profile.number).append(" ").toString()), target.profile.name);
    }

    /**
     * Builds the header and actors only when context.state is not 33; otherwise the actors stay
     * null and paint returns before touching them.
     */
    public HudPanel(GameScreen context, Image[] images, Image[] secondaryImages) {
        this.images = images;
        this.secondaryImages = secondaryImages;
        this.context = context;
        spriteList = this.context.scene;
        shotTrack = this.context.shotTrack;
        lanes = this.context.teams;
        scriptOp = -1;

        if (this.context.state != 33) {
            Image image;
            int width = (image = getImage(37)).getWidth();
            image.getHeight();
            int barHeight = HudPanel.barHeight;
            halfWidth = width >> 1;
            TeamProfile shape0 = lanes[0].profile;
            TeamProfile shape1 = lanes[1].profile;
            Image image1 = getImage(38);
            imageWidth = image1.getWidth();
            ImageBuilder builder;
            ImageCanvas sink;
            (sink = (builder = ImageBuilder.create(width, barHeight)).getCanvas()).drawImage(image, 0, 3, 20);
            sink.drawImage(images[0], 1, 0, 20);
            sink.drawImage(images[1], width - 1, 0, 24);
            sink.drawImage(image1, halfWidth, 3, 17);
            font.draw(shape0.name, 1 + textPadding - 3, 4, 20, false, sink, 1);
            font.draw(shape1.name, width - 1 - textPadding - -3, 4, 24, false, sink);
            headerImage = ImageBuilder.toImage(builder.pixels, builder.width, builder.height);
            // The composed image no longer needs its two source images.
            releaseImages(37, 38);
            // Left x that centers the header; the shift binds after the subtraction, so width 100
            // gives 38.
            int i = 176 - width >> 1;
            // positions and sizes are 22.10 fixed point
            actors[0] = new HudElement(i << 10, 180224, width << 10, barHeight << 10, buffer, halfWidth - (imageWidth >> 1), 4, imageWidth, 12);
            // Needs actors[0] to be set first, since it flags that actor.
            refreshText();
            // Gauge at (16, 167), 38 by 38 pixels.
            actors[1] = new HudElement(16384, 171008, 38912, 38912, buffer, 0, 0, 38, 38);
            // Slider at (73, 175), 83 by 21 pixels, matching the 83-pixel split drawn in paint.
            actors[2] = new HudElement(74752, 179200, 84992, 21504, buffer, 0, 0, 83, 21);
            digitImages = new Image[]{getFrame(0, 0), getFrame(0, 1)};
            digitWidth = digitImages[0].getWidth();
            digitImages[0].getHeight();
            // Rows are two pixels taller than the digit image.
            int rowHeight = digitImages[0].getHeight() + 2;
            for (int index = 3; index <= 4; index++) {
                // Both rows share the header's x and width, at y 177.
                actors[index] = new HudElement(i << 10, 181248, width << 10, rowHeight << 10, buffer, 0, 0, width, rowHeight);
            }
            // Opens the message bar to any priority and marks no effect as running.
            minPriority = Integer.MAX_VALUE;
            effectType = -1;
        }
    }

    /**
     * Runs one frame: bonus number, distance label, page script, actors through buffer, then the
     * message bar through barBuffer. redraw forces the whole strip to repaint rather than only its
     * dirty parts.
     */
    public final void paint(boolean redraw) {
        if (enabled) {
            Target target;
            // While a target is selected its stat is latched; after the selection clears, the
            // value keeps drawing for three more frames.
            if ((target = context.court.selected) != null) {
                bonusValue = context.court.stats.values[target.slot];
                bonusCount = 4;
            }

            if (bonusCount > 0) {
                GameScreen.drawNumber(bonusValue, 5, 139, graphics);
                bonusCount--;
            }
        }

        if (hasLabel) {
            // Distance followed by an apostrophe, with the optional suffix placed 6 pixels to the
            // left of it.
            byte[] text = toBytes(new StringBuffer().append(context.distance).append("'").toString());
            largeFont.draw(text, labelX, labelY, 24, false, graphics);
            if (labelSuffix != null) {
                font.draw(labelSuffix, labelX - largeFont.stringWidth(text) - 6, labelY + 2, 24, false, graphics, 0);
            }
        }

        switch (scriptOp) {
            // Slide in: both copies close by step until they meet, which happens exactly because
            // advanceScript made the span a multiple of step.
            case 0:
                leftX += step;
                rightX -= step;
                if (leftX == rightX) {
                    drawStatic();
                    advanceScript();
                } else {
                    drawScrolling();
                }
                break;
            // Hold until the deadline.
            case 1:
                drawStatic();
                if (deadline <= tick) {
                    advanceScript();
                }
                break;
            // Blink: the sprite is visible while remaining ticks divided by period is even, so
            // with period 2 it shows for two ticks and hides for two.
            case 2: {
                int i;
                if ((i = deadline - tick) < 0) {
                    drawStatic();
                    advanceScript();
                } else if ((i / period & 1) == 0) {
                    drawStatic();
                }
                break;
            }
            // Slide out: the copies separate until the left one passes the right edge.
            case 3:
                leftX += step;
                rightX -= step;
                if (leftX > 176) {
                    advanceScript();
                } else {
                    drawScrolling();
                }
                break;
        }

        // State 33 has no actors, so only the icon strip is repainted, and only on redraw.
        if (context.state == 33) {
            if (redraw) {
                resetClip(graphics);
                graphics.drawImage(getImage(iconIndex), 0, 176, 20);
                display.repaint(0, 176, 176, 32);
            }
            return;
        }

        // Start a fresh set of dirty rectangles for this frame.
        buffer.reset();

        for (int i = 0; i < 5; i++) {
            dirty |= actors[i].update();
        }

        int[] order;
        // Reverse walk over the current mode's actors.
        for (int i = (order = modeActors[mode]).length - 1; i >= 0; i--) {
            int index = order[i];
            if (actors[index].pending) {
                actors[index].invalidate();
            }
        }

        dirty |= actors[0].refresh();
        HudElement actorA = actors[1];
        // Example: min 0, max 200 and value 50 give 25 << 10 = 25600.
        if (bonus != null && bonus.active) {
            actorA.dirty = true;
            progress = (int) (((long) ((bonus.value - bonus.min) * 100) << 10) / (bonus.max - bonus.min));
        }
        dirty |= actorA.refresh();
        HudElement actorB = actors[2];
        if (sliderActive) {
            actorB.dirty = true;
            // Clamp at either end and reverse direction.
            sliderPos += sliderStep;
            if (sliderPos >= sliderMax) {
                sliderPos = sliderMax;
                sliderStep = -sliderStep;
            } else if (sliderPos <= 0) {
                sliderPos = 0;
                sliderStep = -sliderStep;
            }
        }
        dirty |= actorB.refresh();

        // Limit this frame's dirty area to the strip above the message bar; redraw adds all of it.
        buffer.clipTo(0, 176, 176, 195);
        if (redraw) {
            buffer.add(0, 176, 176, 195);
        }

        if (redraw || dirty) {
            buffer.apply(graphics);
            graphics.drawImage(getImage(iconIndex), 0, 176, 20);
            HudElement actorC;
            if ((actorC = actors[0]).visible) {
                int x = actorC.x >> 10;
                int y = actorC.y >> 10;
                // Reapplied before each actor so that a clipRect from an earlier draw does not
                // carry over.
                buffer.apply(graphics);
                graphics.drawImage(headerImage, x, y, 20);
                int textY = y + 4;
                // The left count is right-aligned 3 pixels left of center; the right count is
                // left-aligned 4 pixels right of it.
                font.draw(labelBytes[0], x + halfWidth - 3, textY, 24, true, graphics, 0);
                font.draw(labelBytes[1], x + halfWidth + 3 + 1, textY, 20, true, graphics);
            }

            HudElement actorD;
            if ((actorD = actors[1]).visible) {
                int x = actorD.x >> 10;
                int y = actorD.y >> 10;
                buffer.apply(graphics);
                graphics.drawImage(getImage(31), x, y, 20);
                // Marker offset is progress times 286 over 2^20: 51200 (50%) gives 13 pixels and
                // 102400 gives 27.
                graphics.drawImage(getImage(32), x + ((int) (progress * 286L >> 10) >> 10), y + 14, 20);
            }

            HudElement actorE;
            if ((actorE = actors[2]).visible) {
                int x = actorE.x >> 10;
                int y = actorE.y >> 10;
                buffer.apply(graphics);
                graphics.drawImage(getImage(34), x, y + 14, 20);
                // Fill width in pixels is sliderPos times 0.75, rounded, plus 3; sliderPos 102400
                // gives 78.
                int fill = ((int) (sliderPos * 768L >> 10) + 512 >> 10) + 3;
                // Image 33 is drawn twice under complementary clips: shifted left by 83 inside the
                // filled part, and unshifted in the rest.
                graphics.clipRect(x, y, fill, 21);
                graphics.drawImage(getImage(33), x - 83, y, 20);
                buffer.apply(graphics);
                graphics.clipRect(x + fill, y, 83 - fill, 21);
                graphics.drawImage(getImage(33), x, y, 20);
            }

            for (int i = 0; i <= 1; i++) {
                HudElement actorF;
                if ((actorF = actors[i + 3]).visible) {
                    int x = actorF.x >> 10;
                    // y is the row's vertical center, taken from fixed point after adding half the
                    // height.
                    int y = actorF.y + (actorF.height >> 1) >> 10;
                    buffer.apply(graphics);
                    graphics.drawImage(getImage(37), x, y, 6);
                    imageRenderer.drawImage(digitImages[i], x + 10, y, 6, tints[i]);
                    y -= 2;
                    font.draw(labels[i], x + digitWidth + 16, y, 6, true, graphics, 1);
                    // Value text is centered on the row's middle x.
                    font.draw(values[i], actorF.x + (actorF.width >> 1) >> 10, y, 3, true, graphics);
                }
            }

            display.repaint(buffer);
            // dirty accumulates across frames until a draw clears it.
            dirty = false;
        }

        // A pending bar repaint covers the whole inner bar area.
        if (barDirty) {
            barBuffer.add(1, 196, 175, 207);
        }

        // Advances the running message effect; each moving case adds, once per frame, the
        // rectangle covering the old and new positions.
        switch (effectType) {
            case 0:
                if (tick >= endTick) finishSegment();
                break;
            // Enter from the left and slide right until past x 175.
            case 1: {
                if (effectX > 175) {
                    finishSegment();
                    break;
                }
                int i = effectX;
                effectX += velX;
                if (!barDirty) {
                    barBuffer.add(i, effectY, effectX + messageWidth, effectY + 9);
                    barDirty = true;
                }
                break;
            }
            // Enter from the right and slide left until the text's right end passes x 1.
            case 2: {
                if (effectX + messageWidth < 1) {
                    finishSegment();
                    break;
                }
                int i = effectX;
                effectX += velX;
                if (!barDirty) {
                    barBuffer.add(effectX, effectY, i + messageWidth, effectY + 9);
                    barDirty = true;
                }
                break;
            }
            // Fall from y 187 until below the bar.
            case 3: {
                if (effectY > 207) {
                    finishSegment();
                    break;
                }
                int i = effectY;
                effectY += velX;
                if (!barDirty) {
                    barBuffer.add(effectX, i, effectX + messageWidth, effectY + 9);
                    barDirty = true;
                }
                break;
            }
            // Rise from y 216 until above the bar.
            case 4: {
                if (effectY + 9 < 196) {
                    finishSegment();
                    break;
                }
                int i = effectY;
                effectY += velX;
                if (!barDirty) {
                    barBuffer.add(effectX, effectY, effectX + messageWidth, i + 9);
                    barDirty = true;
                }
                break;
            }
            // Cases 5 to 8 move toward the centered spot and stop at the endTick set by
            // finishSegment.
            case 5: {
                if (tick > endTick) {
                    finishSegment();
                    break;
                }
                int i = effectX;
                effectX += velX;
                if (!barDirty) {
                    barBuffer.add(effectX, effectY, i + messageWidth, effectY + 9);
                    barDirty = true;
                }
                break;
            }
            case 6: {
                if (tick > endTick) {
                    finishSegment();
                    break;
                }
                int i = effectX;
                effectX += velX;
                if (!barDirty) {
                    barBuffer.add(i, effectY, effectX + messageWidth, effectY + 9);
                    barDirty = true;
                }
                break;
            }
            case 7: {
                if (tick > endTick) {
                    finishSegment();
                    break;
                }
                int i = effectY;
                effectY += velX;
                if (!barDirty) {
                    barBuffer.add(effectX, i, effectX + messageWidth, effectY + 9);
                    barDirty = true;
                }
                break;
            }
            case 8: {
                if (tick > endTick) {
                    finishSegment();
                    break;
                }
                int i = effectY;
                effectY += velX;
                if (!barDirty) {
                    barBuffer.add(effectX, effectY, effectX + messageWidth, i + 9);
                    barDirty = true;
                }
                break;
            }
            // Blink: repaint only when the remaining ticks cross a period boundary.
            case 9: {
                int i;
                if ((i = endTick - tick) <= 0) {
                    finishSegment();
                    break;
                }
                if (i % period2 == 0 && !barDirty) {
                    barBuffer.add(effectX, effectY, effectX + messageWidth, effectY + 9);
                    barDirty = true;
                }
                break;
            }
        }

        // redraw covers the whole bar area; otherwise the accumulated rectangle is clipped to it.
        if (redraw) {
            barBuffer.add(0, 195, 176, 208);
        } else if (barDirty) {
            barBuffer.clipTo(0, 195, 176, 208);
        }

        if (redraw || barDirty) {
            barBuffer.apply(graphics);
            graphics.drawImage(getImage(iconIndex), 0, 176, 20);
            // During effect 9 the text is drawn only in even periods, which gives the blink.
            if ((effectType != 9 || ((endTick - tick) / period2 & 1) == 0) && currentMessage != null) {
                // Keep the text inside the bar's one-pixel border.
                graphics.clipRect(1, 196, 174, 11);
                font.draw(currentMessage, effectX, effectY, 20, true, graphics, 0);
            }
            display.repaint(barBuffer);
            barDirty = false;
        }
    }

    /**
     * Loads a sprite, centers it vertically in the scene view and starts shapeTable[scriptIndex].
     * stepHeight is the sprite height over 2 * frameCount, rounded: height 40 with frameCount 4
     * gives (40 + 4) / 8 = 5.
     */
    public final void setPage(int spriteIndex, int frameCount, int scriptIndex) {
        this.spriteIndex = spriteIndex;
        Image image = getImage(this.spriteIndex);
        spriteWidth = image.getWidth();
        spriteHeight = image.getHeight();
        baseY = Scene.viewTop + (Scene.viewHeight - spriteHeight >> 1);
        this.frameCount = frameCount;
        stepHeight = (spriteHeight + frameCount) / (frameCount + frameCount);
        script = shapeTable[scriptIndex];
        scriptPos = 0;
        advanceScript();
    }

    /**
     * Switches a shown page to the slide-out script, keeping the current positions so the exit
     * starts where the sprite is; it is ignored when no page is shown or the page is already
     * leaving.
     */
    public final void resetPage() {
        if (scriptOp != -1 && scriptOp != 3) {
            script = shapeTable[1];
            scriptPos = 0;
            advanceScript();
        }
    }

    /**
     * Draws the whole sprite at leftX, resetting the clip first because drawScrolling narrowed it.
     */
    private void drawStatic() {
        resetClip(graphics);
        graphics.drawImage(getImage(spriteIndex), leftX, baseY, 20);
    }

    // Draws the sprite as interleaved strips sliding in from both sides.
    private void drawScrolling() {
        Image image = getImage(spriteIndex);
        int y = baseY;
        int stride = stepHeight + stepHeight;
        // The left copy fills frameCount even bands, each stepHeight tall; with strips of 5 and
        // frameCount 4 these start at baseY, +10, +20 and +30.
        int row = 0;
        while (row < frameCount) {
            graphics.setClip(0, y, 176, stepHeight);
            graphics.drawImage(image, leftX, baseY, 20);
            row++;
            y += stride;
        }
        // The right copy fills the odd bands between them; the last band's clip runs to y 208 so
        // any rounding remainder is covered.
        int y2 = baseY + stepHeight;
        int count = frameCount - 1;
        while (count > 0) {
            graphics.setClip(0, y2, 176, stepHeight);
            graphics.drawImage(image, rightX, baseY, 20);
            count--;
            y2 += stride;
        }
        graphics.setClip(0, y2, 176, 208 - y2);
        graphics.drawImage(image, rightX, baseY, 20);
    }

    /**
     * Reads the next opcode and its arguments from script into the state that paint uses. The end
     * marker clears the script and leaves scriptOp at -1.
     */
    private void advanceScript() {
        scriptOp = script[scriptPos++];
        switch (scriptOp) {
            case 0: {
                step = script[scriptPos++];
                int center;
                // span is the distance from center to just offscreen, rounded up to a multiple of
                // step: width 60 gives center 58 and, with step 28, span 140, so the copies start
                // at -82 and 198 and meet at 58 after five frames.
                int span = ((center = 176 - spriteWidth >> 1) + spriteWidth + step - 1) / step * step;
                leftX = center - span;
                rightX = center + span;
                break;
            }
            case 1:
                deadline = tick + script[scriptPos++];
                break;
            case 2:
                deadline = tick + script[scriptPos++];
                period = script[scriptPos++];
                break;
            case 3:
                // Slide-out keeps the current leftX and rightX.
                step = script[scriptPos++];
                break;
            default:
                script = null;
                System.gc();
        }
    }

    /**
     * Builds the line text as name, space, number and apostrophe, plus text 34 when flag is set.
     */
    public static byte[] buildKey(PlayerProfile source, int i, boolean flag) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(toText(source.name));
        buffer.append(new StringBuffer().append(" ").append(i).toString());
        buffer.append("'");
        if (flag) {
            buffer.append(toText(getText(34)));
        }
        return toBytes(buffer.toString());
    }

    /**
     * Starts bytes as a one-message sequence using messageScripts[id] if priority is not
     * higher-numbered than the running one; an equal priority replaces the running sequence.
     */
    public final void queueMessage(byte[] bytes, int id, int priority) {
        if (minPriority >= priority) {
            minPriority = priority;
            pendingBuf[0] = bytes;
            pendingShort[0] = (short) id;
            startMessages(pendingBuf, pendingShort);
        }
    }

    /**
     * Same acceptance rule for a prepared sequence; data holds messageScripts indices parallel to
     * message.
     */
    public final void queueMessages(byte[][] message, short[] data, int priority) {
        if (minPriority >= priority) {
            minPriority = priority;
            startMessages(message, data);
        }
    }

    /**
     * Rate-limited message: at least 7 ticks since the last start, with priority 20 and script 1.
     */
    public final void queueIfReady(byte[] bytes) {
        if (tick >= lastTick + 7) {
            queueMessage(bytes, 1, 20);
        }
    }

    /**
     * Ignored in state 33; otherwise starts the first message and records the start tick.
     */
    private void startMessages(byte[][] messages, short[] priorities) {
        if (context.state != 33) {
            pendingMessages = messages;
            pendingPriorities = priorities;
            messageIndex = 0;
            nextMessage();
            lastTick = tick;
        }
    }

    /**
     * Loads the next message and its script, measuring its width for the effects; once the
     * sequence is done it clears everything and lets any priority in.
     */
    private void nextMessage() {
        if (messageIndex < pendingMessages.length) {
            currentMessage = pendingMessages[messageIndex];
            messageWidth = font.stringWidth(currentMessage);
            effectScript = messageScripts[pendingPriorities[messageIndex++]];
            effectPos = 0;
            // finishSegment reads the first opcode of the new script.
            finishSegment();
        } else {
            pendingMessages = null;
            pendingPriorities = null;
            effectScript = null;
            currentMessage = null;
            minPriority = Integer.MAX_VALUE;
        }
    }

    /**
     * Reads the next effect opcode and sets the start position, speed and end tick; -1 or any
     * unknown opcode moves on to the next message. Bar text rows start at y 197, inside the
     * 196-207 bar.
     */
    private void finishSegment() {
        effectType = effectScript[effectPos++];
        switch (effectType) {
            case 0:
                effectX = 176 - messageWidth >> 1;
                effectY = 197;
                endTick = tick + effectScript[effectPos++] + 1;
                break;
            case 1:
                effectX = 1 - messageWidth;
                effectY = 197;
                velX = effectScript[effectPos++];
                break;
            case 2:
                effectX = 175;
                effectY = 197;
                velX = -effectScript[effectPos++];
                break;
            case 3:
                effectX = 176 - messageWidth >> 1;
                effectY = 187;
                velX = effectScript[effectPos++];
                break;
            case 4:
                effectX = 176 - messageWidth >> 1;
                effectY = 216;
                velX = -effectScript[effectPos++];
                break;
            case 5:
                effectX = 176 - messageWidth >> 1;
                effectY = 197;
                velX = -effectScript[effectPos++];
                // Cases 5 to 8 place the text so it reaches the centered spot at endTick. Example:
                // width 50 centers at 63, and speed 4 gives endTick (175 - 63) / 4 = 28, so x
                // starts at 175 and moves left 4 per tick.
                endTick = (175 - effectX) / -velX;
                effectX -= velX * endTick;
                endTick += tick;
                break;
            case 6:
                effectX = 176 - messageWidth >> 1;
                effectY = 197;
                velX = effectScript[effectPos++];
                endTick = (1 - messageWidth - effectX) / -velX;
                effectX -= velX * endTick;
                endTick += tick;
                break;
            case 7:
                effectX = 176 - messageWidth >> 1;
                effectY = 197;
                velX = effectScript[effectPos++];
                // With speed 2, (187 - 197) / -2 = 5 ticks, so y starts at 187 and slides down
                // into 197.
                endTick = (187 - effectY) / -velX;
                effectY -= velX * endTick;
                endTick += tick;
                break;
            case 8:
                effectX = 176 - messageWidth >> 1;
                effectY = 197;
                velX = -effectScript[effectPos++];
                endTick = (207 - effectY) / -velX;
                effectY -= velX * endTick;
                endTick += tick;
                break;
            case 9:
                effectX = 176 - messageWidth >> 1;
                effectY = 197;
                endTick = tick + effectScript[effectPos++] + 1;
                period2 = effectScript[effectPos++];
                break;
            default:
                nextMessage();
                break;
        }
        // Every segment change needs a bar repaint.
        barDirty = true;
    }

    /**
     * Hides the current mode's actors along a random exit route and shows the new mode's actors
     * along a random entry route. Mode 2 has no actors: entering it swaps the icon image to 36 and
     * leaving it swaps back to 35, releasing the old image before loading the new one and forcing
     * a full repaint. Nothing happens if the mode is unchanged.
     */
    public final void setMode(int newMode) {
        if (mode != newMode) {
            int oldMode = mode;
            HudPanel self = this;
            int[] pair = routeTableB[random(routeTableB.length)][oldMode];
            switch (oldMode) {
                case 0:
                    self.actors[0].hide(1, pair[0]);
                    break;
                case 1:
                    self.actors[1].hide(1, pair[0]);
                    self.actors[2].hide(1, pair[1]);
                    break;
                case 2: {
                    releaseImage(36);
                    self.iconIndex = 35;
                    getImage(self.iconIndex);
                    System.gc();
                    display.repaintAll = true;
                    break;
                }
                case 3:
                    self.actors[3].hide(1, pair[0]);
                    break;
                case 4:
                    self.actors[4].hide(1, pair[0]);
                    break;
            }
            HudPanel self1 = this;
            int[] pair1 = routeTableA[random(routeTableA.length)][newMode];
            switch (newMode) {
                case 0:
                    self1.actors[0].show(pair1[0]);
                    break;
                case 1:
                    self1.actors[1].show(pair1[0]);
                    self1.actors[2].show(pair1[1]);
                    // The gauge starts at 50%.
                    self1.progress = 51200;
                    break;
                case 2: {
                    releaseImage(35);
                    self1.iconIndex = 36;
                    getImage(self1.iconIndex);
                    System.gc();
                    display.repaintAll = true;
                    break;
                }
                case 3:
                    self1.actors[3].show(pair1[0]);
                    break;
                case 4:
                    self1.actors[4].show(pair1[0]);
                    break;
            }
            self1.mode = newMode;
        }
    }

    /**
     * Creates a bonus at the shot track's position with row i of bonusTable and adds it to scene
     * layer 0 and to the scene; while the bonus is active, paint reads it for the gauge.
     */
    public final void startBonus(int i, int i1, int i2) {
        bonus = new BonusObject(shotTrack.x, shotTrack.y, shotTrack.z, bonusTable[i][0], bonusTable[i][1], 6, -66048, -110592, 0x40000000, i1, i2);
        spriteList.getLayer(0).add(bonus);
        spriteList.add(bonus);
    }

    /**
     * Undoes startBonus by removing the bonus from both places.
     */
    public final void endBonus() {
        spriteList.getLayer(0).remove(bonus);
        spriteList.remove(bonus);
        bonus = null;
    }
}
