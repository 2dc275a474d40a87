import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A league season driven by keys through MatchStats: the team list, the league menu, save and
 * continue.
 */
public class SeasonTest {
    private static final int DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8;
    private static MatchStats menus;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        menus = (MatchStats) EventSource.game.scenes[1];
    }

    @Test
    public void newSeasonGoesThroughTheTeamListAndIsSavedAndContinued() throws Exception {
        assertEquals(0, menus.currentState);
        // With no season record, Continue shows a message that leads back to the main menu.
        try {
            RecordStore.deleteRecordStore("sp_RMF2009GAM");
        } catch (RecordStoreException e) {
        }
        Emulator.choose(1);
        assertEquals(26, menus.currentState);
        Emulator.press(-7, 0);
        assertEquals(0, menus.currentState);

        Emulator.choose(0);
        assertEquals(5, menus.currentState);
        // The left soft key cancels the team choice back to the main menu.
        Emulator.press(-6, 0);
        assertEquals(0, menus.currentState);

        Emulator.choose(0);
        assertEquals(5, menus.currentState);
        Emulator.press(0, RIGHT);
        int team = menus.menu.getValue(0);
        Emulator.press(-7, 0);
        assertEquals(8, menus.currentState);
        assertEquals(team, EventSource.dataSource.myTeamIndex);
        Emulator.press(-7, 0);
        assertEquals(5, menus.menu.seats.length);

        // Table, then back to the league menu.
        Emulator.choose(0);
        assertEquals(10, menus.currentState);
        Emulator.press(-6, 0);
        assertEquals(8, menus.currentState);

        League league = EventSource.dataSource.competition;
        league.recordResult(menus, 2, 1);
        league.currentRound++;
        byte[][] table = league.buildTable();

        // Back key: the save dialog; its first item saves and leaves to the main menu.
        Emulator.press(-6, 0);
        assertEquals(19, menus.currentState);
        Emulator.press(0, FIRE);
        assertEquals(0, menus.currentState);

        Emulator.choose(1);
        assertEquals(8, menus.currentState);
        league = EventSource.dataSource.competition;
        assertEquals(team, EventSource.dataSource.myTeamIndex);
        assertEquals(1, league.currentRound);
        byte[][] again = league.buildTable();
        for (int i = 0; i < table.length; i++) {
            assertEquals(new String(table[i]), new String(again[i]));
        }
        Emulator.press(-7, 0);
        Emulator.press(-6, 0);
        Emulator.press(0, DOWN);
        Emulator.press(0, FIRE);
        assertEquals(0, menus.currentState);
    }

    /** From the main menu to the league menu of a new season, with the team first offered. */
    private static void newSeason() throws Exception {
        Emulator.choose(0);
        Emulator.press(-7, 0);
        Emulator.press(-7, 0);
        assertEquals(8, menus.currentState);
    }

    /** From the league menu through the match setup (3 minutes) and both intro pages. */
    private static FootballMatch startMatch() throws Exception {
        Emulator.choose(2);
        assertEquals(12, menus.currentState);
        Emulator.press(0, LEFT);
        Emulator.press(0, LEFT);
        Emulator.press(-7, 0);
        assertEquals(13, menus.currentState);
        Emulator.press(-7, 0);
        Emulator.press(-7, 0);
        Emulator.ticks(1);
        assertTrue(EventSource.game.current instanceof FootballMatch);
        return (FootballMatch) EventSource.game.current;
    }

    @Test
    public void aMatchPlayedFromTheLeagueMenuIsRecordedForItsRound() throws Exception {
        boolean soundWas = Engine.instance.enabled;
        Engine.instance.enabled = false;
        newSeason();
        FootballMatch match = startMatch();
        int left = 0, right = 0;
        for (int i = 0; i < 20000 && EventSource.game.current == match; i++) {
            left = match.players[0].score;
            right = match.players[1].score;
            Emulator.ticks(1);
        }
        assertEquals(14, menus.currentState);
        League league = EventSource.dataSource.competition;
        assertEquals(1, league.currentRound);
        int goals = 0;
        for (int i = 0; i < league.standings.length; i++) {
            assertEquals(1, league.standings[i].played);
            goals += league.standings[i].goalsFor;
        }
        Standing mine = league.standings[EventSource.dataSource.myTeamIndex];
        assertEquals(EventSource.dataSource.venue == 0 ? left : right, mine.goalsFor);
        assertTrue(goals >= left + right);
        Emulator.press(-7, 0);
        assertEquals(8, menus.currentState);
        Emulator.press(-6, 0);
        Emulator.press(0, DOWN);
        Emulator.press(0, FIRE);
        assertEquals(0, menus.currentState);
        Engine.instance.enabled = soundWas;
    }

    @Test
    public void aMatchQuitFromThePauseMenuLeadsToTheSaveDialog() throws Exception {
        newSeason();
        FootballMatch match = startMatch();
        Emulator.press(-6, 0);
        assertEquals(0, match.menu.phase);
        Emulator.press(0, DOWN);
        Emulator.press(0, FIRE);
        Emulator.ticks(1);
        assertSame(menus, EventSource.game.current);
        assertEquals(19, menus.currentState);
        assertEquals(2, menus.menu.seats.length);
        assertEquals(0, EventSource.dataSource.competition.currentRound);
        Emulator.press(0, DOWN);
        Emulator.press(0, FIRE);
        assertEquals(0, menus.currentState);
    }

    @Test
    public void afterTheLastRoundTheSeasonEnds() throws Exception {
        newSeason();
        League league = EventSource.dataSource.competition;
        while (league.currentRound < league.roundCount) {
            league.recordResult(menus, 1, 0);
            league.currentRound++;
        }
        // Back from the table, the league screen gives way to the season end.
        Emulator.choose(0);
        // The player drops a track started within 250 ms of the last one.
        Thread.sleep(300);
        Emulator.press(-6, 0);
        assertEquals(18, menus.currentState);
        assertEquals(2, Engine.instance.currentTrack);
        Emulator.press(-7, 0);
        assertEquals(18, menus.currentState);
        Emulator.press(0, FIRE);
        assertEquals(10, menus.currentState);
        Emulator.press(-6, 0);
        assertEquals(18, menus.currentState);
        Emulator.press(-7, 0);
        assertEquals(0, menus.currentState);
    }
}
