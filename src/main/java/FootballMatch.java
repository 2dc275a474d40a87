/*
 * Runs one football match screen, from loading its assets to reporting the final score. startMatch
 * stores the teams, kits and duration, which resume then reads to load the pitch map, fonts,
 * sprites, the shared Missile and the two Athlete sides, and to build the camera and HUD. Each
 * frame, update advances the clock through the phases 11, 12 and 13 (first half, added time,
 * half-time whistle) and 22, 23 and 24 (second half, added time, full time), then moves the world
 * and the players; draw renders the scene and HUD. Ball and key events go through passBall and
 * setPassMode, which stop the clock, add to the added-time weight and call handleAction to set the
 * play state. resetPlay or restartClock later restart the clock.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FootballMatch extends GameScreen {
    /**
     * Taken from game.scenes[1] on resume. It receives the goals and a result: 1 when the player
     * quits from the pause menu, 0 at full time.
     */
    private MatchStats matchStats;
    /**
     * Indices into dataSource.teams, read by resume.
     */
    private int leftTeam, rightTeam;
    /**
     * Passed to the Athlete constructors. A leftKit of 0 makes the right profile receive the
     * random kit and makes players[0] the controlled player.
     */
    private int leftKit, rightKit;
    /**
     * Scales the clock: framesPerMinute is durationMinutes * 40000 / 5940.
     */
    private int durationMinutes;
    /**
     * state is the current play event, with -1 meaning open play. When frameTick equals
     * stateDeadline, update ends that event.
     */
    int state, stateDeadline;
    private TileMapLoader tileMap;
    /**
     * The single Missile, also shared through Athlete.ball and Ball.activeMissile.
     */
    private Missile world;
    /**
     * Holds two sides. Slot 0 is the left team and slot 1 the right, and index ^ 1 always gives
     * the opponent.
     */
    Athlete[] players;
    private Athlete controlledPlayer;
    /**
     * Slot numbers that keys 4 and 5 pass to setPassMode. They start as {1, 0} and are both
     * flipped at half time, so each key keeps pointing at the same end after the players change
     * ends.
     */
    private int[] switchFlags = new int[2];
    Ball passTarget;
    private SceneGraph scene;
    private CameraController camera;
    /** Advanced by 1024 on every animated frame */
    private int clockAccum;
    /**
     * A fixed-point rate that converts clockAccum into minutes; see resume and takeAddedMinutes.
     */
    private int minutesPerFrame;
    private int framesPerMinute;
    private int matchMinute;
    /**
     * Minute at which the current added time ends: 45 or 90 plus the value of takeAddedMinutes.
     */
    private int halfEndMinute;
    private int phase;
    /**
     * Slot whose side takes the next kickoff. It is 0 at the start, 1 after half time, and the
     * other side after a case-8 event.
     */
    private int activeBallIndex;
    private MatchSetup hud;
    private boolean paused;
    /**
     * Index into the table of disabled pause seats. It is 0 with a controlled player, otherwise 1,
     * and 2 once full time is reached.
     */
    private int pauseMenuMode;
    private PauseMenu pauseMenu;
    public int passX;
    public int passY;
    /**
     * Set to 3 by passBall; pushState only arms a header when it is 3.
     */
    private int passPhase;
    public Ball lastTouchedBall;
    private boolean kickPending;
    private boolean headerPending;
    /**
     * While false, update does not advance clockAccum, so the match clock stands still during set
     * pieces.
     */
    public boolean animating;
    /** Accumulator consumed by takeAddedMinutes() */
    private int addedTimeWeight;
    Ball pendingTarget;

    /**
     * Must run before resume, which reads every value stored here. Phase 11 starts the first half.
     */
    public final void startMatch(int leftTeam, int rightTeam, int leftKit, int rightKit, int durationMinutes) {
        this.leftTeam = leftTeam;
        this.rightTeam = rightTeam;
        this.leftKit = leftKit;
        this.rightKit = rightKit;
        this.durationMinutes = durationMinutes;
        paused = false;
        phase = 11;
    }

    /**
     * Each level is (rating - 175) / 15, clamped at 0, and the home rating gets a 10% boost first.
     * For example, two teams rated 250 give the home side 275 → 100 / 15 = 6 and the away side 75
     * / 15 = 5.
     */
    public static void simulateScore(int homeTeam, int awayTeam, MatchStats stats) {
        int homeLevel = Math.max((dataSource.teams[homeTeam].rating() * 110 / 100 - 175) / 15, 0);
        int awayLevel = Math.max((dataSource.teams[awayTeam].rating() - 175) / 15, 0);
        // Taking the larger of two draws with the same bound skews the score toward the top
        // of the range.
        stats.homeGoals = Math.max(randomInt(homeLevel), randomInt(homeLevel));
        stats.awayGoals = Math.max(randomInt(awayLevel), randomInt(awayLevel));
    }

    /**
     * Sets the camera's bounds and zoom, then applies it to the given preset.
     */
    private void applyCameraPreset(Layer preset) {
        // Called with null from resume and with the world at each kickoff, so every kickoff
        // restores the same bounds, zoom and mode.
        CameraController cam = camera;
        int limitX = 3481600;
        int limitY = 1740800;
        int offsetX = -4403200;
        int offsetY = -2662400;
        int zoomStep = 245760;
        cam.offsetY = offsetY;
        cam.offsetX = offsetX;
        cam.limitY = limitY;
        cam.limitX = limitX;
        cam.zoom = 4608;
        cam.zoomStep = zoomStep;
        cam.mode = 5;
        cam.apply(preset);
    }

    /**
     * Steps run in a fixed order each frame: the pause menu choice, the pause toggle, and then,
     * only while unpaused, the clock, the phase machine, the state deadline, the world and player
     * updates, and the camera.
     */
    public final void update() {
        // On choice 0 the menu closes and play resumes, because endMatch clears paused. On choice
        // 1 the result is set to 1 and the match ends at once, skipping the rest of the frame.
        if (menu != null) {
            switch (menu.phase) {
                case 0:
                    switch (menu.poll()) {
                        case 0:
                            endMatch();
                            break;
                        case 1:
                            endMatch();
                            matchStats.result = 1;
                            finishMatch();
                            return;
                    }
            }
        }

        if (Controls.actionPressed) {
            // Cleared at once, so one press toggles the pause only once.
            Controls.actionPressed = false;
            paused = !paused;
            if (paused) {
                // The old menu is dropped and System.gc runs around loadAssets, so the previous
                // menu can be reclaimed before the new one is built.
                pauseMenu = null;
                System.gc();
                loadAssets(5, 6);
                clearKeys();
                pauseMenu = null;
                System.gc();
                pauseMenu = newPauseMenu();
                // Subtraction binds tighter than the shift, so this centres the menu. For example,
                // (176 - 120) >> 1 = 28.
                pauseMenu.left = screenWidth - pauseMenu.width >> 1;
                pauseMenu.top = screenHeight - pauseMenu.height >> 1;
                setBounds(pauseMenu.left, pauseMenu.top, pauseMenu.width, pauseMenu.height);
                menu = new Stadium(this, 0, -1, new byte[][]{
                        loadText(12), loadText(13)
                }, new byte[][][]{null, null, null}, loadImage(5));
                menu.setPosition(pauseMenu.left + (pauseMenu.width >> 1), pauseMenu.top + 23, 17);
                // With pauseMenuMode 1 or 2, the first seat (continue) is switched off. The first
                // seat still selectable becomes the cursor, so at least one must remain or the loop
                // runs past the array.
                int disabledCount = (new int[]{0, 1, 1})[pauseMenuMode];

                int seat;
                for (seat = 0; seat < disabledCount; ++seat) {
                    menu.seats[seat].selectable = false;
                }
                while (!menu.seats[seat].selectable) {
                    ++seat;
                }
                menu.selectedIndex = seat;
                menu.activate();
            } else {
                // Unpausing with the key closes the menu the same way as choosing continue.
                endMatch();
            }
        }

        if (!paused) {
            int i;
            if (animating) {
                clockAccum += 1024;
                // Done in long so clockAccum * minutesPerFrame cannot overflow. Because
                // minutesPerFrame is about 1024 / framesPerMinute, this works out to roughly one
                // clock minute per framesPerMinute animated frames.
                matchMinute = (int) ((long) clockAccum * minutesPerFrame >> 10) >> 10;
                switch (phase) {
                    case 22:
                    case 23:
                        // The second half counts on from 45, and players do not receive this
                        // minute.
                        matchMinute += 45;
                        break;
                    default:
                        for (i = 0; i < players.length; ++i) {
                            players[i].setMinute(matchMinute);
                        }
                }
            }

            switch (phase) {
                case 11:
                    // At 45 minutes, the added time gathered during the half is turned into
                    // minutes, the note text is shown, and the clock runs on in phase 12.
                    if (matchMinute >= 45) {
                        halfEndMinute = takeAddedMinutes() + 45;
                        hud.clockNote = loadText(14);
                        phase = 12;
                    }
                    break;
                case 12:
                    // When added time runs out, the engine stops, the whistle effects queue, and
                    // setPassMode(10) stops the clock. With phase 13 already set, handleAction
                    // then shows the half-time banner.
                    if (matchMinute >= halfEndMinute) {
                        Engine.instance.stop();
                        queueEffect(7, 5);
                        queueEffect(7, 10);
                        hud.clockNote = null;
                        phase = 13;
                        setPassMode(10, 0);
                    }
                    break;
                case 13:
                    // Waits for the whistle sound to finish before setting up the second half.
                    if (Controls.soundDone()) {
                        pauseMenu = null;
                        phase = 22;
                        updatePauseMenuMode();
                        // Both slots are flipped together, so keys 4 and 5 still target the same
                        // goals after the players change ends.
                        switchFlags[0] ^= 1;
                        switchFlags[1] ^= 1;
                        players[0].changeEnds();
                        players[1].changeEnds();
                        activeBallIndex = 1;
                        matchMinute = 45;
                        world.launch(0, 0, 0);
                        // clockAccum restarts from 0, and phase 22 adds 45 to the computed minute,
                        // so the second-half clock continues from 45.
                        clockAccum = 0;
                        handleAction(9, activeBallIndex);
                    }
                    break;
                case 22:
                    // The same added-time step as at 45 minutes, counted from 90.
                    if (matchMinute >= 90) {
                        halfEndMinute = takeAddedMinutes() + 90;
                        hud.clockNote = loadText(14);
                        phase = 23;
                    }
                    break;
                case 23:
                    if (matchMinute >= halfEndMinute) {
                        Engine.instance.stop();
                        queueEffect(7, 5);
                        queueEffect(7, 10);
                        hud.clockNote = null;
                        phase = 24;
                        setPassMode(10, 0);
                    }
                    break;
                case 24:
                    // Runs after the full-time whistle sound has finished.
                    if (Controls.soundDone()) {
                        matchStats.result = 0;
                        // Each player's score is copied into the stats record before finishMatch
                        // reads it.
                        matchStats.homeGoals = players[0].score;
                        matchStats.awayGoals = players[1].score;
                        finishMatch();
                        return;
                    }
            }

            // The equality test fires only on the exact deadline frame. States 2, 3, 6, 7 and 9 go
            // back to open play. State 5 also sets the world's launch point to passX and passY,
            // and state 8 becomes a kickoff for activeBallIndex.
            if (frameTick == stateDeadline) {
                hud.banner = null;
                switch (state) {
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                        resetPlay();
                        break;
                    case 5:
                        resetPlay();
                        world.launchX = passX;
                        world.launchZ = passY;
                        break;
                    case 8:
                        handleAction(9, activeBallIndex);
                        break;
                    case 9:
                        resetPlay();
                }
            }

            // The world advances first, then each player updates against it, and then the world
            // resolves its own update.
            world.advance();
            for (i = 0; i < players.length; ++i) {
                players[i].update();
            }

            world.update();

            // The camera settles only while it follows the world in open play and no one holds it.
            if (camera.target == world && state == -1 && world.holder == null) {
                camera.settle();
            }

            scene.pitch.onUpdate();
            SceneGraph.activeCamera.onUpdate();
        }
    }

    /**
     * Shared by both pause-menu choices and by unpausing with the key. It frees the menu assets
     * and input, then clears paused.
     */
    private void endMatch() {
        releaseAssets(3, 8);
        releaseResources();
        dropKeys();
        paused = false;
    }

    /**
     * Also used by suspend to drop the menu, the dialog and every component.
     */
    private void releaseResources() {
        pauseMenu = null;
        closeDialog();
        components.removeAllElements();
        System.gc();
    }

    /**
     * Mode 2 is never set here; only the full-time branch of handleAction sets it.
     */
    private void updatePauseMenuMode() {
        pauseMenuMode = 1;
        if (controlledPlayer != null) {
            pauseMenuMode = 0;
        }
    }

    /**
     * Only the low 16 bits of action become the state. Most cases clear pending input, show a
     * banner and give the active slot and its opponent (index ^ 1) their actions. Only cases 8 and
     * 10 set stateDeadline here.
     */
    public final void handleAction(int action, int index) {
        state = action & 65535;
        switch (state) {
            case 2:
                resetInput();
                kickBall(index);
                hud.showBanner(20, 15);
                camera.apply(lastTouchedBall);
                break;
            case 3:
                resetInput();
                kickBall(index);
                hud.showBanner(20, 15);
                break;
            case 5:
                resetInput();
                hud.showBanner(18, 15);
                players[index].setAction(9);
                players[index ^ 1].setAction(2);
                break;
            case 6:
                queueEffect(9, 4);
                resetInput();
                hud.showBanner(21, 15);
                players[index ^ 1].setAction(3);
                players[index].setAction(10);
                break;
            case 7:
                resetInput();
                hud.showBanner(22, 15);
                players[index ^ 1].setAction(4);
                players[index].setAction(11);
                break;
            case 8:
                queueEffect(8, 3);
                queueEffect(6, 25);
                activeBallIndex = index ^ 1;
                hud.showBanner(19, 25);
                // passTarget starts as the world's last touch and may be replaced below.
                passTarget = world.lastTouch;
                // The other side's last touch replaces the last touch only when that one belongs to
                // the newly active player and its record flag is 0.
                if (world.lastOtherTouch != null && passTarget != null && passTarget.record.flag == 0 && passTarget.owner == players[activeBallIndex]) {
                    passTarget = world.lastOtherTouch;
                }
                players[activeBallIndex].setAction(7);
                int duration = players[index].setAction(6);
                // The deadline is half the action's duration, rounded down. For example, a
                // duration of 41 gives 1353 / 66 = 20 frames.
                stateDeadline = frameTick + duration * 33 / 66;
                break;
            case 9:
                // A kickoff recentres the world at the origin and snaps the camera straight to its
                // target rather than letting it glide there.
                Engine.instance.stop();
                resetInput();
                world.launch(0, 0, 0);
                applyCameraPreset(world);
                CameraController cam = camera;
                cam.posZ = cam.target.posZ;
                cam.posX = cam.target.posX;
                cam.posY = cam.target.posY;
                cam.resetView();
                Ball.resetBalls();
                hud.showBanner(17, 15);
                players[index].setAction(1);
                players[index ^ 1].setAction(8);
                break;
            case 10:
                // Whistle handling depends on the phase: 13 is half time and 24 is full time,
                // which also forces pauseMenuMode to 2.
                switch (phase) {
                    case 13:
                        updatePauseMenuMode();
                        camera.apply(world);
                        camera.settle();
                        hud.showBanner(7, 25);
                        players[0].setAction(18);
                        players[1].setAction(18);
                        stateDeadline = frameTick + 35;
                        break;
                    case 24:
                        pauseMenuMode = 2;
                        camera.apply(world);
                        camera.settle();
                        hud.showBanner(6, 25);
                        players[0].setAction(18);
                        players[1].setAction(18);
                        stateDeadline = frameTick + 35;
                }
        }
    }

    /**
     * The kicker gets action 12 and the opponent action 5.
     */
    private void kickBall(int index) {
        players[index].setAction(12);
        players[index ^ 1].setAction(5);
    }

    /**
     * Returns to open play and restarts the clock, with both players on action 0.
     */
    private void resetPlay() {
        animating = true;
        state = -1;
        players[0].setAction(0);
        players[1].setAction(0);
    }

    /**
     * Draws the scene, the clock and score HUD, and the pause menu if shown.
     */
    public final void draw(boolean active) {
        SceneGraph graph = scene;
        if (SceneGraph.activeCamera != null) {
            SceneGraph.bufferGraphics.setClip(0, 0, Layer.viewWidth, Layer.viewHeight);
            // The visible list is rebuilt every frame. Each dirty layer is refreshed once, and
            // then every layer adds its items to the list.
            graph.visible.removeAllElements();

            for (int i = 0; i < graph.count; ++i) {
                Layer layer;
                if ((layer = graph.nodes[i]).dirty) {
                    layer.refresh();
                    layer.dirty = false;
                }

                layer.add(graph.visible);
            }

            int size;
            if ((size = graph.visible.size()) > 0) {
                // The items are sorted in the scratch array and written back, so the drawing order
                // below follows the sorted order.
                graph.visible.copyInto(graph.scratch);
                graph.sort(0, size - 1);

                for (int i = 0; i < size; ++i) {
                    graph.visible.setElementAt(graph.scratch[i], i);
                }
            }

            // Drawing runs in this order: pending layers are flushed, then the pitch, the
            // listeners, the visible layers and the overlays on top.
            Layer.flushAll();
            graph.pitch.updateSelf();
            int listenerCount = graph.listeners.size();

            for (int i = 0; i < listenerCount; ++i) {
                ((Broadcaster) graph.listeners.elementAt(i)).notifyListeners();
            }

            int visibleCount = graph.visible.size();

            for (int i = 0; i < visibleCount; ++i) {
                ((Layer) graph.visible.elementAt(i)).updateSelf();
            }

            int overlayCount = graph.overlays.size();

            for (int i = 0; i < overlayCount; ++i) {
                ((Broadcaster) graph.overlays.elementAt(i)).notifyListeners();
            }
        }

        MatchSetup matchHud = hud;
        // ready is set by resume once the HUD is built.
        if (matchHud.ready) {
            // The clock shows matchMinute followed by an apostrophe.
            byte[] clock = MatchSetup.toBytes(new StringBuffer().append(matchHud.model.matchMinute).append("'").toString());
            MatchSetup.mediumFont.drawText(clock, matchHud.clockX, matchHud.clockY, 24, false, MatchSetup.bufferGraphics);
            if (matchHud.clockNote != null) {
                MatchSetup.smallFont.drawText(matchHud.clockNote, matchHud.clockX, matchHud.clockY + 2 + 10, 24, false, MatchSetup.bufferGraphics, 0);
            }
        }

        if (matchHud.banner != null) {
            // The banner stays up until frameTick reaches bannerEnd, then it is dropped.
            if (MatchSetup.frameTick < matchHud.bannerEnd) {
                MatchSetup.titleFont.drawText(matchHud.banner, 64, 64, 3, false, MatchSetup.bufferGraphics, 0);
            } else {
                matchHud.banner = null;
            }
        }

        MatchSetup.clear(MatchSetup.bufferGraphics);
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        MatchSetup.bufferGraphics.drawImage(MatchSetup.loadImage(11), 2, 1, 20);
        // Team names sit 20 pixels either side of centerX, and the two score strings sit just
        // inside them.
        MatchSetup.smallFont.drawText(matchHud.players[0].profile.name, matchHud.centerX - 20, 1, 24, false, MatchSetup.bufferGraphics, 1);
        MatchSetup.smallFont.drawText(matchHud.players[1].profile.name, matchHud.centerX + 20, 1, 20, false, MatchSetup.bufferGraphics);
        MatchSetup.clear(MatchSetup.bufferGraphics);
        MatchSetup.smallFont.drawText(matchHud.keys[0], matchHud.centerX - 2, 1, 24, true, MatchSetup.bufferGraphics, 0);
        MatchSetup.smallFont.drawText(matchHud.keys[1], matchHud.centerX + 2 + 1, 1, 20, true, MatchSetup.bufferGraphics);
        // The pause menu is rendered last, so it covers the pitch and the HUD.
        if (pauseMenu != null) {
            pauseMenu.render();
        }

        activateChildren();
    }

    /**
     * Must follow startMatch. matchStats is fetched before super.resume, and the static
     * back-references (Ball.match, Athlete.match, Athlete.scene) are set before any Ball, Athlete
     * or scene object is built.
     */
    public final void resume() throws IOException {
        matchStats = (MatchStats) game.scenes[1];
        super.resume();
        loadAssets(9, 11);
        TeamProfile leftProfile = dataSource.teams[leftTeam];
        TeamProfile rightProfile = dataSource.teams[rightTeam];
        TeamProfile kitOwner = leftProfile;
        if (leftKit == 0) {
            kitOwner = rightProfile;
        }

        // Indexes a 15-entry table, so values repeated in it come up more often.
        kitOwner.kit = (new byte[]{0, 1, 2, 3, 4,
                4, 5, 5, 6, 7,
                7, 7, 8, 8, 8})[randomInt(15)];
        // The flag images are taken before cache slot 4 is cleared.
        SpriteSheet flags = (SpriteSheet) StreamedAsset.cache[4];
        Image[] flagImages = new Image[]{flags.getFrameImage(leftTeam),
                flags.getFrameImage(rightTeam)};
        // For example, durationMinutes 3 gives 120000 / 5940 = 20 frames per minute.
        framesPerMinute = durationMinutes * 40000 / 5940;
        // This is 2^20 / (framesPerMinute * 1024), which is about 1024 / framesPerMinute. For
        // example, 1048576 / 20480 = 51.
        minutesPerFrame = (int) (1048576L / (framesPerMinute << 10));
        players = new Athlete[2];
        StreamedAsset.cache[4] = null;
        Ball.match = this;
        Athlete.match = this;
        Athlete.scene = scene = newSceneGraph();
        tileMap = newTileMapLoader();
        TileMap map = tileMap;
        int originY = 395264;
        int originX = 552960;
        String mapFile = "tilesMap.bin";
        // The header is read in order: tile width and height as bytes, the tile count, two shorts
        // that are skipped, the map width, and then three byte arrays.
        DataInputStream mapStream = new DataInputStream(TileMap.openStream(mapFile));
        map.tileWidth = mapStream.readUnsignedByte();
        map.tileHeight = mapStream.readUnsignedByte();
        map.tileCount = mapStream.readUnsignedShort();
        mapStream.readUnsignedShort();
        mapStream.readUnsignedShort();
        map.mapWidth = mapStream.readUnsignedShort();
        map.tileIndices = (byte[]) TileMap.readArray(0, 0, mapStream);
        map.tileIds = (byte[]) TileMap.readArray(0, 0, mapStream);
        map.tileTransforms = (byte[]) TileMap.readArray(0, 0, mapStream);
        mapStream.close();
        int rowWidth = map.mapWidth * map.tileWidth;
        map.worldWidth = rowWidth << 10;
        // The height in pixels is the number of tiles times the tile area, divided by the row
        // width, and the shift to world units comes after the division. For example, 400 tiles of
        // 16 by 16 with a 320-pixel row give 320, so worldHeight is 327680.
        map.worldHeight = map.tileIndices.length * map.tileWidth * map.tileHeight / rowWidth << 10;
        map.mapX = originX - TileMap.baseX;
        map.mapY = originY - TileMap.baseY;
        map.loadTiles("tiles.png");
        DataInputStream fontStream;
        loadFonts(fontStream = new DataInputStream(openStream("cfonts.bin")));
        fontStream.close();
        mediumFont = new BitmapFont(new Image[]{loadFontImage(1, 1)}, '!', loadFont("mfont.bin"), 10);
        titleFont = new BitmapFont(new Image[]{loadFontImage(2, 1)}, '!', loadFont("lfont.bin"), 12);
        initWorld();
        loadTexts(2);
        DataInputStream spriteStream = new DataInputStream(PlayerSpriteBank.openStream("pl_spr.bin"));
        PlayerSpriteBank.cache[0] = new PlayerSpriteBank(spriteStream);
        spriteStream.close();
        SpriteSheet.loadSheet(1, "sj.bin");
        SpriteSheet.loadSheet(2, "india.bin");
        SpriteSheet.loadSheet(3, "banderin.bin");
        SpriteSheet.loadSheet(7, "goals.bin");
        PlayerSpriteBank.loadAll();
        SpriteSheet.loadSheet(5, "ball.bin");
        SpriteSheet.loadSheet(6, "sball.bin");
        // Shot, ball and shared athlete data are loaded before the Missile and the Athletes that
        // use them are built.
        Missile.loadShotData();
        Ball.loadBallData();
        Athlete.loadShared();
        TileMapLoader.resetTiles();
        scene.pitch = tileMap;
        Missile missile = new Missile(this);
        world = missile;
        Athlete.ball = missile;
        Ball.activeMissile = missile;
        // The Missile is drawn as part of layer 0 and is also updated as a scene node.
        scene.layer(0).add(world);
        scene.addNode(world);
        players[0] = new Athlete(leftKit, leftProfile, 1, 0);
        // Each side's goal count is reset as its player is created.
        matchStats.homeGoals = 0;
        switchFlags[0] = 1;
        switchFlags[1] = 0;
        players[1] = new Athlete(rightKit, rightProfile, -1, 1);
        matchStats.awayGoals = 0;
        // Each player is linked to the other as partner.
        players[0].setPartner(players[1]);
        players[1].setPartner(players[0]);
        // Picks the first pairing that reaches the limit, otherwise the largest distance
        int pairing = 0;
        int[] distances = new int[4];
        distances[0] = TeamProfile.distanceBetween(leftProfile.firstKit, rightProfile.firstKit, Ball.maxDistance);
        // Pairings are tried in order: first kit against first kit, first against second, second
        // against second, and second against first. The first pairing that reaches 1906000 wins.
        // If all four fall short, the largest distance wins, and because the comparison is strict,
        // a tie keeps the earlier pairing.
        if (distances[0] < 1906000) {
            distances[1] = TeamProfile.distanceBetween(leftProfile.firstKit, rightProfile.secondKit, Ball.maxDistance);
            if (distances[1] < 1906000) {
                distances[2] = TeamProfile.distanceBetween(leftProfile.secondKit, rightProfile.secondKit, Ball.maxDistance);
                if (distances[2] < 1906000) {
                    distances[3] = TeamProfile.distanceBetween(leftProfile.secondKit, rightProfile.firstKit, Ball.maxDistance);
                    if (distances[3] < 1906000) {
                        int best = distances[0];

                        for (int candidate = 1; candidate < 4; ++candidate) {
                            if (distances[candidate] > best) {
                                best = distances[pairing = candidate];
                            }
                        }
                    } else {
                        pairing = 3;
                    }
                } else {
                    pairing = 2;
                }
            } else {
                pairing = 1;
            }
        }

        // Fall-through is intended. Pairing 2 sets side 1 on both players, 1 only on players[1], 3
        // only on players[0], and 0 on neither. This matches which profile used secondKit
        // rather than firstKit.
        switch (pairing) {
            case 2:
                players[0].side = 1;
            case 1:
                players[1].side = 1;
                break;
            case 3:
                players[0].side = 1;
        }

        // The refresh runs after the sides are chosen, so the kits shown match the pairing.
        players[1].refresh();
        players[0].refresh();
        controlledPlayer = players[0];
        if (leftKit != 0) {
            controlledPlayer = players[1];
        }

        camera = new CameraController();
        // The camera is appended as another scene layer.
        scene.layers[scene.layerCount++] = camera;
        SceneGraph.activeCamera = scene.layers[0];
        applyCameraPreset(null);
        Athlete.hud = hud = new MatchSetup(this);
        activeBallIndex = 0;
        hud.clockNote = null;
        hud.ready = true;
        // The clock, added time and minute start at zero for the first half.
        clockAccum = 0;
        addedTimeWeight = 0;
        matchMinute = 0;
        world.launch(0, 0, 0);
        camera.resetView();
        updatePauseMenuMode();
        // The match starts with the kickoff state for slot 0. The clock stays stopped until
        // restartClock sets animating.
        handleAction(9, 0);
        System.gc();
        // Cleared after handleAction, so the clock stays stopped and no kick or header is pending
        // at kickoff.
        animating = false;
        headerPending = false;
        kickPending = false;
    }

    /**
     * Undoes resume: it stops the engine and drops the fonts, cache slots, assets, scene, camera,
     * players and static shared data, so resume must rebuild everything before the next update or
     * draw.
     */
    public final void suspend() {
        Engine.instance.stop();
        super.suspend();
        mediumFont = null;
        titleFont = null;
        tinyFont = null;
        StreamedAsset.cache[5] = null;
        StreamedAsset.cache[6] = null;
        StreamedAsset.cache[1] = null;
        StreamedAsset.cache[2] = null;
        StreamedAsset.cache[3] = null;
        StreamedAsset.cache[7] = null;
        StreamedAsset.cache[0] = null;
        releaseAssets(9, 11);
        hud = null;
        matchStats = null;
        scene = null;
        camera = null;
        SceneGraph.activeCamera = null;
        Layer.pool = null;
        pendingTarget = null;
        lastTouchedBall = null;
        passTarget = null;
        Ball.releaseBallData();
        world = null;
        Missile.releaseShotData();
        players = null;
        controlledPlayer = null;
        Athlete.releaseShared();
        tileMap = null;
        releaseResources();
        overlays.removeAllElements();
        System.gc();
    }

    public final void handleEvent(PointerEvent event, int code) {
    }

    /**
     * Clears the pending kick, the header and the target; called at the start of most play events.
     */
    private void resetInput() {
        headerPending = false;
        kickPending = false;
        pendingTarget = null;
    }

    public final void onBallMoved(MoveEvent event) {
        switch (state) {
            case -1:
                // Only in open play, and only when the last touch's owner moved it while
                // world.phase is not 2.
                if (world.lastTouch.owner == event.owner && world.phase != 2) {
                    passBall(event, event.links.first(), event.posX, event.posZ, 3);
                }
        }
    }

    /**
     * Every stop cancels a header. A pending kick is used up here, but it only becomes a pass when
     * this ball was the last one touched.
     */
    public final void onBallStopped(Ball ball) {
        headerPending = false;
        if (kickPending) {
            kickPending = false;
            if (world.lastTouch == ball) {
                passBall(ball, ball.links.first(), ball.posX, ball.posZ, 3);
            }
        }
    }

    public final void checkInterception(Ball ball) {
        Ball receiver;
        Ball next;
        // The ball must be on the other side of zero from the owner's facing, world.phase must not
        // be 1, and the world's target must be past its offset. The owner's ball at 1 must be a
        // different ball within 4060, and the step back in the links must be farther away. The
        // 40-in-100 roll is drawn only when that receiver is not the tracked ball.
        if (ball.posZ * ball.owner.facing < 0 && world.phase != 1 && (world.targetZ - 184320) * ball.owner.facing < 0
                && (receiver = ball.owner.ballAt(1)) != ball && receiver.distance < 4060 && (Ball.trackedBall == receiver || roll(40, 100))
                && (next = ball.links.step(-1)).distance > receiver.distance) {
            passBall(receiver, next, receiver.posX, receiver.posZ, 3);
            hud.showBanner(23, 15);
        }
    }

    protected static boolean isOutOfBounds(Ball ball) {
        // The bounds are inclusive. For example, a posX of 2539520 is in and 2539521 is out.
        return !(ball.posX >= -2539520 && ball.posX <= 2539520 && ball.posZ >= -4198400 && ball.posZ <= 4198400);
    }

    protected final void checkBallOut(Ball ball) {
        if (isOutOfBounds(ball) && state == -1) {
            // The ball has to stay out for more than six frames in open play before a restart. Any
            // other frame resets the count to 0.
            if (++ball.outCount <= 6) {
                return;
            }

            int lowX;
            // The restart point is clamped into a smaller inner box. For example, a posX of
            // 3000000 becomes 2396160.
            int clampedX = (lowX = ball.posX < -2396160 ? -2396160 : ball.posX) > 2396160 ? 2396160 : lowX;
            int lowY;
            int clampedY = (lowY = ball.posZ < -4055040 ? -4055040 : ball.posZ) > 4055040 ? 4055040 : lowY;
            passBall(ball, ball.links.first(), clampedX, clampedY, 3);
        }

        ball.outCount = 0;
    }

    /**
     * When the point lies inside the ball's area, it snaps to the closest of the left line, the
     * right line and the goal line on the owner's facing side. For example, dirX 1500000, dirZ 0
     * and facing 1 give a left distance of 3107680, a right distance of 107680 and a line distance
     * of 2723840, so passX becomes 1607680 and passY stays 0.
     */
    public final void passBall(Ball ball, Ball from, int dirX, int dirZ, int targetPlayers) {
        Athlete owner;
        int slot = (owner = ball.owner).slot;
        passPhase = 3;
        lastTouchedBall = from;
        if (ball.containsPoint(dirX, dirZ)) {
            int goalLineY = 2723840 * owner.facing;
            int leftDistance = Math.abs(dirX + 1607680);
            int rightDistance = Math.abs(dirX - 1607680);
            int lineDistance = Math.abs(dirZ - goalLineY);
            if (leftDistance < rightDistance) {
                if (leftDistance < lineDistance) {
                    passX = -1607680;
                    passY = dirZ;
                } else {
                    passX = dirX;
                    passY = goalLineY;
                }
            } else if (rightDistance < lineDistance) {
                passX = 1607680;
                passY = dirZ;
            } else {
                passX = dirX;
                passY = goalLineY;
            }
        } else {
            passX = dirX;
            passY = dirZ;
        }

        // This adds 128 here, because setPassMode adds nothing for mode 3.
        addedTimeWeight += 128;
        setPassMode(passPhase, slot);
        queueEffect(9, 5);
    }

    /**
     * A kick is always armed. A header is armed only for kind 0 once passBall has set passPhase to
     * 3.
     */
    public final void pushState(int kind) {
        kickPending = true;
        if (kind == 0 && passPhase == 3) {
            headerPending = true;
        }
    }

    /**
     * Acts only in open play. A pending target takes priority and becomes mode 5 for its owner.
     * Otherwise keys 1 to 5 pick a mode and a target point for the world's current target, with
     * the x side taken from the sign of world.posX (a posX of 0 counts as negative). Other keys do
     * nothing.
     */
    public final void onDirectionKey(int key) {
        if (state == -1) {
            if (pendingTarget != null) {
                setPassMode(5, pendingTarget.owner.slot);
                pendingTarget = null;
            } else {
                Ball target;
                if ((target = world.getTarget()) != null) {
                    int slot = target.owner.slot;
                    switch (key) {
                        case 1:
                            // Mode 7 uses the far corner coordinates when the facing matches the
                            // key's end. Otherwise mode 6 uses the nearer points.
                            if (target.owner.facing == -1) {
                                if (world.posX > 0) {
                                    passX = 2497536;
                                } else {
                                    passX = -2497536;
                                }

                                passY = -4156416;
                                setPassMode(7, slot);
                            } else {
                                if (world.posX > 0) {
                                    passX = 870400;
                                } else {
                                    passX = -870400;
                                }

                                passY = -3594240;
                                setPassMode(6, slot);
                            }
                            break;
                        case 2:
                            if (target.owner.facing == 1) {
                                if (world.posX > 0) {
                                    passX = 2497536;
                                } else {
                                    passX = -2497536;
                                }

                                passY = 4156416;
                                setPassMode(7, slot);
                            } else {
                                if (world.posX > 0) {
                                    passX = 870400;
                                } else {
                                    passX = -870400;
                                }

                                passY = 3594240;
                                setPassMode(6, slot);
                            }
                            break;
                        case 3:
                            if (world.posX > 0) {
                                passX = 2524160;
                            } else {
                                passX = -2524160;
                            }

                            passY = world.launchZ;
                            setPassMode(5, slot);
                            break;
                        case 4:
                            // A header counts only when one was armed and the target owner's half
                            // matches. Either way, the header flag is cleared.
                            if (headerPending && target.owner.half == 1) {
                                setPassMode(6, switchFlags[0]);
                            } else {
                                setPassMode(8, switchFlags[1]);
                            }

                            headerPending = false;
                            break;
                        case 5:
                            if (headerPending && target.owner.half == 0) {
                                setPassMode(6, switchFlags[1]);
                            } else {
                                setPassMode(8, switchFlags[0]);
                            }

                            headerPending = false;
                    }
                }
            }
        }

    }

    /**
     * The weight is scaled by the clock rate and 40, and the fixed point is removed with two
     * 10-bit shifts. For example, a weight of 1024 at rate 51 gives 2088960 >> 20 = 1 minute. The
     * accumulator is then emptied for the next half.
     */
    private int takeAddedMinutes() {
        int extra = addedTimeWeight * minutesPerFrame * 40 >> 10 >> 10;
        addedTimeWeight = 0;
        return extra;
    }

    private void setPassMode(int mode, int team) {
        // Stops the clock until restartClock runs. Each set-piece mode adds its own weight to added
        // time.
        animating = false;
        switch (mode) {
            case 5:
                addedTimeWeight += 128;
                break;
            case 6:
                addedTimeWeight += 384;
                break;
            case 7:
                addedTimeWeight += 256;
                break;
            case 8:
                addedTimeWeight += 448;
        }

        // handleAction runs after the clock has stopped, so the new play event starts frozen until
        // restartClock or resetPlay.
        handleAction(mode, team);
        refreshView(7);
    }

    /**
     * Restarts the clock that setPassMode stopped.
     */
    public final void restartClock() {
        animating = true;
        refreshView(7);
    }
}
