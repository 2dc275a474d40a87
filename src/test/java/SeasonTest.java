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
    private static final int DOWN = 6, RIGHT = 5, FIRE = 8;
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
}
