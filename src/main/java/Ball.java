import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A footballer. He runs toward the point his side gives him, takes the ball (the Missile) when it
 * comes within reach, carries it at his feet and kicks it. He is drawn in his side's kit, facing
 * left or right, with a shadow under him; the footballer the user moves has a marker over him.
 */
public class Ball extends SpriteChannel {
    static FootballMatch match;
    /** The footballer the user moves. */
    static Ball trackedBall;
    static Missile activeMissile;
    /** Cap of the kit colour difference. */
    static int maxDistance;
    /** One world unit. */
    static final int UNIT = 1024;
    /** How near the ball must be to be taken, and how high at most (under the crossbar). */
    static final int REACH = 40 * UNIT, HEIGHT = 230 * UNIT;

    Athlete owner;
    BallLinks links;
    PlayerRecord record;
    /** Distance to the goal line the passing side attacks, whole units (the offside check). */
    int distance;
    /** 2 while he holds the ball in his hands. */
    int state;
    int outCount;
    /** Kick-off place for a side that defends +Z. */
    int homeX, homeZ;
    /** Where he runs, and how far at most per frame. */
    int targetX, targetZ, speed;
    /** Frames until he may touch the ball again. */
    int cooldown;
    private int animation = -1;

    Ball(Athlete owner, int number, int homeX, int homeZ) {
        super(1, 8 << 10, 14 << 10);
        this.owner = owner;
        this.homeX = homeX;
        this.homeZ = homeZ;
        record = new PlayerRecord(0, number);
        links = new BallLinks(this);
        PlayerSpriteBank bank = PlayerSpriteBank.bank();
        sequencer = new ToneSequencer(this, 1, bank.frames, bank.thresholds, false);
    }

    /**
     * The launch speed of a kick over d (1/1024 units). Along the ground the ball gets there in
     * about 15 frames and, if nobody takes it, rolls on to about twice as far; a lofted ball
     * (lofted set) comes down about there.
     */
    static int speedFor(int d, boolean lofted) {
        return lofted ? d / 10 + 15 * UNIT : d / 9 + 20 * UNIT;
    }

    static void loadBallData() {
        maxDistance = 6502500;
    }

    static void releaseBallData() {
        trackedBall = null;
        activeMissile = null;
    }

    /** Kick-off: every footballer back to his place. */
    static void resetBalls() {
        match.players[0].resetPositions();
        match.players[1].resetPositions();
    }

    /** Whether (x, z) is inside his own penalty box. */
    final boolean containsPoint(int x, int z) {
        return Math.abs(x) < 1607680 && z * owner.facing > 2723840;
    }

    /** Ground distance to another node, 1/1024 units. */
    final int gap(Layer other) {
        return length(other.posX - posX, other.posZ - posZ);
    }

    /** Ground distance to the ball's path since the last frame (launchX/Z to posX/Z). */
    final int gapToPath(Missile ball) {
        int ax = ball.launchX - posX;
        int az = ball.launchZ - posZ;
        int dx = ball.posX - ball.launchX;
        int dz = ball.posZ - ball.launchZ;
        long square = (long) dx * dx + (long) dz * dz;
        long t = square == 0 ? 0 : Math.max(0, Math.min(-((long) ax * dx + (long) az * dz) * 1024 / square, 1024));
        return length(ax + (int) (dx * t >> 10), az + (int) (dz * t >> 10));
    }

    final void runTo(int x, int z) {
        targetX = x;
        targetZ = z;
    }

    /** One frame: runs toward the target, stays on the pitch and steps his animation. */
    final void move() {
        int dx = targetX - posX;
        int dz = targetZ - posZ;
        int d = length(dx, dz);
        if (d > 4 * UNIT) {
            int step = Math.min(d, speed);
            posX += (int) ((long) dx * step / d);
            posZ += (int) ((long) dz * step / d);
            setRotation(angleTo(dx, dz));
            animate(PlayerSpriteBank.RUN);
        } else {
            animate(PlayerSpriteBank.STAND);
        }
        posX = Math.max(-2539520, Math.min(posX, 2539520));
        posZ = Math.max(-4198400, Math.min(posZ, 4198400));
        if (cooldown > 0) {
            cooldown--;
        }
        sequencer.tick();
    }

    /** Starts an animation unless it runs already; a kick or a cheer plays out first. */
    final void animate(int which) {
        boolean busy = animation >= PlayerSpriteBank.KICK && !sequencer.finished;
        if (which != animation && (!busy || which == PlayerSpriteBank.CHEER)) {
            animation = which;
            playAnimation(which >= PlayerSpriteBank.KICK ? 2 : 1, which, 256, false);
        }
    }

    /** Takes the ball at his feet, or in his hands; the match may stop play for it. */
    final void control(boolean hands) {
        match.onBallStopped(this);
        if (hands) {
            state = 2;
            match.onBallMoved((MoveEvent) this);
        }
        if (match.state != -1) {
            state = 0;
            return;
        }
        if (activeMissile.lastTouch != null && activeMissile.lastTouch.owner != owner) {
            activeMissile.lastOtherTouch = activeMissile.lastTouch;
        }
        activeMissile.stop();
        activeMissile.holder = this;
        activeMissile.lastTouch = this;
        owner.tookBall(this);
    }

    /** Puts the ball just in front of his feet. */
    final void carry() {
        activeMissile.setPosition(posX + (sin(rotation) * 24), state == 2 ? 60 * UNIT : 0, posZ - (cos(rotation) * 24));
    }

    /**
     * Kicks the ball toward (x, z): speed is the launch speed, angle the lift (92160 along the
     * ground, less is higher), kind the kick's kind for the offside check.
     */
    final void kick(int x, int z, int speed, int angle, int kind) {
        activeMissile.holder = null;
        state = 0;
        int heading = angleTo(x - activeMissile.posX, z - activeMissile.posZ);
        activeMissile.setPosition(activeMissile.posX, 0, activeMissile.posZ);
        activeMissile.aimAt(heading, angle, speed, this, record.number);
        activeMissile.phase = kind;
        activeMissile.targetZ = z;
        setRotation(heading);
        cooldown = 6;
        animate(PlayerSpriteBank.KICK);
        queueEffect(9, 0);
    }

    /** Tries to take the ball off an opponent; now and then it is a foul. */
    final void tackle(Ball victim, int chance) {
        cooldown = 10;
        if (roll(1, 25)) {
            match.passX = victim.posX;
            match.passY = victim.posZ;
            match.lastTouchedBall = victim;
            match.handleAction(2, owner.slot);
        } else if (roll(chance, 100)) {
            victim.cooldown = 12;
            control(false);
        }
    }

    public final void add(Vector visible) {
        if (project() && visible != null) {
            visible.addElement(this);
        }
    }

    public final void updateSelf() {
        Image figure = (record.flag == 1 ? owner.keeperKit : owner.kit)[sequencer.currentFrame()];
        int w = figure.getWidth();
        int h = figure.getHeight();
        int y = (screenY >> 10) - h;
        // The figures face +Z (right); a heading toward -Z mirrors them.
        bufferGraphics.drawRegion(figure, 0, 0, w, h, cos(rotation) > 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, (screenX >> 10) - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
        if (this == trackedBall) {
            ((SpriteSheet) StreamedAsset.cache[2]).drawFrame(screenX - (3 << 10), y - 5 << 10, 0, 0, bufferGraphics);
        }
    }

    public final boolean isReady() {
        return enabled;
    }

    /** Draws his shadow. */
    public final void onValue(int value) {
        bufferGraphics.setColor(0x1d5e1d);
        bufferGraphics.fillArc((screenX >> 10) - 4, (screenY >> 10) - 2, 9, 4, 0, 360);
    }

    public final void onSequenceStep() {
    }
}
