import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One side of the match: eleven footballers (a goalkeeper and ten outfield players), its goals,
 * and its play, by the user's keys for the tracked footballer or by the computer. setAction tells
 * the side what the match asks of it: 0 open play, 1-5 take a kick-off, throw-in, goal kick,
 * corner or free kick, 6 a goal scored, 7-12 wait while the other side restarts, 18 the whistle.
 */
public final class Athlete extends EventSource {
    static Missile ball;
    static MatchSetup hud;
    static FootballMatch match;
    static SceneGraph scene;
    /** Kick-off places (x across, z toward the side's own goal) of the ten outfield players. */
    private static int[] formation;
    private static final int UNIT = Ball.UNIT;
    private static final int GOAL_LINE = 4157440;
    static final int SKIN = 0xe8b080;

    int score;
    TeamProfile profile;
    /** Sign of the end the side defends. */
    int facing;
    /** 1 while the side attacks -Z. */
    int half;
    int slot;
    /** Kit worn: 0 the first colours (firstKit), 1 the second (secondKit). */
    int side;
    Athlete partner;
    Ball[] men = new Ball[11];
    Image[] kit, keeperKit;
    private boolean cpu;
    private int action;
    private int pace;
    /** The footballer who takes the current restart, and from when he may. */
    private Ball taker;
    private int takeTick;
    /** The side's last kicker and the footballer his pass was for. */
    private Ball kicker, receiver;
    /** A fire press of the user, kept for this frame. */
    private boolean fired;

    public Athlete(int cpu, TeamProfile profile, int facing, int slot) {
        this.cpu = cpu != 0;
        this.profile = profile;
        this.facing = facing;
        this.slot = slot;
        half = facing > 0 ? 1 : 0;
        pace = (46 + Math.min(profile.speed & 255, 100) / 12 + (this.cpu ? 0 : 2)) * UNIT;
        for (int i = 0; i < men.length; i++) {
            Ball man = men[i] = i == 0 ? new MoveEvent(this) : new Ball(this, i + 1, formation[2 * i - 2] * UNIT, formation[2 * i - 1] * UNIT);
            scene.addNode(man);
            scene.layer(0).add(man);
        }
        // The scenery at the side's end: its goal and two corner flags.
        GameObject goal = new GameObject(7, 32 << 10, 18 << 10);
        goal.sequencer = new ToneSequencer(null, 1, new short[][]{{(short) (facing > 0 ? 1 : 0)}}, ToneSequencer.FULL_TABLE, false);
        goal.posX = -359424;
        goal.posZ = facing * GOAL_LINE;
        scene.addNode(goal);
        for (int i = -1; i <= 1; i += 2) {
            GameObject flag = new GameObject(3, 4 << 10, 10 << 10);
            flag.posX = i * 2498560;
            flag.posZ = facing * GOAL_LINE;
            scene.addNode(flag);
        }
        resetPositions();
    }

    static void loadShared() {
        formation = new int[]{-1700, 2700, -600, 2900, 600, 2900, 1700, 2700, -1700, 1500, -600, 1600,
                600, 1600, 1700, 1500, -500, 950, 500, 950};
    }

    static void releaseShared() {
        formation = null;
        PlayerSpriteBank.figures = null;
        ball = null;
        hud = null;
        scene = null;
    }

    /** Menu side: the footballers' figures for the kit preview, loaded once. */
    static void loadSprites() throws IOException {
        if (PlayerSpriteBank.figures == null) {
            DataInputStream in = new DataInputStream(openStream("pl_spr.bin"));
            StreamedAsset.cache[0] = new PlayerSpriteBank(in);
            in.close();
            SpriteSheet.loadSheet(1, "sj.bin");
            PlayerSpriteBank.loadAll();
        }
    }

    final void setPartner(Athlete opponent) {
        partner = opponent;
    }

    /** The clock minute of the first half; the sides play alike at every minute. */
    final void setMinute(int minute) {
    }

    /** Dresses the footballers in the kit chosen by side, in the pattern of profile.kit. */
    final void refresh() {
        int[] colours = side == 0 ? profile.firstKit : profile.secondKit;
        int shirt = colours != null && colours.length > 0 ? colours[0] : slot == 0 ? 0xd02020 : 0x2040e0;
        int shorts = colours != null && colours.length > 1 ? colours[1] : 0xffffff;
        kit = PlayerSpriteBank.dress(profile.kit, shirt, shorts, SKIN);
        keeperKit = PlayerSpriteBank.dress(0, slot == 0 ? 0xf0e020 : 0x303030, 0x202020, SKIN);
    }

    /** Half time: the side changes ends. */
    final void changeEnds() {
        facing = -facing;
        half ^= 1;
    }

    /** 0 = the side's last kicker, 1 = the footballer his pass was for. */
    final Ball ballAt(int i) {
        return i == 1 ? receiver : kicker;
    }

    /** Every footballer to his kick-off place, facing the other goal. */
    final void resetPositions() {
        for (int i = 0; i < men.length; i++) {
            Ball man = men[i];
            man.posX = man.targetX = man.homeX;
            man.posZ = man.targetZ = man.homeZ * facing;
            man.posY = 0;
            man.state = man.cooldown = man.outCount = 0;
            man.setRotation(facing > 0 ? 0 : 184320);
        }
        taker = kicker = receiver = null;
    }

    final int setAction(int code) {
        action = code;
        taker = null;
        switch (code) {
            case 1:
                restart(0, 0, men[10]);
                break;
            case 2:
            case 4:
            case 5:
                restart(match.passX, match.passY, nearest(match.passX, match.passY, null));
                break;
            case 3:
                restart(match.passX > 0 ? 870400 : -870400, facing * 3594240, men[0]);
                break;
            case 6:
                score++;
                hud.buildKeys();
                if (match.passTarget != null && match.passTarget.owner == this) {
                    match.passTarget.animate(PlayerSpriteBank.CHEER);
                }
                return 50;
        }
        return 0;
    }

    /** Puts the ball on the spot and the taker behind it. */
    private void restart(int x, int z, Ball man) {
        ball.launch(x, 0, z);
        taker = man;
        man.posX = man.targetX = x;
        man.posZ = man.targetZ = z + facing * 30 * UNIT;
        man.setRotation(ahead(man));
        takeTick = frameTick + 15;
        if (!cpu) {
            Ball.trackedBall = man;
        }
    }

    /** The outfield player nearest to (x, z), other than but. */
    private Ball nearest(int x, int z, Ball but) {
        Ball best = null;
        int bestGap = Integer.MAX_VALUE;
        for (int i = 1; i < men.length; i++) {
            int gap = length(men[i].posX - x, men[i].posZ - z);
            if (gap < bestGap && men[i] != but) {
                bestGap = gap;
                best = men[i];
            }
        }
        return best;
    }

    /** Called by a footballer of the side who has just taken the ball. */
    final void tookBall(Ball man) {
        receiver = null;
        takeTick = frameTick + 12;
        if (!cpu) {
            Ball.trackedBall = man;
        }
    }

    /** One frame of the side's play. */
    final void update() {
        Ball holder = ball.holder;
        boolean open = match.state == -1;
        boolean ours = holder != null && holder.owner == this;
        if (!cpu) {
            fired = Controls.fire;
            Controls.fire = false;
        }
        ball.predictPath();
        Ball chaser = null;
        Ball cover = null;
        if (open && !ours) {
            chaser = receiver != null && holder == null ? receiver : nearest(ball.pathX[4], ball.pathZ[4], ball.active ? kicker : null);
            // A second footballer gets between the ball and the goal.
            cover = nearest(ball.posX, ball.posZ + facing * 600 * UNIT, chaser);
            if (!cpu && (Ball.trackedBall == null || Ball.trackedBall.owner != this || (frameTick & 7) == 0)) {
                Ball.trackedBall = chaser;
            }
        }
        for (int i = 0; i < men.length; i++) {
            Ball man = men[i];
            man.speed = man == holder ? pace * 7 / 8 : pace;
            if (!open) {
                waitRestart(man);
            } else if (man == holder) {
                carry(man);
            } else if (!cpu && man == Ball.trackedBall) {
                steer(man);
            } else if (man == chaser) {
                man.runTo(holder != null ? holder.posX : ball.pathX[4], holder != null ? holder.posZ : ball.pathZ[4]);
            } else if (man == cover) {
                man.runTo(ball.posX / 2, ball.posZ + facing * 400 * UNIT);
            } else if (i == 0) {
                keep(man, holder);
            } else {
                place(man, ours);
            }
            man.move();
            if (man == ball.holder) {
                man.carry();
            }
            match.checkBallOut(man);
        }
        if (open && holder == null && Math.abs(ball.posZ) > GOAL_LINE && (!ball.active || Math.abs(ball.posZ) > 4341760)) {
            // A ball that got past an end line without crossing it in play (off the bar) is out.
            match.onDirectionKey(ball.posZ < 0 ? 1 : 2);
        } else if (open) {
            touch(holder);
        } else if (taker != null && match.state != 8 && match.state != 10) {
            takeRestart();
        }
    }

    /** A loose ball within reach is taken; a held one may be tackled for. */
    private void touch(Ball holder) {
        // Nobody takes a ball that is or was just high, or that is past a goal line.
        if (ball.posY > Ball.HEIGHT || ball.launchY > Ball.HEIGHT || Math.abs(ball.posZ) > GOAL_LINE
                || holder != null && (holder.owner == this || holder.state == 2)) {
            return;
        }
        for (int i = 0; i < men.length; i++) {
            Ball man = men[i];
            // Nobody runs after his own kick.
            if (man.cooldown > 0 || man == kicker && ball.active || man.gapToPath(ball) > reach(i, holder)) {
                continue;
            }
            if (holder != null) {
                if (cpu ? roll(1, 2) : man == Ball.trackedBall && fired) {
                    man.tackle(holder, 50);
                }
            } else if (i == 0 && ball.distance > 30 * UNIT && roll(30, 100)) {
                // A fast shot beats the goalkeeper now and then.
                man.cooldown = 15;
            } else {
                Ball last = ball.lastTouch;
                man.control(i == 0 && man.containsPoint(ball.posX, ball.posZ) && last != null
                        && (last.owner != this || ball.phase == 2));
            }
            return;
        }
    }

    /** How near the ball must pass footballer i: a tackle reaches further, a goalkeeper dives for a fast ball. */
    private int reach(int i, Ball holder) {
        if (holder != null) {
            return Ball.REACH + 15 * UNIT;
        }
        return i > 0 ? Ball.REACH : ball.distance > 30 * UNIT ? 170 * UNIT : 2 * Ball.REACH;
    }

    /** The footballer on the ball: the user's keys, or the computer's dribble, pass and shot. */
    private void carry(Ball man) {
        if (man.state == 2 || man == men[0]) {
            man.runTo(man.posX, man.posZ);
            if (frameTick >= takeTick && (cpu || fired || frameTick >= takeTick + 40)) {
                pass(man, best(man, ahead(man), 0), 1);
            }
            return;
        }
        if (!cpu) {
            steer(man);
            if (fired) {
                if (goalGap(man) < 2600 * UNIT && (man.rotation - (facing > 0 ? 0 : 184320) + 460800) % 368640 < 184320) {
                    shoot(man);
                } else {
                    pass(man, best(man, man.rotation, 700), 0);
                }
            }
            return;
        }
        man.runTo(man.posX / 2, -facing * GOAL_LINE);
        if (goalGap(man) < 1900 * UNIT && roll(1, 4)) {
            shoot(man);
        } else if (frameTick >= takeTick && (roll(1, 40) || pressed(man) && roll(1, 5))) {
            Ball mate = best(man, ahead(man), 0);
            if (mate != null) {
                pass(man, mate, 0);
            }
        }
    }

    /** The user's footballer runs the way the keys point. */
    private void steer(Ball man) {
        int across = (Controls.downHeld ? 1 : 0) - (Controls.upHeld ? 1 : 0);
        int along = (Controls.rightHeld ? 1 : 0) - (Controls.leftHeld ? 1 : 0);
        man.runTo(man.posX + across * 200 * UNIT, man.posZ + along * 200 * UNIT);
    }

    /** The goalkeeper stays on his line in front of the ball and comes out for a loose ball. */
    private void keep(Ball man, Ball holder) {
        int x = ball.pathX[4];
        int z = ball.pathZ[4];
        if (holder == null && man.containsPoint(ball.posX, ball.posZ) && man.gap(ball) < 900 * UNIT && (man != kicker || !ball.active)) {
            man.runTo(ball.posX, ball.posZ);
        } else if (holder == null && ball.active && (z - ball.posZ) * facing > 0 && man.containsPoint(x, z)) {
            // A ball coming at his goal: he moves across to where it will be.
            man.runTo(Math.max(-350 * UNIT, Math.min(x, 350 * UNIT)), facing * (GOAL_LINE - 80 * UNIT));
        } else {
            man.runTo(Math.max(-300 * UNIT, Math.min(ball.posX / 4, 300 * UNIT)), facing * (GOAL_LINE - 80 * UNIT));
        }
    }

    /** An outfield player's place: his formation place shifted after the ball. */
    private void place(Ball man, boolean attacking) {
        int z = man.homeZ * 9 / 10 + ball.posZ * facing / 2 - (attacking ? 900 * UNIT : 0);
        z = Math.max(-3900 * UNIT, Math.min(z, 3900 * UNIT));
        man.runTo(man.homeX * 17 / 20 + ball.posX / 4, z * facing);
    }

    /** During a restart: the taker waits at the ball, the others go to their places. */
    private void waitRestart(Ball man) {
        if (man == taker) {
            if (!cpu && (Controls.upHeld || Controls.downHeld || Controls.leftHeld || Controls.rightHeld)) {
                steer(man);
                man.setRotation(Layer.angleTo(man.targetX - man.posX, man.targetZ - man.posZ));
            }
            man.runTo(man.posX, man.posZ);
            return;
        }
        if (action == 18 || action == 6 && man == match.passTarget) {
            man.runTo(man.posX, man.posZ);
            return;
        }
        if (match.state == 8 || match.state == 9) {
            man.runTo(man.homeX, man.homeZ * facing);
            return;
        }
        if (man == men[0]) {
            keep(man, null);
        } else {
            place(man, taker != null);
        }
        // The other side keeps its distance from the ball.
        int dx = man.targetX - ball.posX;
        int dz = man.targetZ - ball.posZ;
        int d = length(dx, dz);
        if (taker == null && d < 915 * UNIT) {
            man.runTo(ball.posX + (d == 0 ? 915 * UNIT : (int) ((long) dx * 915 * UNIT / d)), d == 0 ? man.targetZ : ball.posZ + (int) ((long) dz * 915 * UNIT / d));
        }
    }

    /** The taker plays the restart once he may: the computer at once, the user on fire. */
    private void takeRestart() {
        if (frameTick < takeTick || !cpu && !fired && frameTick < takeTick + 100) {
            return;
        }
        Ball man = taker;
        int way = cpu ? ahead(man) : man.rotation;
        Ball mate = best(man, way, action == 1 ? -1024 : 0);
        if (mate == null && action == 2) {
            // The throw-in is taken from beyond the touchline, and the ball is out only when it
            // crosses that line from inside. With no mate the way he faces, it goes to the best
            // mate in any direction, so it cannot stay beyond the line.
            mate = best(man, way, -1024);
        }
        pass(man, mate, action == 5 ? 0 : 1);
        match.pushState(action == 2 || action == 5 && match.state == 3 ? 0 : 1);
        match.stateDeadline = frameTick + 1;
        match.restartClock();
        taker = null;
    }

    /** The heading from a footballer to a point in the half his side attacks. */
    private int ahead(Ball man) {
        return Layer.angleTo(-man.posX, -facing * 2000 * UNIT - man.posZ);
    }

    /** Distance from a footballer to the middle of the goal he attacks. */
    private int goalGap(Ball man) {
        return length(man.posX, man.posZ + facing * GOAL_LINE);
    }

    /** Whether an opponent is close to the footballer. */
    private boolean pressed(Ball man) {
        Ball[] others = partner.men;
        for (int i = 0; i < others.length; i++) {
            if (man.gap(others[i]) < 150 * UNIT) {
                return true;
            }
        }
        return false;
    }

    /**
     * The teammate best placed for a pass the way heading points: within the cone whose cosine
     * (x1024) is above minCos, free of opponents, preferring the most direct and the nearest.
     */
    private Ball best(Ball man, int heading, int minCos) {
        int ux = sin(heading);
        int uz = -cos(heading);
        Ball best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 1; i < men.length; i++) {
            Ball mate = men[i];
            int dx = mate.posX - man.posX;
            int dz = mate.posZ - man.posZ;
            int d = length(dx, dz);
            if (mate == man || d < 300 * UNIT || d > 3500 * UNIT) {
                continue;
            }
            int c = (int) (((long) ux * dx + (long) uz * dz) / d);
            int score = c - d / (3 * UNIT) - (pressed(mate) ? 400 : 0);
            if (c > minCos && score > bestScore) {
                bestScore = score;
                best = mate;
            }
        }
        return best;
    }

    /** Passes to mate (or, with nobody, kicks long the way he faces) and checks for offside. */
    private void pass(Ball man, Ball mate, int kind) {
        int x = mate != null ? mate.posX : man.posX + sin(man.rotation) * 1500;
        int z = mate != null ? mate.posZ : man.posZ - cos(man.rotation) * 1500;
        int d = length(x - man.posX, z - man.posZ);
        man.kick(x, z, Ball.speedFor(d, d > 2000 * UNIT), d > 2000 * UNIT ? 72000 : 92160, kind);
        kicker = man;
        receiver = mate;
        if (!cpu && mate != null) {
            Ball.trackedBall = mate;
        }
        if (kind == 0 && mate != null && match.state == -1) {
            // The distances to the goal line this side attacks, for the offside check.
            for (int i = 0; i < men.length; i++) {
                men[i].distance = Math.abs(men[i].posZ + facing * GOAL_LINE) >> 10;
                partner.men[i].distance = Math.abs(partner.men[i].posZ + facing * GOAL_LINE) >> 10;
            }
            match.checkInterception(man);
        }
    }

    /** A shot at the goal this side attacks. */
    private void shoot(Ball man) {
        int x = randomInt(900 * UNIT) - 450 * UNIT;
        man.kick(x, -facing * (GOAL_LINE + 200 * UNIT), Ball.speedFor(goalGap(man), false) + 40 * UNIT, 72000 + randomInt(16000), 0);
        kicker = man;
        receiver = null;
    }
}
