import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match world in the emulator: the ball's rules through Missile, the restarts the match gives
 * and the world takes, added time, and a whole match run as the Engine runs it.
 */
public class MatchTest {
    private static final int UNIT = 1024;
    private FootballMatch match;
    private boolean soundWas;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** A match of 3 minutes between two computer sides, with the sound off (no audio device). */
    @Before
    public void startMatch() throws Exception {
        soundWas = Engine.instance.enabled;
        Engine.instance.stop();
        Engine.instance.enabled = false;
        if (EventSource.dataSource.teams == null) {
            EventSource.loadClub("1d");
        }
        // The menus put the badge sheet back before every match.
        SpriteSheet.loadSheet(4, "1d_badges.bin");
        match = (FootballMatch) EventSource.game.scenes[2];
        match.startMatch(0, 1, 1, 1, 3);
        EventSource.game.changeScene(2);
        Emulator.ticks(1);
        assertSame(match, EventSource.game.current);
    }

    @After
    public void backToTheMenus() throws Exception {
        if (EventSource.game.current != EventSource.game.scenes[1]) {
            EventSource.game.changeScene(1);
            Emulator.ticks(1);
        }
        Engine.instance.enabled = soundWas;
    }

    /** Kicks the ball from (x, y, z) along heading and runs it alone until play stops. */
    private void kick(int x, int y, int z, int heading, int speed, Ball kicker) {
        Missile ball = Athlete.ball;
        match.state = -1;
        ball.launch(x, y, z);
        ball.aimAt(heading, 92160, speed, kicker, 0);
        for (int i = 0; i < 60 && match.state == -1; i++) {
            ball.advance();
            ball.update();
        }
    }

    /** Runs the match until the pending restart has been taken. */
    private void untilOpenPlay() throws Exception {
        for (int i = 0; i < 200 && match.state != -1; i++) {
            Emulator.ticks(1);
        }
        assertEquals(-1, match.state);
    }

    private int field(String name) throws Exception {
        Field f = FootballMatch.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(match);
    }

    private void setField(String name, int value) throws Exception {
        Field f = FootballMatch.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(match, value);
    }

    @Test
    public void aShotIntoTheNetCountsForTheSideThatAttacksThatEnd() throws Exception {
        // Side 0 defends +Z, so it attacks the goal at -Z.
        kick(0, 0, -3600 * UNIT, 0, 200 * UNIT, match.players[0].men[9]);
        assertEquals(8, match.state);
        assertEquals(1, match.players[0].score);
        assertEquals(0, match.players[1].score);
        assertEquals("1", new String(Athlete.hud.keys[0]));

        // After the celebration the side that conceded kicks off.
        for (int i = 0; i < 60 && match.state == 8; i++) {
            Emulator.ticks(1);
        }
        assertEquals(9, match.state);
        untilOpenPlay();
        assertSame(match.players[1], Athlete.ball.lastTouch.owner);

        kick(0, 0, 3600 * UNIT, 184320, 200 * UNIT, match.players[1].men[9]);
        assertEquals(8, match.state);
        assertEquals(1, match.players[1].score);
    }

    @Test
    public void overTheSideLineTheOtherSideThrowsIn() throws Exception {
        kick(2400 * UNIT, 0, 0, 92160, 100 * UNIT, match.players[0].men[5]);
        assertEquals(5, match.state);
        assertEquals(2524160, match.passX);
        assertEquals(2524160, Athlete.ball.posX);
        untilOpenPlay();
        assertSame(match.players[1], Athlete.ball.lastTouch.owner);

        // The user's thrower faces off the pitch, where nobody is: the throw still comes in.
        EventSource.game.changeScene(1);
        Emulator.ticks(1);
        SpriteSheet.loadSheet(4, "1d_badges.bin");
        match.startMatch(0, 1, 0, 1, 3);
        EventSource.game.changeScene(2);
        Emulator.ticks(1);
        untilOpenPlay();
        kick(2400 * UNIT, 0, 0, 92160, 100 * UNIT, match.players[1].men[5]);
        Controls.key(0, 6, true);
        untilOpenPlay();
        Emulator.ticks(80);
        Controls.key(0, 6, false);
        assertTrue(Athlete.ball.posX < 2498560);
    }

    @Test
    public void wideOverTheEndLineAGoalKickOrACorner() throws Exception {
        // The attackers touched it last: a goal kick for the defenders, taken by their keeper.
        kick(800 * UNIT, 0, -3800 * UNIT, 0, 150 * UNIT, match.players[0].men[9]);
        assertEquals(6, match.state);
        assertEquals(-3594240, match.passY);
        untilOpenPlay();
        assertSame(match.players[1].men[0], Athlete.ball.lastTouch);

        // The defenders touched it last: a corner for the attackers.
        kick(-800 * UNIT, 0, -3800 * UNIT, 0, 150 * UNIT, match.players[1].men[3]);
        assertEquals(7, match.state);
        assertEquals(-2497536, match.passX);
        assertEquals(-4156416, match.passY);
        untilOpenPlay();
        assertSame(match.players[0], Athlete.ball.lastTouch.owner);

        // One fast diagonal frame crosses the end line wide of the post: no goal.
        Missile ball = Athlete.ball;
        match.state = -1;
        ball.launch(300000, 0, -4057440);
        ball.aimAt(0, 92160, 100 * UNIT, match.players[0].men[9], 0);
        ball.posX = 450000;
        ball.posZ = -4207440;
        for (int i = 0; i < 60 && match.state == -1; i++) {
            ball.update();
            ball.advance();
        }
        assertEquals(0, match.players[0].score);
        assertEquals(6, match.state);
    }

    @Test
    public void anObjectThatLeavesItsLayerWhileDrawnLetsTheOthersBeDrawn() throws Exception {
        Field f = FootballMatch.class.getDeclaredField("scene");
        f.setAccessible(true);
        final Broadcaster layer = ((SceneGraph) f.get(match)).layer(0);
        int others = layer.listeners.size();
        layer.listeners.insertElementAt(new Listener() {
            public boolean isReady() {
                return true;
            }

            public void onValue(int value) {
                layer.removeListener(this);
            }

            public void onSequenceStep() {
            }
        }, 0);
        Emulator.ticks(1);
        assertEquals(others, layer.listeners.size());
    }

    /** Whether the woodwork sound (effect 5) was queued. */
    private static boolean woodworkHit() {
        for (int i = 0; i < Engine.instance.playlist.size(); i++) {
            if (((int[]) Engine.instance.playlist.elementAt(i))[0] == 5) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePostSendsTheBallBackAndTheBarDeflectsIt() throws Exception {
        Missile ball = Athlete.ball;
        // Along the ground at the post: it comes back into play.
        kick(359424, 0, -3800 * UNIT, 0, 150 * UNIT, match.players[0].men[9]);
        assertEquals(-1, match.state);
        assertTrue(woodworkHit());
        assertTrue(ball.posZ > -3800 * UNIT);
        assertEquals(0, match.players[0].score);

        // On top of the bar: it is knocked up and over, a goal kick and no goal.
        Engine.instance.stop();
        kick(0, 256 * UNIT, -4000 * UNIT, 0, 120 * UNIT, match.players[0].men[9]);
        assertTrue(woodworkHit());
        assertEquals(6, match.state);
        assertEquals(0, match.players[0].score);

        // Off the inside of the post: it goes in.
        kick(340000, 0, -3800 * UNIT, 0, 150 * UNIT, match.players[0].men[9]);
        assertEquals(8, match.state);
        assertEquals(1, match.players[0].score);
    }

    @Test
    public void aFootballerOutOfBoundsGivesAFreeKickOnTheSeventhCheck() throws Exception {
        Ball man = match.players[0].men[5];
        match.state = -1;
        man.posX = 2600 * UNIT;
        man.posZ = 0;
        man.outCount = 0;
        for (int i = 1; i <= 6; i++) {
            match.checkBallOut(man);
            assertEquals(-1, match.state);
            assertEquals(i, man.outCount);
        }
        match.checkBallOut(man);
        assertEquals(3, match.state);
        assertEquals(0, man.outCount);
        assertEquals(2396160, match.passX);
    }

    @Test
    public void aFreeKickInsideThePenaltyBoxMovesToItsEdge() throws Exception {
        Ball keeper = match.players[0].men[0];
        match.passBall(keeper, keeper.links.first(), 500000, 3500000, 3);
        assertEquals(500000, match.passX);
        assertEquals(2723840, match.passY);
        // The other side takes it there.
        assertEquals(500000, Athlete.ball.posX);
        assertEquals(2723840, Athlete.ball.posZ);

        match.passBall(keeper, keeper.links.first(), 1500000, 3500000, 3);
        assertEquals(1607680, match.passX);
        assertEquals(3500000, match.passY);

        match.passBall(keeper, keeper.links.first(), 500000, 2000000, 3);
        assertEquals(500000, match.passX);
        assertEquals(2000000, match.passY);
    }

    @Test
    public void setPiecesAddTimeAtTheEndOfTheHalf() throws Exception {
        int before = field("addedTimeWeight");
        Ball man = match.players[0].men[5];
        for (int i = 0; i < 16; i++) {
            match.passBall(man, man.links.first(), 0, 0, 3);
        }
        int minutesPerFrame = field("minutesPerFrame");
        int added = (before + 16 * 128) * minutesPerFrame * 40 >> 20;
        assertTrue(added >= 3);
        // The clock at minute 45 on the next frame.
        setField("clockAccum", (int) ((45L << 20) / minutesPerFrame));
        match.animating = true;
        Emulator.ticks(1);
        assertEquals(45 + added, field("halfEndMinute"));
        assertEquals("Added", new String(Athlete.hud.clockNote));
    }

    @Test
    public void pausingAtTheFullTimeWhistleLeavesQuit() throws Exception {
        setField("pauseMenuMode", 2);
        Controls.actionPressed = true;
        Emulator.ticks(1);
        assertNotNull(match.menu);
        assertFalse(match.menu.seats[0].selectable);
        assertEquals(1, match.menu.selectedIndex);
        Controls.actionPressed = true;
        Emulator.ticks(1);
        assertNull(match.menu);
    }

    @Test
    public void aWholeMatchHandsItsScoreToTheMenus() throws Exception {
        MatchStats menus = (MatchStats) EventSource.game.scenes[1];
        menus.result = -1;
        int left = 0;
        int right = 0;
        int ticks = 0;
        while (EventSource.game.current == match && ticks < 6000) {
            left = match.players[0].score;
            right = match.players[1].score;
            Emulator.ticks(1);
            ticks++;
        }
        assertSame(menus, EventSource.game.current);
        // 90 clock minutes of 20 frames, and the stoppages.
        assertTrue(ticks > 1800);
        assertEquals(0, menus.result);
        assertEquals(left, menus.homeGoals);
        assertEquals(right, menus.awayGoals);
    }
}
