/*
 * Simulates a projectile with fixed-point arithmetic in which a factor of 1024 leaves a value
 * unchanged. aimAt sets the speeds and an anchor point, and advance moves the projectile one step
 * along an arc driven by the shared shot table. update tests the movement against Z limits at
 * ±4157440 and X limits at ±2498560, bounces or redirects the projectile, and passes an action
 * code to the host. loadShotData must run before aimAt or any stepping, since both index shotData
 * directly. update overwrites the launch fields with the current position each call, so its
 * boundary tests compare the previous frame with the current one.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Missile extends GameObject implements Listener {
    /**
     * One sequence of five frames; update picks the frame as rollPhase / 36, and rollPhase stays in
     * 0..179.
     */
    private static short[][] frameIndices = {{0, 1, 2, 3, 4}};
    /**
     * Offsets paired with frameIndices; the constructor passes both tables to the missile's
     * sequencer.
     */
    private static short[][] frameOffsets = {{1024, 2048, 3072, 4096, 5120}};
    /**
     * Per-step samples shared by every missile. stepTrajectory turns each into 1024 - sample, so a
     * sample of 1024 gives no travel. It is null until loadShotData runs and again after
     * releaseShotData.
     */
    private static int[] shotData;
    /**
     * Length of shotData; advance stops once shotIndex reaches shotCount - 1.
     */
    private static int shotCount;
    /**
     * Receives the action code at the end of each update.
     */
    private FootballMatch host;
    /**
     * Moved under the missile in onValue; only its X and Z are written here.
     */
    private GameObject shadow;
    /**
     * Set by every bounce; the next update applies the stronger spin factors and then clears it.
     */
    private boolean turning;
    /**
     * True between aimAt and stop; advance and followLaunch do nothing while it is false.
     */
    boolean active;
    /**
     * Set to the start point by launch, but update overwrites all three with the current position
     * on each call, so afterwards they hold the previous frame's end position for the crossing
     * tests.
     */
    int launchX;
    int launchY;
    int launchZ;
    /**
     * Time term of the arc, raised by 818 per step. aimAt and the wall bounces start it at 818,
     * while a ground contact sets it to 0 so that the next increment also gives 818.
     */
    private int elapsed;
    private int shotIndex;
    private int sample;
    private int inverseSample;

    /**
     * Speeds along the heading and upward that feed stepTrajectory's arc formula; each bounce
     * rewrites them from the last step's move.
     */
    private int forwardSpeed;
    private int verticalSpeed;
    /**
     * Upper bound on verticalSpeed after a ground contact; aimAt lifts it to Integer.MAX_VALUE, so
     * the first rebound is uncapped.
     */
    private int maxVertical;

    /**
     * Change in travel during the last step, horizontal along the heading and vertical; the
     * bounces build the new speeds from these values.
     */
    private int moveX;
    private int moveY;
    /**
     * Length of the last step's move, read by advance's stop test, the bounce methods and the roll
     * animation; stop sets it to 0.
     */
    int distance;

    /**
     * Offset reached so far in the current arc, measured from the anchor along the heading and
     * upward.
     */
    private int travelX;
    private int travelY;
    /**
     * Lowest allowed travelY. It is -lockedY, so the arc meets the ground when world Y would drop
     * below 0.
     */
    private int floor;

    /**
     * Cached sin and cos of rotation, used to split travelX into X and Z.
     */
    int headingSin;
    int headingCos;

    /**
     * Counts steps since aimAt and is never reset by bounces, so it limits a whole flight to 1024
     * steps.
     */
    private int stepCount;

    /**
     * Anchor of the current arc. stepTrajectory places the missile at the anchor plus the
     * projected travel, and each bounce moves the anchor to the contact point.
     */
    private int lockedX;
    private int lockedY;
    private int lockedZ;

    /**
     * Heading change per update; update adds spinAccel to it before each decay.
     */
    int spinRate;
    int spinAccel;
    private int rollPhase;
    /**
     * True when predictPath must recompute; launch and each real step set it, and predictPath
     * clears it.
     */
    private boolean pendingSim;

    /**
     * Five predicted positions written by predictPath, with entry 0 one step ahead.
     */
    int[] pathX;
    int[] pathY;
    int[] pathZ;

    boolean bounced;
    /**
     * getTarget returns holder when it is set, else lastTouch; update also reads holder.state when
     * handling zone 5.
     */
    Ball holder;
    Ball lastTouch;
    Ball lastOtherTouch;
    int targetId;
    /**
     * Set when update takes an escape path. While the missile stays beyond a Z limit, later
     * updates keep escaping instead of falling back. It clears when the previous position was
     * beyond the limit and the current one is back inside.
     */
    private boolean evading;

    /** Kind of the last kick: 0 in play, 1 a restart (no offside), 2 a header. */
    int phase;
    /** Along-pitch point (Z) the last kick aimed at. */
    int targetZ;
    /**
     * Zone of the last crossing of the low Z limit, or -1. The same zone on the very next update
     * makes it a retry; zoneHigh plays the same role for the high limit.
     */
    private int zoneLow = -1;
    private int zoneHigh = -1;
    private boolean canFire = true;

    /**
     * The stream is closed even when reading fails. The statics change only after a successful
     * read, so a failed read leaves the previous table in place.
     */
    public static void loadShotData() throws IOException {
        DataInputStream in = new DataInputStream(openStream("shot.bin"));
        int[] data;
        try {
            data = (int[]) readTable(0, 3, 4, in);
        } finally {
            in.close();
        }
        shotData = data;
        shotCount = data.length;
    }

    /**
     * shotCount is left as it was, so loadShotData must run again before any step.
     */
    public static void releaseShotData() {
        shotData = null;
    }

    /**
     * Gives the shadow its own sequencer and gives the missile a sequencer over the five-frame
     * tables.
     */
    public Missile(FootballMatch host) {
        super(5, 4608, 5632);
        shadow = new GameObject(6, 3072, 1536);
        shadow.sequencer = new ToneSequencer(this, 1, ToneSequencer.SILENT_TABLE, ToneSequencer.FULL_TABLE, false);
        this.host = host;
        sequencer = new ToneSequencer(this, 1, frameIndices, frameOffsets, false);
        pathX = new int[5];
        pathY = new int[5];
        pathZ = new int[5];
    }

    /**
     * Puts the missile at rest at the given point and clears all flight and touch state; it stays
     * inactive until aimAt. stop runs first, so distance and spin are 0 for the following update.
     */
    public final void launch(int launchX, int launchY, int launchZ) {
        stop();

        posX = this.launchX = launchX;
        posY = this.launchY = launchY;
        posZ = this.launchZ = launchZ;

        // -1 matches no zone, so the first crossing at either end is never treated as a retry.
        zoneHigh = -1;
        zoneLow = zoneHigh;
        turning = false;
        pendingSim = true;
        bounced = false;
        canFire = true;
        enabled = true;

        lastTouch = holder = lastOtherTouch = null;
        targetId = -1;
        evading = false;
    }

    /**
     * Sets only the current position. While the missile is active, the next step recomputes the
     * position from the anchor.
     */
    public final void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    /**
     * The anchor moves too while the missile is active; otherwise the next stepTrajectory would
     * rebuild the position from the old anchor and undo the shift.
     */
    public final void moveBy(int dx, int dz) {
        posX += dx;
        posZ += dz;

        if (active) {
            lockedX += dx;
            lockedZ += dz;
        }
    }

    public final Ball getTarget() {
        if (holder != null) {
            return holder;
        }
        return lastTouch;
    }

    /**
     * Each squared term is shifted right by 10 before the sum is compared with radius. An offset
     * of 32768 on one axis gives 1048576, which passes for radius 1048576 and fails below it. The
     * long casts keep the squares from overflowing before the shift.
     */
    public final boolean isWithin(int x, int y, int z, int radius) {
        x -= posX;
        y -= posY;
        z -= posZ;
        if ((int)((long) x * x >> 10) +
                (int)((long) y * y >> 10) +
                (int)((long) z * z >> 10) <= radius) {
            return true;
        }
        return false;
    }

    /**
     * Starts flight from the current position. sin(angle) of speed becomes forwardSpeed and
     * cos(angle) becomes verticalSpeed. The anchor and floor put the ground at world Y 0, and the
     * counters start one step in.
     */
    public final void aimAt(int heading, int angle, int speed, Ball target, int id) {
        lastTouch = target;
        targetId = id;

        applyHeading(heading);

        forwardSpeed = (int)((long) EventSource.sin(angle) * speed >> 10);
        verticalSpeed = (int)((long) EventSource.cos(angle) * speed >> 10);
        maxVertical = Integer.MAX_VALUE;

        int spin = Math.abs(0);

        spinRate = (int)(((int)((long) Math.min(0, 1024) * spin >> 10) + spin) * 12L >> 10);
        spinAccel = (int)((long)(int)((long) speed * spinRate >> 10) >> 10);

        lockedX = posX;
        lockedY = posY;
        lockedZ = posZ;
        floor = -lockedY;
        elapsed = 818;
        shotIndex = 0;
        stepCount = 0;
        travelX = travelY = 0;
        active = true;

        // Fills moveX, moveY and distance for the first step with no previous travel, so
        // stepTrajectory's first call repeats these values and advance sees a real distance before
        // it.
        sample  = shotData[shotIndex];
        inverseSample = 1024 - sample;

        int scaledStep = (int) (20560L * inverseSample >> 10);
        moveX = (int)((long) forwardSpeed * scaledStep >> 10);
        moveY = (int)((long) scaledStep * (verticalSpeed + 201483) >> 10) - (int)(201483L * elapsed >> 10);
        distance = EventSource.length(moveX, moveY);
    }

    /**
     * Zeroing distance and spin stops both the roll animation and the heading changes in update;
     * the position is kept.
     */
    public final void stop() {
        active = false;
        distance = 0;
        spinAccel = 0;
        spinRate = 0;
    }

    /**
     * Moves X and Z back to the launch fields; the multiply by 1024 and shift by 10 leave each
     * difference unchanged. moveBy shifts the anchor by the same amount.
     */
    public final void followLaunch() {
        if (active) {
            moveBy((int)((long)(launchX - posX) * 1024 >> 10), (int)((long)(launchZ - posZ) * 1024 >> 10));
        }
    }

    // Simulates the next five steps into the path arrays, then restores the full state.
    public final void predictPath() {
        // Between real steps pendingSim stays false, so repeated calls keep the same path.
        if (pendingSim) {
            int savedElapsed = elapsed;
            int savedShotIndex = shotIndex;
            int savedStepCount = stepCount;
            int savedTravelX = travelX;
            int savedTravelY = travelY;
            int savedMoveX = moveX;
            int savedMoveY = moveY;
            int savedDistance = distance;
            int savedForward = forwardSpeed;
            int savedVertical = verticalSpeed;
            int savedMaxVertical = maxVertical;
            int savedLockedX = lockedX;
            int savedLockedY = lockedY;
            int savedLockedZ = lockedZ;
            int savedPosX = posX;
            int savedPosY = posY;
            int savedPosZ = posZ;
            int savedFloor = floor;

            // The counters advance even when the missile is inactive, as in advance. Once it has
            // stopped, or reached the entry where advance stops, every later entry holds the last
            // position.
            for (int i = 0; i < 5; i++) {
                // A ground contact inside the preview sets shotIndex to -1, and the increments
                // below bring it to 0, just as in advance.
                if (active && shotIndex < shotCount - 1) {
                    stepTrajectory();
                }

                pathX[i] = posX;
                pathY[i] = posY;
                pathZ[i] = posZ;

                elapsed += 818;
                shotIndex++;
                stepCount++;
            }

            elapsed = savedElapsed;
            shotIndex = savedShotIndex;
            stepCount = savedStepCount;
            travelX = savedTravelX;
            travelY = savedTravelY;
            moveX = savedMoveX;
            moveY = savedMoveY;
            distance = savedDistance;
            forwardSpeed = savedForward;
            verticalSpeed = savedVertical;
            maxVertical = savedMaxVertical;
            lockedX = savedLockedX;
            lockedY = savedLockedY;
            lockedZ = savedLockedZ;
            posX = savedPosX;
            posY = savedPosY;
            posZ = savedPosZ;
            floor = savedFloor;
            turning = false;
            pendingSim = false;
        }
    }

    /**
     * One real step of flight. It stops after 1024 steps, when shotIndex reaches shotCount - 1, or
     * when the step is short and the missile is low. For example, distance 500 with posY 300
     * stops, while with posY 600 it continues.
     */
    public final void advance() {
        if (enabled && active) {
            stepTrajectory();

            // Any real step makes the next predictPath call recompute the path.
            pendingSim = true;

            // After a ground contact elapsed is 0 and shotIndex -1, so these increments give 818
            // and 0, the values aimAt starts with.
            elapsed += 818;
            shotIndex++;
            stepCount++;

            if (stepCount >= 1024 || shotIndex >= shotCount - 1 || (distance < 1024 && posY <= distance)) {
                stop();
            }
        }
    }

    /**
     * Computes cumulative travel for the current table entry and takes its change since the last
     * step as moveX and moveY. The missile is then either placed at anchor plus travel, or bounced
     * off the ground when travel falls below floor.
     */
    private void stepTrajectory() {
        sample = shotData[shotIndex];
        inverseSample = 1024 - sample;
        // A sample of 1024 gives scaledStep 0, 512 gives 10280, and 0 gives 20560. The second term
        // of travelY grows with elapsed and pulls the arc down over time.
        int scaledStep = (int) (20560L * inverseSample >> 10);

        int prevTravelX = travelX;
        int prevTravelY = travelY;

        travelX = (int)((long) forwardSpeed * scaledStep >> 10);
        travelY = (int)((long) scaledStep * (verticalSpeed + 201483) >> 10) - (int)(201483L * elapsed >> 10);
        moveX = travelX - prevTravelX;
        moveY = travelY - prevTravelY;
        distance = EventSource.length(moveX, moveY);

        if (travelY < floor) {
            // Hit the ground: damp the speeds and restart the arc from the contact point.
            forwardSpeed = (int)(moveX * 1249L >> 10);
            verticalSpeed = Math.min((int)(-moveY * 949L >> 10), maxVertical);
            // Each rebound may reach only 80% of the previous one. A verticalSpeed of 1000 caps the
            // next at 800, and that one caps the next at 640.
            maxVertical = (verticalSpeed << 3) / 10;

            elapsed = 0;
            shotIndex = -1;

            // The anchor moves to where this step's horizontal travel ends, with Y held at ground
            // level instead of below it.
            lockedX += (int)((long) headingSin * travelX >> 10);
            // floor equals -lockedY, so lockedY, and with it posY, becomes 0.
            lockedY += floor;
            lockedZ -= (int)((long) headingCos * travelX >> 10);
            posX = lockedX;
            posY = lockedY;
            posZ = lockedZ;

            floor = 0;
            travelX = 0;
            travelY = 0;

            // A horizontal move under 61 zeroes distance. With posY now 0, advance's test of posY
            // <= distance is met and the missile stops.
            if (Math.abs(moveX) < 61) {
                distance = 0;
            }

            turning = true;
            bounced = false;
        } else {
            // travelX runs along the heading: its sin share goes to X and its cos share is
            // subtracted from Z.
            posX = lockedX + (int)((long) headingSin * travelX >> 10);
            posY = lockedY + travelY;
            posZ = lockedZ - (int)((long) headingCos * travelX >> 10);
        }
    }

    /**
     * Runs once per frame and first tests whether the segment from the previous position to the
     * current one crosses the low Z limit. Only when that yields no action is the high limit
     * tested; then come the X side limits, spin, the roll frame and the host call, and the launch
     * fields are refreshed last. Codes: 1 and 2 fall back, 4 and 5 escape, 6 to 11 deflect, 3
     * marks an X limit crossing, 0 means beyond a Z limit with no response, and -1 means nothing
     * happened.
     */
    public final void update() {
        int action = -1;

        if (this.posZ < -4157440) {
            action = 0;
            // Only a crossing during this frame gets an interpolated hit point. travelZFromLaunch
            // is then nonzero because the two Z values lie on opposite sides of the limit.
            if (this.launchZ >= -4157440) {
                int travelXFromLaunch = this.posX - this.launchX;
                int travelYFromLaunch = this.posY - this.launchY;
                int travelZFromLaunch = this.posZ - this.launchZ;
                int depthDelta = -4157440 - this.launchZ;
                // For example, launchZ -4000000 and posZ -4200000 give the fraction -157440 /
                // -200000, so an X travel of 100000 becomes 78720 at the crossing.
                travelXFromLaunch = (int) ((long) travelXFromLaunch * depthDelta / travelZFromLaunch);
                travelYFromLaunch = (int) ((long) travelYFromLaunch * depthDelta / travelZFromLaunch);
                int hitX = this.launchX + travelXFromLaunch;
                int hitY = this.launchY + travelYFromLaunch;
                // Bit 1 is set when hitX is strictly inside ±334848 and bit 2 when it is beyond
                // ±384000; between these, neither is set. Bit 4 is set when hitY is below 225280
                // and bit 8 when it is above 274432. So 5 is inside both inner limits, and any
                // zone with bit 2 or 8 goes to default.
                int zone = 0;
                if (hitX > -334848 && hitX < 334848) {
                    zone++;
                } else if (hitX < -384000 || hitX > 384000) {
                    zone += 2;
                }

                if (hitY < 225280) {
                    zone += 4;
                } else if (hitY > 274432) {
                    zone += 8;
                }

                // True only when the previous update also crossed here in the same zone, meaning
                // the last response left the missile beyond the limit. It then escapes or falls
                // back instead of deflecting again.
                boolean retryPath = zone == this.zoneLow;
                this.zoneLow = zone;
                switch(zone) {
                    case 0:
                        // On a retry it escapes when below height 249856 and inside ±359424, and
                        // otherwise falls back.
                        if (retryPath) {
                            if (hitY < 249856) {
                                if (hitX > 0) {
                                    if (hitX < 359424) {
                                        this.evading = true;
                                        this.escapeUpward();
                                        action = 4;
                                        break;
                                    }
                                } else if (hitX > -359424) {
                                    this.evading = true;
                                    this.escapeUpward();
                                    action = 4;
                                    break;
                                }
                            }

                            this.fallBackUpward();
                            action = 1;
                        } else {
                            // Bit 1 marks hitX outside ±359424 and bit 2 marks hitY below 249856;
                            // the four combinations choose the deflection.
                            int xSignal = 0;
                            int xOffset;
                            if (hitX > 0) {
                                xOffset = 359424 - hitX;
                                if (xOffset < 0) {
                                    ++xSignal;
                                }
                            } else {
                                xOffset = -359424 - hitX;
                                if (xOffset > 0) {
                                    ++xSignal;
                                }
                            }

                            int yOffset = 249856 - hitY;
                            if (yOffset > 0) {
                                xSignal += 2;
                            }

                            switch(xSignal) {
                                case 0:
                                    // The height offset sets the deflection angle: a yOffset of
                                    // 24576 gives 183296.
                                    this.bounceAtAngle(hitX, hitY, -4157440, 0, (int) ((long) yOffset * 183296 / 24576), 1152);
                                    break;
                                case 1:
                                case 2:
                                    // This end multiplies the X offset by -183296 and the high end
                                    // by +183296. For example, hitX 347136 gives xOffset 12288,
                                    // which becomes -91648 here and 91648 there.
                                    this.bounceAtAngleTurn(hitX, hitY, -4157440, this.rotation - 92160, (int) ((long) xOffset * -183296 / 24576), (int) ((long) yOffset * 183296 / 24576), 1152);
                                    break;
                                case 3:
                                    this.bounceBack(hitX, hitY, -4157440, this.rotation - 92160, (int) ((long) xOffset * -183296 / 24576));
                            }

                            action = 10;
                        }
                        break;
                    case 1:
                        if (retryPath) {
                            if (hitY < 249856) {
                                this.evading = true;
                                this.escapeUpward();
                                action = 4;
                            } else {
                                this.fallBackUpward();
                                action = 1;
                            }
                        } else {
                            // The deflection angle grows with the distance below height 249856 and
                            // is 0 at exactly that height.
                            this.bounceAtAngle(hitX, hitY, -4157440, 0, (int) ((long) (249856 - hitY) * 183296 / 24576), 1152);
                            action = 8;
                        }
                        break;
                    case 4:
                        if (retryPath) {
                            if (hitX > 0) {
                                if (hitX < 359424) {
                                    this.evading = true;
                                    this.escapeUpward();
                                    action = 4;
                                    break;
                                }
                            } else if (hitX > -359424) {
                                this.evading = true;
                                this.escapeUpward();
                                action = 4;
                                break;
                            }

                            this.fallBackUpward();
                            action = 1;
                        } else {
                            // Only the X offset shapes this response; bounceBack mirrors the
                            // heading and keeps the move scaled by 1152/1024.
                            int xOffset;
                            if (hitX > 0) {
                                xOffset = 359424 - hitX;
                            } else {
                                xOffset = -359424 - hitX;
                            }

                            this.bounceBack(hitX, hitY, -4157440, this.rotation - 92160, (int) ((long) xOffset * -183296 / 24576));
                            action = 6;
                        }
                        break;
                    case 5:
                        // When holder is in state 2, nothing is done and action stays 0.
                        if (this.holder == null || this.holder.state != 2) {
                            this.evading = true;
                            this.escapeUpward();
                            action = 4;
                        }
                        break;
                    // Wide or high crossings fall back and start no effect.
                    default:
                        this.fallBackUpward();
                        action = 1;
                }
            } else {
                // The missile was beyond the limit at the previous update as well, so it keeps the
                // kind of response chosen before. zoneLow is cleared so a later crossing is not
                // taken as a retry.
                if (this.evading) {
                    this.escapeUpward();
                } else {
                    this.fallBackUpward();
                }

                this.zoneLow = -1;
            }
        } else {
            // Not beyond the low limit, so nothing is pending; having been beyond at the previous
            // update and now being inside ends an evasion.
            this.zoneLow = -1;
            if (this.launchZ < -4157440) {
                this.evading = false;
            }
        }

        // Actions 6, 8 and 10 start the effect for the low end. Only -1 leads on to the high-end
        // test.
        switch(action) {
            case -1:
                action = -1;
                // Mirror of the low-end test at +4157440, using zoneHigh and the downward escape
                // and fall-back methods.
                if (this.posZ > 4157440) {
                    action = 0;
                    if (this.launchZ <= 4157440) {
                        int travelXFromLaunch = this.posX - this.launchX;
                        int travelYFromLaunch = this.posY - this.launchY;
                        int travelZFromLaunch = this.posZ - this.launchZ;
                        int depthDelta = 4157440 - this.launchZ;
                        travelXFromLaunch = (int) ((long) travelXFromLaunch * depthDelta / travelZFromLaunch);
                        travelYFromLaunch = (int) ((long) travelYFromLaunch * depthDelta / travelZFromLaunch);
                        int hitX = this.launchX + travelXFromLaunch;
                        int hitY = this.launchY + travelYFromLaunch;
                        int zone = 0;
                        if (hitX > -334848 && hitX < 334848) {
                            ++zone;
                        } else if (hitX < -384000 || hitX > 384000) {
                            zone += 2;
                        }

                        if (hitY < 225280) {
                            zone += 4;
                        } else if (hitY > 274432) {
                            zone += 8;
                        }

                        boolean retryPath = zone == this.zoneHigh;
                        this.zoneHigh = zone;
                        switch(zone) {
                            case 0:
                                if (retryPath) {
                                    if (hitY < 249856) {
                                        if (hitX > 0) {
                                            if (hitX < 359424) {
                                                this.evading = true;
                                                this.escapeDownward();
                                                action = 5;
                                                break;
                                            }
                                        } else if (hitX > -359424) {
                                            this.evading = true;
                                            this.escapeDownward();
                                            action = 5;
                                            break;
                                        }
                                    }

                                    this.fallBackDownward();
                                    action = 2;
                                } else {
                                    int xSignal = 0;
                                    int xOffset;
                                    if (hitX > 0) {
                                        xOffset = 359424 - hitX;
                                        if (xOffset < 0) {
                                            ++xSignal;
                                        }
                                    } else {
                                        xOffset = -359424 - hitX;
                                        if (xOffset > 0) {
                                            ++xSignal;
                                        }
                                    }

                                    int yOffset = 249856 - hitY;
                                    if (yOffset > 0) {
                                        xSignal += 2;
                                    }

                                    switch(xSignal) {
                                        case 0:
                                            this.bounceAtAngle(hitX, hitY, 4157440, 0, (int) ((long) yOffset * 183296 / 24576), 1152);
                                            break;
                                        case 1:
                                        case 2:
                                            this.bounceAtAngleTurn(hitX, hitY, 4157440, this.rotation - 92160, (int) ((long) xOffset * 183296 / 24576), (int) ((long) yOffset * 183296 / 24576), 1152);
                                            break;
                                        case 3:
                                            this.bounceBack(hitX, hitY, 4157440, this.rotation - 92160, (int) ((long) xOffset * 183296 / 24576));
                                    }

                                    action = 11;
                                }
                                break;
                            case 1:
                                if (retryPath) {
                                    if (hitY < 249856) {
                                        this.evading = true;
                                        this.escapeDownward();
                                        action = 5;
                                    } else {
                                        this.fallBackDownward();
                                        action = 2;
                                    }
                                } else {
                                    this.bounceAtAngle(hitX, hitY, 4157440, 0, (int) ((long) (249856 - hitY) * 183296 / 24576), 1152);
                                    action = 9;
                                }
                                break;
                            case 4:
                                if (retryPath) {
                                    if (hitX > 0) {
                                        if (hitX < 359424) {
                                            this.evading = true;
                                            this.escapeDownward();
                                            action = 5;
                                            break;
                                        }
                                    } else if (hitX > -359424) {
                                        this.evading = true;
                                        this.escapeDownward();
                                        action = 5;
                                        break;
                                    }

                                    this.fallBackDownward();
                                    action = 2;
                                } else {
                                    int xOffset;
                                    if (hitX > 0) {
                                        xOffset = 359424 - hitX;
                                    } else {
                                        xOffset = -359424 - hitX;
                                    }

                                    this.bounceBack(hitX, hitY, 4157440, this.rotation - 92160, (int) ((long) xOffset * 183296 / 24576));
                                    action = 7;
                                }
                                break;
                            case 5:
                                if (this.holder == null || this.holder.state != 2) {
                                    this.evading = true;
                                    this.escapeDownward();
                                    action = 5;
                                }
                                break;
                            default:
                                this.fallBackDownward();
                                action = 2;
                        }
                    } else {
                        if (this.evading) {
                            this.escapeDownward();
                        } else {
                            this.fallBackDownward();
                        }

                        this.zoneHigh = -1;
                    }
                } else {
                    this.zoneHigh = -1;
                    if (this.launchZ > 4157440) {
                        this.evading = false;
                    }
                }

                // Actions 7, 9 and 11 start the effect and then fall through to the empty cases.
                switch(action) {
                    case 7:
                    case 9:
                    case 11:
                        this.triggerEffect(5);
                        this.startEffect();
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 10:
                    default:
                        break;
                }
                break;
            case 6:
            case 8:
            case 10:
                this.triggerEffect(5);
                this.startEffect();
        }

        // A crossing of an X side limit since the previous update sets action 3, overriding any Z
        // result.
        if (this.posX < -2498560) {
            if (this.launchX >= -2498560) {
                action = 3;
            }
        } else if (this.posX > 2498560) {
            if (this.launchX <= 2498560) {
                action = 3;
            }
        }

        // After a bounce the heading turns by 25 times spinRate and the spin decays by 409/1024;
        // otherwise it turns by spinRate and decays by 950/1024. A spinRate of 100 with no
        // acceleration becomes 39 after a bounce and 92 otherwise.
        if (this.turning) {
            this.applyHeading(this.rotation + (int)((long) this.spinRate * 25600L >> 10));
            this.spinRate = (int) ((this.spinRate + this.spinAccel) * 409L >> 10);
            this.spinAccel = (int) (this.spinAccel * 409L >> 10);
            this.turning = false;
        } else {
            this.applyHeading(this.rotation + this.spinRate);
            this.spinRate = (int)((this.spinRate + this.spinAccel) * 950L >> 10);
            this.spinAccel = (int)(this.spinAccel * 950L >> 10);
        }

        // Roll advances with both travel and spin. Distance 102400 with no spin gives 307200, then
        // 300 after the shift, then 120 after the modulo. Adding 180 before the final modulo keeps
        // rollPhase non-negative even when rollDelta is negative.
        int rollDelta = (int)((this.distance + (int)((long) Math.abs(this.spinRate) * 307200L >> 10)) * 3072L >> 10);
        rollDelta >>= 10;
        rollDelta %= 180;
        this.rollPhase = (this.rollPhase + rollDelta + 180) % 180;
        this.sequencer.stepIndex = this.rollPhase / 36;

        this.host.onDirectionKey(action);

        // Refreshed last, so the next update's crossing tests start from this frame's end
        // position.
        this.launchX = this.posX;
        this.launchY = this.posY;
        this.launchZ = this.posZ;
    }

    /**
     * Mirrors the heading about offset (new heading 2 * offset - rotation) and keeps only 102/1024
     * of the last move as speed, so moveX 1000 gives 99. It then restarts the arc from (x, y, z),
     * with floor keeping the ground at world Y 0.
     */
    private void bounceOffWall(int x, int y, int z, int offset) {
        applyHeading(-rotation + offset + offset);
        verticalSpeed = (int)((long) moveY * 102 >> 10);
        forwardSpeed = (int)((long) moveX * 102 >> 10);
        elapsed = 818;
        shotIndex = 0;
        floor = -y;
        lockedX = x;
        lockedY = y;
        posY = lockedY;
        posX = lockedX;
        posZ = z;
        lockedZ = posZ;
        travelY = 0;
        travelX = 0;
        turning = true;
    }

    /**
     * Like bounceOffWall, except that offset turns the mirrored heading further. The speed becomes
     * 1152/1024 of the last move, so moveX 1000 gives 1125.
     */
    private void bounceBack(int x, int y, int z, int wallAngle, int offset) {
        applyHeading(-this.rotation + wallAngle + wallAngle + offset);
        this.verticalSpeed = (int)((long) this.moveY * 1152 >> 10);
        this.forwardSpeed = (int)((long) this.moveX * 1152 >> 10);
        this.elapsed = 818;
        this.shotIndex = 0;
        this.floor = -y;
        this.lockedX = x;
        this.lockedY = y;
        this.posY = this.lockedY;
        this.posX = this.lockedX;
        this.posZ = z;
        this.lockedZ = this.posZ;
        this.travelY = 0;
        this.travelX = 0;
        this.turning = true;
    }


    /**
     * Makes a unit direction from the last move, rotates it by angle, and gives it length distance
     * * 1152 / 1024. distance must be nonzero, or the division throws ArithmeticException. The
     * final applyHeading(-rotation) leaves rotation 1000 as -1000, or as 1000 when the forward
     * speed had to be flipped.
     */
    private void bounceAtAngle(int x, int y, int z, int wallAngle, int angle, int ratio) {
        int sin = (int)(((long) this.moveY << 10) / this.distance);
        int cos = (int)(((long) this.moveX << 10) / this.distance);
        int angleCos = EventSource.cos(angle);
        int angleSin = EventSource.sin(angle);

        int newDistance = (int)((long) this.distance * 1152 >> 10);
        this.verticalSpeed = (int)((long) (sin * angleSin - angleCos * cos >> 10) * newDistance >> 10);
        this.forwardSpeed = (int)((long) (cos * angleSin + sin * angleCos >> 10) * newDistance >> 10);

        if (this.forwardSpeed < 0) {
            this.forwardSpeed = -this.forwardSpeed;
            this.rotation = -this.rotation;
        }

        this.elapsed = 818;
        this.shotIndex = 0;
        this.floor = -y;
        this.lockedX = x;
        this.lockedY = y;
        this.posY = this.lockedY;
        this.posX = this.lockedX;
        this.posZ = z;
        this.lockedZ = this.posZ;
        this.travelY = 0;
        this.travelX = 0;

        applyHeading(-this.rotation);

        this.turning = true;
    }

    /**
     * deflection is the angle given to sin and cos. angle is added to the mirrored heading,
     * and factor scales the length: 10 keeps about 1% and 1638 gives about 1.6 times.
     */
    private void bounceAtAngleTurn(int x, int y, int z, int offset, int angle, int deflection, int factor) {
        int moveDirectionY = (int)(((long) this.moveY << 10) / this.distance);
        int moveDirectionX = (int)(((long) this.moveX << 10) / this.distance);
        int deflectionY = EventSource.cos(deflection);
        int deflectionX = EventSource.sin(deflection);

        int newDistance = (int)((long) this.distance * factor >> 10);
        // Same rotation of the move direction as bounceAtAngle, but the length is scaled by
        // factor.
        this.verticalSpeed = (int)((long) (moveDirectionY * deflectionX - deflectionY * moveDirectionX >> 10) * newDistance >> 10);
        this.forwardSpeed = (int)((long) (moveDirectionX * deflectionX + moveDirectionY * deflectionY >> 10) * newDistance >> 10);

        if (this.forwardSpeed < 0) {
            this.forwardSpeed = -this.forwardSpeed;
            this.rotation = -this.rotation;
            // Because rotation was negated, the final heading works out to the original rotation
            // plus 2 * offset minus angle.
            angle = -angle;
        }

        this.elapsed = 818;
        this.shotIndex = 0;
        this.floor = -y;
        this.lockedX = x;
        this.lockedY = y;
        this.posY = this.lockedY;
        this.posX = this.lockedX;
        this.posZ = z;
        this.lockedZ = this.posZ;
        this.travelY = 0;
        this.travelX = 0;
        applyHeading(-this.rotation + offset + offset + angle);

        this.turning = true;
    }

    /**
     * Brings the missile back inside ±359424 in X, below 249856 in height and no further than
     * -4341760 in Z, checked in that order. Each bounce moves the position to its limit, so later
     * checks see the clamped coordinates, and the last bounce that fires sets the final speeds and
     * heading.
     */
    private void escapeUpward() {
        if (this.posX > 359424) {
            this.bounceOffWall(359424, this.posY, this.posZ, 92160);
        } else if (this.posX < -359424) {
            this.bounceOffWall(-359424, this.posY, this.posZ, 92160);
        }

        if (this.posY > 249856) {
            this.bounceAtAngleTurn(this.posX, 249856, this.posZ, 92160, 184320, 184320, 10);
        }

        if (this.posZ < -4341760) {
            this.bounceOffWall(this.posX, this.posY, -4341760, 0);
        }
    }

    /**
     * Same as escapeUpward, but with the Z limit at +4341760.
     */
    private void escapeDownward() {
        if (this.posX > 359424) {
            this.bounceOffWall(359424, this.posY, this.posZ, 92160);
        } else if (this.posX < -359424) {
            this.bounceOffWall(-359424, this.posY, this.posZ, 92160);
        }

        if (this.posY > 249856) {
            this.bounceAtAngleTurn(this.posX, 249856, this.posZ, 92160, 184320, 184320, 10);
        }

        if (this.posZ > 4341760) {
            this.bounceOffWall(this.posX, this.posY, 4341760, 0);
        }
    }

    /**
     * Acts only when the current position is inside every limit. It then bounces at each limit
     * that the previous position was beyond, turning back a missile that came in across that
     * limit.
     */
    private void fallBackUpward() {
        if (this.posZ >= -4341760 && this.posY <= 249856 && this.posX >= -359424 && this.posX <= 359424) {
            if (this.launchX > 359424) {
                this.bounceOffWall(359424, this.posY, this.posZ, 92160);
            } else if (this.launchX < -359424) {
                this.bounceOffWall(-359424, this.posY, this.posZ, 92160);
            }

            if (this.launchY >= 249856) {
                this.bounceAtAngleTurn(this.posX, 249856, this.posZ, 92160, 184320, 184320, 1638);
            }

            if (this.launchZ < -4341760) {
                this.bounceOffWall(this.posX, this.posY, -4341760, 0);
            }
        }
    }

    /**
     * Mirror of fallBackUpward for the high Z limit.
     */
    private void fallBackDownward() {
        if (this.posZ <= 4341760 && this.posY <= 249856 && this.posX >= -359424 && this.posX <= 359424) {
            if (this.launchX > 359424) {
                this.bounceOffWall(359424, this.posY, this.posZ, 92160);
            } else if (this.launchX < -359424) {
                this.bounceOffWall(-359424, this.posY, this.posZ, 92160);
            }

            if (this.launchY >= 249856) {
                this.bounceAtAngleTurn(this.posX, 249856, this.posZ, 92160, 184320, 184320, 1638);
            }

            if (this.launchZ > 4341760) {
                this.bounceOffWall(this.posX, this.posY, 4341760, 0);
            }
        }
    }

    /**
     * Reads rotation back after setRotation, so the cached sin and cos match whatever value
     * setRotation stored.
     */
    private void applyHeading(int angle) {
        setRotation(angle);
        this.headingSin = EventSource.sin(this.rotation);
        this.headingCos = EventSource.cos(this.rotation);
    }

    public final boolean isReady() {
        if (enabled && canFire) {
            return true;
        }

        return false;
    }

    /**
     * Listener callback that keeps the shadow under the missile in X and Z before updating it.
     */
    public final void onValue(int frame) {
        if (canFire) {
            shadow.posX = posX;
            shadow.posZ = posZ;
            shadow.add(null);
            shadow.updateSelf();
        }
    }

    public final void onSequenceStep() {
    }
}
