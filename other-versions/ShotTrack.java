/*
 * Simulates one shot in flight. aimAt sets heading, velocity and spin. step then advances a
 * ballistic curve driven by entries of the static shotTable and bounces off the y = 0 ground line.
 * update tests the move since the previous update against the far planes at both Z ends and the
 * side and end walls, rebounds or disables the shot, applies spin, picks the roll frame and
 * reports a state code to the GameScreen. Position is an anchor (worldX/Y/Z, reset at launch and
 * at each bounce or rebound) plus an offset (posDX/posDY) projected along the cached heading sine
 * and cosine. loadShots must run before any call that reads shotTable, and predictPath samples
 * five steps ahead, then restores the stepping state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ShotTrack extends Mover implements Updatable {

    /**
     * A single row of five frame entries; update selects frame heading / 36, which for heading
     * 0..179 gives 0..4.
     */
    private static short[][] frameIndexes = {{0, 1, 2, 3, 4}};
    private static short[][] frameScales = {{1024, 2048, 3072, 4096, 5120}};
    /**
     * Filled by loadShots and nulled by releaseShots; each entry becomes damping = 1024 - entry,
     * which scales the step integrator in aimAt and advanceStep.
     */
    private static int[] shotTable;
    /**
     * Length of shotTable; step ends the flight, and predictPath stops advancing, once tableIndex
     * reaches shotCount - 1.
     */
    private static int shotCount;

    private GameScreen screen;
    private Mover trail;
    /**
     * Set by advanceStep on ground contact and by every rebound method; update reads it to pick
     * the heavier spin decay, then clears it.
     */
    private boolean bounced;
    /**
     * True from aimAt until stop; while false, step does nothing and moveBy leaves the anchor
     * alone.
     */
    boolean flying;
    /**
     * Position at the end of the previous update; set to the start point by launch.
     */
    int launchX;
    private int launchY;
    int launchZ;
    /**
     * Time term of the vertical offset: 818 after aimAt or a rebound, 0 on a bounce, and raised by
     * 818 after each step.
     */
    private int ticksZ;
    /**
     * Index of the shotTable entry for the next advanceStep; a bounce sets it to -1 so the
     * caller's increment restarts it at 0.
     */
    private int tableIndex;
    private int tableValue;
    private int damping;
    private int velX;
    private int velY;
    /**
     * Cap on upward velocity after a bounce; unbounded after aimAt, then 8/10 of each new bounce
     * velocity.
     */
    private int maxVelY;
    private int dx;
    private int dy;
    int speed;
    /**
     * Offset from the anchor along the heading (posDX) and vertically (posDY), recomputed from
     * scratch each step; dx and dy hold their change over the last step.
     */
    private int posDX;
    private int posDY;
    /**
     * advanceStep bounces once posDY falls below this. It is -worldY after aimAt or a rebound, so
     * contact comes at world y = 0, and 0 after a bounce, when the anchor already sits at that
     * height.
     */
    private int groundY;
    /**
     * Cached sine and cosine of the shot heading.
     */
    int sinHeading;
    int cosHeading;
    private int frameCounter;
    /**
     * Anchor of the current arc; advanceStep places the shot at the anchor plus the projected
     * offset.
     */
    private int worldX;
    private int worldY;
    private int worldZ;
    /**
     * Current angular velocity and acceleration controlling the shot heading.
     */
    int angularVel;
    int angularAccel;
    /**
     * Current roll phase, wrapped to 0..179; selects the animation frame.
     */
    private int heading;
    /**
     * Set by launch and step; predictPath recomputes the sample path only while it is true.
     */
    private boolean dirty;
    /**
     * Five predicted positions, one per step simulated by predictPath.
     */
    int[] pathX;
    int[] pathY;
    int[] pathZ;
    /**
     * Cleared by launch and on ground contact; predictPath puts its value back after simulating.
     */
    boolean locked;
    Target lockedTarget;
    Target lastTarget;
    Target aimTarget;
    /**
     * -1 after launch; aimAt stores the caller's index next to lastTarget.
     */
    int targetIndex;
    /**
     * Set when a far-plane crossing is handled by clampToBounds or clampToBoundsBack. While it is
     * set, updates that stay past that plane keep using those methods, and an update that moves
     * from beyond the plane back in front of it clears it.
     */
    private boolean retreating;
    int lastMode;

    /**
     * Bounds mask of the last negative-Z (zoneA) and positive-Z (zoneB) far-plane crossing, or -1
     * when the previous update did not cross. It lets a repeat crossing in the same zone be
     * clamped instead of rebounded again.
     */
    private int zoneA;
    private int zoneB;
    /**
     * Cleared when the shot reaches an outer wall above height 221184; isInPlay and updateTrail
     * read it.
     */
    private boolean inBounds;

    /**
     * Builds the trail mover and the shot's five-frame animation. The path arrays match
     * predictPath's five samples, and a zone of -1 means no previous far-plane crossing.
     */
    public ShotTrack(GameScreen screen) {
        super(7, 4608, 6144);
        this.zoneA = -1;
        this.zoneB = -1;
        this.inBounds = true;
        this.trail = new Mover(8, 2560, 1228);
        this.trail.animation = new Animation(this, 1, Animation.DEFAULT_INDEXES, Animation.DEFAULT_SCALES, false, false);
        this.screen = screen;
        this.animation = new Animation(this, 1, frameIndexes, frameScales, false, false);
        this.pathX = new int[5];
        this.pathY = new int[5];
        this.pathZ = new int[5];
    }

    /**
     * Places the shot at the start point and clears trajectory outcome flags.
     */
    public final void launch(int launchX, int launchY, int launchZ) {
        // stop clears flight, speed and spin, so a relaunched shot rests at the start point until
        // aimAt.
        this.stop();
        this.x = (this.launchX = launchX);
        this.y = (this.launchY = launchY);
        this.z = (this.launchZ = launchZ);
        this.zoneA = -1;
        this.zoneB = -1;
        this.bounced = false;
        this.dirty = true;
        this.locked = false;
        this.inBounds = true;
        this.enabled = true;
        this.aimTarget = null;
        this.lastTarget = null;
        this.lockedTarget = null;
        this.targetIndex = -1;
        this.retreating = false;
    }

    public final void setPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * While flying, the anchor shifts too; otherwise the next advanceStep, which rebuilds x and z
     * from the anchor, would undo the move.
     */
    public final void moveBy(int dx, int dz) {
        this.x += dx;
        this.z += dz;
        if (this.flying) {
            this.worldX += dx;
            this.worldZ += dz;
        }
    }

    /**
     * Prefers the locked target; otherwise returns the target from the last aimAt, which launch
     * resets to null.
     */
    public final Target getTarget() {
        if (this.lockedTarget != null) {
            return this.lockedTarget;
        }
        return this.lastTarget;
    }

    /**
     * Returns whether this shot is within the given squared world-space radius.
     *
     * @param x x-coordinate.
     * @param y y-coordinate.
     * @param z z-coordinate.
     * @param rangeSq maximum squared range.
     * @return true if the shot is within range; otherwise false.
     */
    public final boolean isNear(int x, int y, int z, int rangeSq) {
        // Each squared delta is formed in long and divided by 1024 before summing, so rangeSq is
        // in those units: a point 32768 away on one axis gives 32768 * 32768 / 1024 = 1048576.
        int dx = x - this.x;
        int dy = y - this.y;
        int dz = z - this.z;
        if ((int) (((long) dx * (long) dx) >> 10) + (int) (((long) dy * (long) dy) >> 10) + (int) (((long) dz * (long) dz) >> 10) > rangeSq) {
            return false;
        }
        return true;
    }

    /**
     * Aims and launches the shot using shot-table powered ballistic stepping.
     */
    public final void aimAt(int heading, int sinAngle, int pitchFixed, int spinFixed, Target target, int targetIndex) {
        this.lastTarget = target;
        this.targetIndex = targetIndex;
        this.setAngle(heading);
        // The launch speed pitchFixed is split by sinAngle into a horizontal part along the
        // heading (velX) and a vertical part (velY).
        this.velX = (int) ((long) TrigTable.sin(sinAngle) * (long) pitchFixed >> 10);
        this.velY = (int) ((long) TrigTable.cos(sinAngle) * (long) pitchFixed >> 10);
        this.maxVelY = Integer.MAX_VALUE;
        // Angular velocity becomes |spinFixed| * 12 / 1024 with the sign of spinFixed: spinFixed
        // -2048 gives magnitude 2048, power 2048, angularVel -24.
        int spinMagnitude = Math.abs(spinFixed);
        int power = (int) (((long) Math.min(0, 1024) * (long) spinMagnitude >> 10) + (long) spinMagnitude);
        this.angularVel = (int) ((power * 12L) >> 10);
        if (spinFixed < 0) {
            this.angularVel = -this.angularVel;
        }
        // The product pitchFixed * angularVel is scaled down by 1024 twice, so the acceleration
        // grows with launch speed; update decays both values each tick.
        this.angularAccel = (int) ((long) (int) ((long) pitchFixed * (long) this.angularVel >> 10) >> 10);
        // The launch point becomes the anchor, and groundY = -worldY places the bounce line at
        // world y = 0.
        this.worldX = this.x;
        this.worldY = this.y;
        this.worldZ = this.z;
        this.groundY = -this.worldY;
        // Matches the state a bounce leaves after step's increments: ticksZ 818 and table entry 0.
        this.ticksZ = 818;
        this.tableIndex = 0;
        this.frameCounter = 0;
        this.posDX = 0;
        this.posDY = 0;
        this.flying = true;
        // Precomputes the first step's displacement, using advanceStep's formula with ticksZ 818
        // and entry 0, so speed is set before the first step. Throws NullPointerException if
        // loadShots has not run.
        this.tableValue = shotTable[this.tableIndex];
        this.damping = 1024 - this.tableValue;
        int decayFixed = 20560;
        decayFixed = (int) (((long) decayFixed * (long) this.damping) >> 10);
        this.dx = (int) ((long) this.velX * (long) decayFixed >> 10);
        this.dy = (int) ((long) decayFixed * (long) (this.velY + 201483) >> 10) - (int) ((201483L * (long) this.ticksZ) >> 10);
        this.speed = TrigTable.hypot(this.dx, this.dy);
    }

    /**
     * With speed and angularVel at 0, update's roll advance also becomes 0.
     */
    public final void stop() {
        this.flying = false;
        this.speed = 0;
        this.angularAccel = 0;
        this.angularVel = 0;
    }

    /**
     * Moves the shot back to its position from the previous update.
     */
    public final void returnToLaunch() {
        // Only x and z go back, to launchX and launchZ (the delta times 1024 shifted right by 10
        // is the delta itself); y is kept, and moveBy carries the anchor along.
        if (this.flying) {
            int deltaX = this.launchX - this.x;
            int deltaZ = this.launchZ - this.z;
            this.moveBy((int) ((long) deltaX * 1024 >> 10), (int) ((long) deltaZ * 1024 >> 10));
        }
    }

    /**
     * Computes a short forward trajectory sample for rendering the shot path.
     */
    public final void predictPath() {
        // The stepping state is copied here and written back after the loop, so drawing the path
        // leaves the live flight untouched; bounced is cleared rather than restored.
        if (this.dirty) {
            int initTicksZ = this.ticksZ;
            int initTableIndex = this.tableIndex;
            int initFrameCounter = this.frameCounter;
            int initDX = this.posDX;
            int initDY = this.posDY;
            int initStepDX = this.dx;
            int initStepDY = this.dy;
            int absSpeed = this.speed;
            int initVelX = this.velX;
            int initVelY = this.velY;
            int initMaxVelY = this.maxVelY;
            int yx = this.worldX;
            int yy = this.worldY;
            int yz = this.worldZ;
            int yw = this.x;
            int yy2 = this.y;
            int yz2 = this.z;
            int yn = this.groundY;
            boolean wasLocked = this.locked;
            // Once flight stops or the table ends (as in step), the remaining samples repeat the
            // last position.
            for (int i = 0; i < 5; i++) {
                if (this.flying && this.tableIndex < shotCount - 1) {
                    this.advanceStep();
                }
                this.pathX[i] = this.x;
                this.pathY[i] = this.y;
                this.pathZ[i] = this.z;
                // Same per-step increments as step, so a simulated bounce restarts the table at
                // entry 0 exactly as in live flight.
                this.ticksZ += 818;
                ++this.tableIndex;
                ++this.frameCounter;
            }
            this.ticksZ = initTicksZ;
            this.tableIndex = initTableIndex;
            this.frameCounter = initFrameCounter;
            this.posDX = initDX;
            this.posDY = initDY;
            this.dx = initStepDX;
            this.dy = initStepDY;
            this.speed = absSpeed;
            this.velX = initVelX;
            this.velY = initVelY;
            this.maxVelY = initMaxVelY;
            this.worldX = yx;
            this.worldY = yy;
            this.worldZ = yz;
            this.x = yw;
            this.y = yy2;
            this.z = yz2;
            this.groundY = yn;
            this.locked = wasLocked;
            this.bounced = false;
            this.dirty = false;
        }
    }

    /**
     * One flight tick advances the curve, then moves ticksZ, the table index and the frame count
     * on. Flight stops after 1024 steps, at the last table entry, or when speed is under 1024 and
     * y is at most speed. A bounce with |dx| under 61 leaves speed 0 at y 0, which meets that last
     * test.
     */
    public final void step() {
        if (this.enabled && this.flying) {
            this.advanceStep();
            this.dirty = true;
            this.ticksZ += 818;
            ++this.tableIndex;
            ++this.frameCounter;
            if (this.frameCounter >= 1024) {
                this.stop();
                return;
            }
            if (this.tableIndex >= shotCount - 1 || this.speed < 1024 && this.y <= this.speed) {
                this.stop();
                return;
            }
        }
    }

    /**
     * Advances the ballistic curve by one table step, bouncing when it drops below the ground line.
     */
    private void advanceStep() {
        // Offsets are recomputed from the anchor rather than accumulated. With integrator = 20560
        // * damping / 1024 from the current entry, horizontal = velX * integrator / 1024 and
        // vertical = integrator * (velY + 201483) / 1024 - 201483 * ticksZ / 1024.
        this.tableValue = shotTable[this.tableIndex];
        this.damping = 1024 - this.tableValue;
        int integrator = 20560;
        integrator = (int) (((long) integrator * (long) this.damping) >> 10);
        int prevDX = this.posDX;
        int prevDY = this.posDY;
        this.posDX = (int) ((long) this.velX * (long) integrator >> 10);
        this.posDY = (int) ((long) integrator * (long) (this.velY + 201483) >> 10) - (int) ((201483L * (long) this.ticksZ) >> 10);
        this.dx = this.posDX - prevDX;
        this.dy = this.posDY - prevDY;
        this.speed = TrigTable.hypot(this.dx, this.dy);
        // On ground contact the last step's deltas become the new velocities: horizontal times
        // 1249/1024, vertical reversed times 949/1024 and capped by maxVelY, which then drops to
        // 8/10 of it. Example: dx 2048, dy -1024 gives velX 2498, velY 949, maxVelY 759.
        if (this.posDY < this.groundY) {
            this.velX = (int) (((long) this.dx * 1249L) >> 10);
            this.velY = Math.min((int) (-((long) this.dy * 949L) >> 10), this.maxVelY);
            this.maxVelY = (this.velY << 3) / 10;
            // ticksZ 0 and index -1 become 818 and 0 after step's increments, restarting the curve
            // from its first entry.
            this.ticksZ = 0;
            this.tableIndex = -1;
            // The anchor moves to the contact point; worldY plus groundY comes to 0, and groundY 0
            // then keeps later bounces at that height.
            this.worldX += (int) ((long) this.sinHeading * (long) this.posDX >> 10);
            this.worldY += this.groundY;
            this.worldZ -= (int) ((long) this.cosHeading * (long) this.posDX >> 10);
            this.x = this.worldX;
            this.y = this.worldY;
            this.z = this.worldZ;
            this.groundY = 0;
            this.posDY = 0;
            this.posDX = 0;
            // A horizontal step under 61 counts as at rest; speed 0 at y 0 makes step end the
            // flight.
            if (Math.abs(this.dx) < 61) {
                this.speed = 0;
            }
            this.bounced = true;
            this.locked = false;
        } else {
            // The horizontal offset is projected onto x by the heading sine and onto -z by the
            // cosine.
            this.x = this.worldX + (int) ((long) this.sinHeading * (long) this.posDX >> 10);
            this.y = this.worldY + this.posDY;
            this.z = this.worldZ - (int) ((long) this.cosHeading * (long) this.posDX >> 10);
        }
    }

    /**
     * Handles far-plane crossings, wall rebounds and spin for one update.
     */
    public final void update() {
        // setMode gathers the state code handed to the screen at the end; -1 means nothing
        // happened at the negative-Z far plane.
        int setMode = -1;
        int farZLimit = -4152320;
        if (this.z < farZLimit) {
            setMode = 0;
            // First update past the plane, so the straight move is interpolated to where it
            // crossed; deltaZ is negative here, so it is never zero. Example: launchZ -4100000 to
            // z -4200000 with deltaX 10000 gives 10000 * -52320 / -100000 = 5232.
            if (this.launchZ >= farZLimit) {
                int deltaX = this.x - this.launchX;
                int deltaY = this.y - this.launchY;
                int deltaZ = this.z - this.launchZ;
                int distToFar = farZLimit - this.launchZ;
                int travelX = (int) ((long) deltaX * distToFar / deltaZ);
                int travelY = (int) ((long) deltaY * distToFar / deltaZ);
                int farX = this.launchX + travelX;
                int farY = this.launchY + travelY;
                // Classify where the path crossed the far plane.
                int boundsMask = 0;
                // Bit 1 means farX is strictly within ±334848, bit 2 means beyond ±384000, and
                // neither means the band between them. Bit 4 means farY is below 225280 and bit 8
                // above 274432, so mask 5 is inside on x and low.
                if (farX > -334848 && farX < 334848) {
                    boundsMask += 1;
                } else if (farX < -384000 || farX > 384000) {
                    boundsMask += 2;
                }
                if (farY < 225280) {
                    boundsMask += 4;
                } else if (farY > 274432) {
                    boundsMask += 8;
                }
                // A match happens when the previous update also crossed but ended on or in front
                // of the plane, as when a rebound places z exactly on it.
                boolean isSame = boundsMask == this.zoneA;
                this.zoneA = boundsMask;
                switch (boundsMask) {
                    case 0: {
                        if (isSame) {
                            // A repeat crossing below 249856 and within ±359424 is clamped with
                            // retreating set (state 4); any other repeat goes through clampInside
                            // (state 1).
                            boolean enteredBasketZone = farY < 249856
                                    && (farX > 0 ? farX < 359424 : farX > -359424);
                            if (enteredBasketZone) {
                                this.retreating = true;
                                this.clampToBounds();
                                setMode = 4;
                            } else {
                                this.clampInside();
                                setMode = 1;
                            }
                            break;
                        }
                        // For a first crossing in the band, bit 1 marks |farX| beyond 359424 and
                        // bit 2 marks farY under 249856. insideBoundaryY (from x) and
                        // insideBoundaryX (from y) are the signed distances to those lines, scaled
                        // by 183296/24576 into rebound angles.
                        int insideBoundaryState = 0;
                        int insideBoundaryX;
                        int insideBoundaryY;
                        if (farX > 0) {
                            insideBoundaryY = 359424 - farX;
                            if (insideBoundaryY < 0) {
                                ++insideBoundaryState;
                            }
                        } else if ((insideBoundaryY = -359424 - farX) > 0) {
                            ++insideBoundaryState;
                        }
                        if ((insideBoundaryX = 249856 - farY) > 0) {
                            insideBoundaryState += 2;
                        }
                        switch (insideBoundaryState) {
                            case 0: {
                                this.launchAtDirection(farX, farY, farZLimit, 0, (int) ((long) insideBoundaryX * 183296 / 24576), 1152);
                                break;
                            }
                            case 1:
                            case 2: {
                                this.launchWithScale(farX, farY, farZLimit, this.angle - 92160, (int) ((long) insideBoundaryY * -183296 / 24576), (int) ((long) insideBoundaryX * 183296 / 24576), 1152);
                                break;
                            }
                            case 3: {
                                this.launchBack(farX, farY, farZLimit, this.angle - 92160, (int) ((long) insideBoundaryY * -183296 / 24576));
                                break;
                            }
                        }
                        // Each first crossing in the band shows label 87 and reports state 10,
                        // whichever rebound ran.
                        this.screen.messages.show(this.getLabel(87), 1, 20);
                        setMode = 10;
                        break;
                    }
                    case 1: {
                        if (isSame) {
                            if (farY < 249856) {
                                this.retreating = true;
                                this.clampToBounds();
                                setMode = 4;
                            } else {
                                this.clampInside();
                                setMode = 1;
                            }
                            break;
                        }
                        // Inside on x at middle height: the velocity is rotated by an angle
                        // proportional to 249856 - farY, with label 86 and state 8.
                        this.launchAtDirection(farX, farY, farZLimit, 0, (int) ((long) (249856 - farY) * 183296 / 24576), 1152);
                        this.screen.messages.show(this.getLabel(86), 1, 20);
                        setMode = 8;
                        break;
                    }
                    case 4: {
                        if (isSame) {
                            if (farX > 0) {
                                if (farX < 359424) {
                                    this.retreating = true;
                                    this.clampToBounds();
                                    setMode = 4;
                                } else {
                                    this.clampInside();
                                    setMode = 1;
                                }
                            } else if (farX > -359424) {
                                this.retreating = true;
                                this.clampToBounds();
                                setMode = 4;
                            } else {
                                this.clampInside();
                                setMode = 1;
                            }
                        } else {
                            // Low in the x band: the heading is mirrored about angle - 92160,
                            // offset by the x distance to ±359424, with label 85 and state 6.
                            int insideBoundaryY = farX > 0 ? 359424 - farX : -359424 - farX;
                            this.launchBack(farX, farY, farZLimit, this.angle - 92160, (int) ((long) insideBoundaryY * -183296 / 24576));
                            this.screen.messages.show(this.getLabel(85), 1, 20);
                            setMode = 6;
                        }
                        break;
                    }
                    case 5: {
                        // Inside and low: the shot is clamped unless the locked target has state
                        // 2, in which case the state stays 0.
                        if (this.lockedTarget == null || this.lockedTarget.state != 2) {
                            this.retreating = true;
                            this.clampToBounds();
                            setMode = 4;
                        }
                        break;
                    }
                    // Reached by masks with bit 2 or bit 8 (far outside on x, or high).
                    default: {
                        this.clampInside();
                        setMode = 1;
                        break;
                    }
                }
            } else {
                // Already past the plane: clamping continues in the mode chosen earlier, and zoneA
                // -1 keeps a later fresh crossing from counting as a repeat.
                if (this.retreating) {
                    this.clampToBounds();
                } else {
                    this.clampInside();
                }
                this.zoneA = -1;
            }
        } else {
            this.zoneA = -1;
            if (this.launchZ < farZLimit) {
                this.retreating = false;
            }
        }
        switch (setMode) {
            case -1: {
                // Only without a negative-Z event is the positive-Z end checked; its rebound
                // states 7, 9 and 11 switch to animation 6 like 6, 8 and 10 here.
                setMode = this.chooseState();
                switch (setMode) {
                    case 11:
                    case 7:
                    case 9:
                        this.setAnimation(6);
                        this.animate();
                        break;
                }
                break;
            }
            case 6:
            case 8:
            case 10:
                this.setAnimation(6);
                this.animate();
                break;
        }
        if (this.x < -3200000 + 701440) {
            if (this.launchX >= -3200000 + 701440) {
                setMode = 3;
            } else if (this.x < -3200000 + 16384) {
                if (this.launchX >= -3200000 + 16384) {
                    if (this.y <= 221184) {
                        this.launchFrom(-3200000 + 16384, this.y, this.z, 92160, 307);
                    } else {
                        this.inBounds = false;
                    }
                } else {
                    this.checkGround(this.x + 3200000);
                }
            }
        } else if (this.x > 3200000 - 701440) {
            if (this.launchX <= 3200000 - 701440) {
                setMode = 3;
            } else if (this.x > 3200000 - 16384) {
                if (this.launchX <= 3200000 - 16384) {
                    if (this.y <= 221184) {
                        this.launchFrom(3200000 - 16384, this.y, this.z, 92160, 307);
                    } else {
                        this.inBounds = false;
                    }
                } else {
                    this.checkGround(-this.x + 3200000);
                }
            }
        }
        // End walls at z = ±4775936 work the same without the state-3 line; checkGround measures
        // from ±4792320.
        if (this.z < -4775936) {
            if (this.launchZ >= -4775936) {
                if (this.y <= 221184) {
                    this.launchFrom(this.x, this.y, -4775936, 0, 307);
                } else {
                    this.inBounds = false;
                }
            } else {
                this.checkGround(this.z + 4792320);
            }
        } else if (this.z > 4775936) {
            if (this.launchZ <= 4775936) {
                if (this.y <= 221184) {
                    this.launchFrom(this.x, this.y, 4775936, 0, 307);
                } else {
                    this.inBounds = false;
                }
            } else {
                this.checkGround(-this.z + 4792320);
            }
        }
        // After a bounce or rebound this update, the heading turns by 25 times angularVel and spin
        // keeps 409/1024; otherwise it turns by angularVel and keeps 950/1024. Clearing bounced
        // here counts each contact once.
        if (this.bounced) {
            this.setAngle(this.angle + (int) ((long) this.angularVel * 25600L >> 10));
            this.angularVel = (int) ((long) (this.angularVel + this.angularAccel) * 409L >> 10);
            this.angularAccel = (int) ((long) this.angularAccel * 409L >> 10);
            this.bounced = false;
        } else {
            this.setAngle(this.angle + this.angularVel);
            this.angularVel = (int) ((long) (this.angularVel + this.angularAccel) * 950L >> 10);
            this.angularAccel = (int) ((long) this.angularAccel * 950L >> 10);
        }
        // The roll advances by (speed + 300 * |angularVel|) * 3 / 1024, mod 180. Example: speed
        // 20480 with no spin gives 60, so heading 150 becomes 30 and frame 0.
        int angularBase = (this.speed + (int) ((long) Math.abs(this.angularVel) * 307200L >> 10));
        int progression = (int) ((long) angularBase * 3072L >> 10) >> 10;
        int deltaHeading = progression % 180;
        this.heading += deltaHeading;
        this.heading = (this.heading + 180) % 180;
        this.animation.frame = this.heading / 36;
        this.screen.setShotState(setMode);
        // The end position becomes the previous position for the next update's plane and wall
        // tests.
        this.launchX = this.x;
        this.launchY = this.y;
        this.launchZ = this.z;
    }

    /**
     * Rebounds the shot off a plane, mirroring its heading and scaling its velocity.
     */
    private void launchFrom(int x, int y, int z, int heading, int speed) {
        // Reflects the heading about the given line (2 * heading - angle). Velocities come from
        // the last step's deltas times speed/1024, so 307 keeps about 30% and 102 about 10%.
        this.setAngle(-this.angle + heading + heading);
        this.velY = (int) ((long) this.dy * (long) speed >> 10);
        this.velX = (int) ((long) this.dx * (long) speed >> 10);
        // Restarts the curve at entry 0 from the contact point as the new anchor; groundY = -y
        // keeps the ground line at world y 0, and bounced makes update apply the heavy spin decay.
        this.ticksZ = 818;
        this.tableIndex = 0;
        this.groundY = -y;
        this.worldY = y;
        this.y = y;
        this.worldX = x;
        this.x = x;
        this.worldZ = z;
        this.z = z;
        this.posDY = 0;
        this.posDX = 0;
        this.bounced = true;
    }

    /**
     * Rebounds like launchFrom with a fixed velocity scale and an extra heading offset.
     */
    private void launchBack(int x, int y, int z, int heading, int maxDX) {
        // Takes velocities from the last step's deltas as launchFrom does, keeping 1152/1024 of
        // them.
        this.setAngle(-this.angle + heading + heading + maxDX);
        this.velY = (int) ((long) this.dy * 1152 >> 10);
        this.velX = (int) ((long) this.dx * 1152 >> 10);
        this.ticksZ = 818;
        this.tableIndex = 0;
        this.groundY = -y;
        this.worldY = y;
        this.y = y;
        this.worldX = x;
        this.x = x;
        this.worldZ = z;
        this.z = z;
        this.posDY = 0;
        this.posDX = 0;
        this.bounced = true;
    }

    /**
     * Rebounds by rotating the current velocity by the given angle, scaled by 1152/1024.
     */
    private void launchAtDirection(int x, int y, int z, int heading, int sin, int angle) {
        // Normalizes the last step's delta to length 1024 by dividing by speed, which must be
        // nonzero or ArithmeticException is thrown, then rotates it by the angle passed as sin.
        int normalizedY = (int) (((long) this.dy << 10) / (long) this.speed);
        int normalizedX = (int) (((long) this.dx << 10) / (long) this.speed);
        int cos = TrigTable.cos(sin);
        int sin2 = TrigTable.sin(sin);
        int speed = (int) ((long) this.speed * 1152 >> 10);
        this.velY = (int) ((long) (((normalizedY * sin2) - (cos * normalizedX)) >> 10) * (long) speed >> 10);
        this.velX = (int) ((long) (((normalizedX * sin2) + (normalizedY * cos)) >> 10) * (long) speed >> 10);
        // If the rotation turns velX negative, it is made positive and the heading is kept;
        // otherwise the final setAngle(-angle) negates the heading. Only that final setAngle
        // refreshes the cached sine and cosine.
        if (this.velX < 0) {
            this.velX = -this.velX;
            this.angle = -this.angle;
        }
        this.ticksZ = 818;
        this.tableIndex = 0;
        this.groundY = -y;
        this.worldY = y;
        this.y = y;
        this.worldX = x;
        this.x = x;
        this.worldZ = z;
        this.z = z;
        this.posDY = 0;
        this.posDX = 0;
        this.setAngle(-this.angle);
        this.bounced = true;
    }

    /**
     * Like launchAtDirection, with a custom speed scale and a mirrored heading offset.
     */
    private void launchWithScale(int x, int y, int z, int heading, int maxDX, int maxDY, int speed) {
        // Same rotation as launchAtDirection with magnitude speed * scale / 1024: 10 keeps about
        // 1% and 1638 about 160%.
        int normalizedY = (int) (((long) this.dy << 10) / (long) this.speed);
        int normalizedX = (int) (((long) this.dx << 10) / (long) this.speed);
        int cos = TrigTable.cos(maxDY);
        int sin = TrigTable.sin(maxDY);
        int magnitude = (int) ((long) this.speed * (long) speed >> 10);
        this.velY = (int) ((long) (((normalizedY * sin) - (cos * normalizedX)) >> 10) * (long) magnitude >> 10);
        this.velX = (int) ((long) (((normalizedX * sin) + (normalizedY * cos)) >> 10) * (long) magnitude >> 10);
        // The final heading is 2 * heading - angle + maxDX, or angle + 2 * heading - maxDX when
        // velX had to be flipped.
        if (this.velX < 0) {
            this.velX = -this.velX;
            this.angle = -this.angle;
            maxDX = -maxDX;
        }
        this.ticksZ = 818;
        this.tableIndex = 0;
        this.groundY = -y;
        this.worldY = y;
        this.y = y;
        this.worldX = x;
        this.x = x;
        this.worldZ = z;
        this.z = z;
        this.posDY = 0;
        this.posDX = 0;
        this.setAngle(-this.angle + heading + heading + maxDX);
        this.bounced = true;
    }

    /**
     * Disables the shot once it has dropped low enough past an outer wall.
     */
    private void checkGround(int distance) {
        // The test is (y - 221184) * 2 + distance <= 0: with distance 10000, the shot is disabled
        // once y is at or below 216184.
        int adjusted = (int) ((long) (this.y - 221184) << 11 >> 10) + distance;
        if (adjusted <= 0) {
            this.enabled = false;
        }
    }

    /**
     * Mirror of the far-plane check in update for the positive Z end.
     *
     * @return chosen shot state, or -1 if the shot is not past the plane.
     */
    private int chooseState() {
        // Unlike update's branch, it uses the Back/Front clamps, states 5, 2, 11, 9 and 7 in place
        // of 4, 1, 10, 8 and 6, the opposite sign on the x-distance offset, and its own zoneB.
        int setMode = -1;
        int farZLimit = 4152320;
        if (this.z > farZLimit) {
            setMode = 0;
            if (this.launchZ <= farZLimit) {
                int deltaX = this.x - this.launchX;
                int deltaY = this.y - this.launchY;
                int deltaZ = this.z - this.launchZ;
                int distToFar = farZLimit - this.launchZ;
                int travelX = (int) ((long) deltaX * distToFar / deltaZ);
                int travelY = (int) ((long) deltaY * distToFar / deltaZ);
                int farX = this.launchX + travelX;
                int farY = this.launchY + travelY;
                // Classify where the path crossed the far plane.
                int boundsMask = 0;
                if (farX > -334848 && farX < 334848) {
                    boundsMask += 1;
                } else if (farX < -384000 || farX > 384000) {
                    boundsMask += 2;
                }
                if (farY < 225280) {
                    boundsMask += 4;
                } else if (farY > 274432) {
                    boundsMask += 8;
                }
                boolean isSame = boundsMask == this.zoneB;
                this.zoneB = boundsMask;
                switch (boundsMask) {
                    case 0: {
                        if (isSame) {
                            boolean enteredBasketZone = farY < 249856
                                    && (farX > 0 ? farX < 359424 : farX > -359424);
                            if (enteredBasketZone) {
                                this.retreating = true;
                                this.clampToBoundsBack();
                                setMode = 5;
                            } else {
                                this.clampInsideFront();
                                setMode = 2;
                            }
                            break;
                        }
                        int insideBoundaryState = 0;
                        int insideBoundaryX;
                        int insideBoundaryY;
                        if (farX > 0) {
                            insideBoundaryY = 359424 - farX;
                            if (insideBoundaryY < 0) {
                                ++insideBoundaryState;
                            }
                        } else if ((insideBoundaryY = -359424 - farX) > 0) {
                            ++insideBoundaryState;
                        }
                        if ((insideBoundaryX = 249856 - farY) > 0) {
                            insideBoundaryState += 2;
                        }
                        switch (insideBoundaryState) {
                            case 0: {
                                this.launchAtDirection(farX, farY, farZLimit, 0, (int) ((long) insideBoundaryX * 183296 / 24576), 1152);
                                break;
                            }
                            case 1:
                            case 2: {
                                this.launchWithScale(farX, farY, farZLimit, this.angle - 92160, (int) ((long) insideBoundaryY * 183296 / 24576), (int) ((long) insideBoundaryX * 183296 / 24576), 1152);
                                break;
                            }
                            case 3: {
                                this.launchBack(farX, farY, farZLimit, this.angle - 92160, (int) ((long) insideBoundaryY * 183296 / 24576));
                                break;
                            }
                        }
                        this.screen.messages.show(this.getLabel(87), 1, 20);
                        setMode = 11;
                        break;
                    }
                    case 1: {
                        if (isSame) {
                            if (farY < 249856) {
                                this.retreating = true;
                                this.clampToBoundsBack();
                                setMode = 5;
                            } else {
                                this.clampInsideFront();
                                setMode = 2;
                            }
                            break;
                        }
                        this.launchAtDirection(farX, farY, farZLimit, 0, (int) ((long) (249856 - farY) * 183296 / 24576), 1152);
                        this.screen.messages.show(this.getLabel(86), 1, 20);
                        setMode = 9;
                        break;
                    }
                    case 4: {
                        if (isSame) {
                            if (farX > 0) {
                                if (farX < 359424) {
                                    this.retreating = true;
                                    this.clampToBoundsBack();
                                    setMode = 5;
                                } else {
                                    this.clampInsideFront();
                                    setMode = 2;
                                }
                            } else if (farX > -359424) {
                                this.retreating = true;
                                this.clampToBoundsBack();
                                setMode = 5;
                            } else {
                                this.clampInsideFront();
                                setMode = 2;
                            }
                        } else {
                            int insideBoundaryY = farX > 0 ? 359424 - farX : -359424 - farX;
                            this.launchBack(farX, farY, farZLimit, this.angle - 92160, (int) ((long) insideBoundaryY * 183296 / 24576));
                            this.screen.messages.show(this.getLabel(85), 1, 20);
                            setMode = 7;
                        }
                        break;
                    }
                    case 5: {
                        if (this.lockedTarget == null || this.lockedTarget.state != 2) {
                            this.retreating = true;
                            this.clampToBoundsBack();
                            setMode = 5;
                        }
                        break;
                    }
                    default: {
                        this.clampInsideFront();
                        setMode = 2;
                        break;
                    }
                }
            } else {
                if (this.retreating) {
                    this.clampToBoundsBack();
                } else {
                    this.clampInsideFront();
                }
                this.zoneB = -1;
            }
        } else {
            this.zoneB = -1;
            if (this.launchZ > farZLimit) {
                this.retreating = false;
            }
        }
        return setMode;
    }

    /**
     * Clamps the shot back into the allowed side/top bounds with rebound data.
     */
    private void clampToBounds() {
        // Walls are tested x, then y, then z. Heading changes add up, while velocities are each
        // recomputed from the last step's deltas, so the last rebound run sets them. The ceiling
        // keeps 10/1024 of speed.
        if (this.x > 359424) {
            this.launchFrom(359424, this.y, this.z, 92160, 102);
        } else if (this.x < -359424) {
            this.launchFrom(-359424, this.y, this.z, 92160, 102);
        }
        if (this.y > 249856) {
            this.launchWithScale(this.x, 249856, this.z, 92160, 184320, 184320, 10);
        }
        if (this.z < -4316160) {
            this.launchFrom(this.x, this.y, -4316160, 0, 102);
        }
    }

    /**
     * Mirrors `clampToBounds` but flips the far-side constraints.
     */
    private void clampToBoundsBack() {
        if (this.x > 359424) {
            this.launchFrom(359424, this.y, this.z, 92160, 102);
        } else if (this.x < -359424) {
            this.launchFrom(-359424, this.y, this.z, 92160, 102);
        }
        if (this.y > 249856) {
            this.launchWithScale(this.x, 249856, this.z, 92160, 184320, 184320, 10);
        }
        if (this.z > 4316160) {
            this.launchFrom(this.x, this.y, 4316160, 0, 102);
        }
    }

    /**
     * While inside the bounds, rebounds the shot off the side it entered from.
     */
    private void clampInside() {
        // Does nothing while the shot is outside the box. Inside, it picks walls by the previous
        // position, so a shot that just re-entered rebounds off the side it crossed; this ceiling
        // keeps 1638/1024 of speed.
        if (this.z < -4316160 || this.y > 249856 || this.x < -359424 || this.x > 359424) {
            return;
        }
        if (this.launchX > 359424) {
            this.launchFrom(359424, this.y, this.z, 92160, 102);
        } else if (this.launchX < -359424) {
            this.launchFrom(-359424, this.y, this.z, 92160, 102);
        }
        if (this.launchY >= 249856) {
            this.launchWithScale(this.x, 249856, this.z, 92160, 184320, 184320, 1638);
        }
        if (this.launchZ < -4316160) {
            this.launchFrom(this.x, this.y, -4316160, 0, 102);
        }
    }

    /**
     * Mirrors `clampInside` for the positive Z end.
     */
    private void clampInsideFront() {
        if (this.z > 4316160 || this.y > 249856 || this.x < -359424 || this.x > 359424) {
            return;
        }
        if (this.launchX > 359424) {
            this.launchFrom(359424, this.y, this.z, 92160, 102);
        } else if (this.launchX < -359424) {
            this.launchFrom(-359424, this.y, this.z, 92160, 102);
        }
        if (this.launchY >= 249856) {
            this.launchWithScale(this.x, 249856, this.z, 92160, 184320, 184320, 1638);
        }
        if (this.launchZ > 4316160) {
            this.launchFrom(this.x, this.y, 4316160, 0, 102);
        }
    }

    /**
     * Applies the chosen heading and caches trigonometric helpers.
     */
    private void setAngle(int heading) {
        // Reads angle back after applyAngle, so the cached sine and cosine match whatever
        // applyAngle stored.
        this.applyAngle(heading);
        int angle = this.angle;
        this.sinHeading = TrigTable.sin(angle);
        this.cosHeading = TrigTable.cos(angle);
    }

    /**
     * False once checkGround disables the shot or a wall crossing above 221184 clears inBounds.
     */
    public final boolean isInPlay() {
        return this.enabled && this.inBounds;
    }

    /**
     * Copies only x and z, so the trail follows the shot's ground position; nothing is done once
     * the shot has left play over a wall.
     */
    public final void updateTrail(int animIndex) {
        if (this.inBounds) {
            this.trail.x = this.x;
            this.trail.z = this.z;
            this.trail.addTo((Vector) null);
            this.trail.refresh();
        }
    }

    /**
     * The stream is closed even if readTable throws, and shotCount is set only after a successful
     * read.
     */
    public static void loadShots() throws IOException {
        DataInputStream in = new DataInputStream(openResource("shot.bin"));
        try {
            shotTable = (int[]) readTable(0, 3, 4, in);
        } finally {
            in.close();
        }
        shotCount = shotTable.length;
    }

    /**
     * Afterwards any call that reads shotTable throws NullPointerException until loadShots runs
     * again.
     */
    public static void releaseShots() {
        shotTable = null;
    }
}
