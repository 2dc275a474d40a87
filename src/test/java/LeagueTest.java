/*
 * Tests league rules on LeagueData read from the club's team and league files: the double
 * round-robin fixtures, points and table order after recorded results, and the saved season record
 * read back. Every test replaces the global EventSource.dataSource through newSeason, so the
 * @Before and @After pair keep and put back the game's own data source. Only the results test
 * needs the emulator, since recordResult takes the menu scene, where it leaves the user's score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * League rules: the fixtures, points and table order, and the season record.
 */
public class LeagueTest {
    /**
     * The data source the game had before the test, put back afterwards so tests sharing the
     * emulator still see the game's data.
     */
    private LeagueData gameData;

    @Before
    public void keepGameData() {
        gameData = EventSource.dataSource;
    }

    @After
    public void restoreGameData() {
        EventSource.dataSource = gameData;
    }

    /**
     * Each call builds a fresh season and installs it as the global data source before reading the
     * teams and the competition, so the previous season is dropped.
     */
    private static LeagueData newSeason() throws IOException {
        LeagueData data = new LeagueData();
        EventSource.dataSource = data;
        DataInputStream in = new DataInputStream(EventSource.openStream("1d_teams.bin"));
        data.loadTeams(in);
        in.close();
        data.loadCompetition("1d_league.bin", "sp_RMF2009_1D_LEAGUE");
        return data;
    }

    @Test
    public void everyTeamPlaysOncePerRoundAndEachPairOncePerLeg() throws IOException {
        League league = newSeason().competition;
        int n = league.standings.length;
        // Each leg takes n - 1 rounds; with 6 teams that is 10 rounds.
        Assert.assertEquals(2 * (n - 1), league.roundCount);
        // meetings[home][away] counts the games played at home's ground.
        int[][] meetings = new int[n][n];
        for (int r = 0; r < league.roundCount; r++) {
            int[] games = new int[n];
            for (int m = 0; m < league.matchesPerRound; m++) {
                int home = league.fixtures[r][m][0];
                int away = league.fixtures[r][m][1];
                games[home]++;
                games[away]++;
                meetings[home][away]++;
            }
            for (int t = 0; t < n; t++) {
                // One game per team per round also means matchesPerRound is n / 2.
                Assert.assertEquals("round " + r + " team " + t, 1, games[t]);
            }
            // Rounds 0 to n - 2 make the first leg, so with 6 teams the check runs after round 4.
            if (r == n - 2) {
                // After the first leg each pair has met once, one way or the other.
                for (int a = 0; a < n; a++) {
                    for (int b = a + 1; b < n; b++) {
                        Assert.assertEquals(1, meetings[a][b] + meetings[b][a]);
                    }
                }
            }
        }
        // Over both legs each pair has met once at each ground.
        for (int a = 0; a < n; a++) {
            for (int b = 0; b < n; b++) {
                Assert.assertEquals(a == b ? 0 : 1, meetings[a][b]);
            }
        }
    }

    @Test
    public void resultsGiveThreeOneZeroAndOrderByPointsGoalDifferenceGoals() throws Exception {
        Emulator.start();
        // Read again once the emulator has started, so that @After restores the game's data source
        // and not the value from before start.
        gameData = EventSource.dataSource;
        MatchStats scene = (MatchStats) EventSource.game.scenes[1];
        LeagueData data = newSeason();
        League league = data.competition;
        // Rating 0 makes every simulated match a goalless draw.
        for (int t = 0; t < data.teamCount; t++) {
            data.teams[t].attack = data.teams[t].defence = data.teams[t].speed = 0;
        }
        // The user's match of each round: (0,5) 4-3, (0,2) 0-3, (2,5) 0-2.
        int[][] played = { { 0, 4, 3 }, { 1, 0, 3 }, { 0, 0, 2 } };
        for (int r = 0; r < played.length; r++) {
            league.matchIndex = played[r][0];
            league.recordResult(scene, played[r][1], played[r][2]);
            // recordResult does not advance the round; the test does it after each result.
            league.currentRound++;
        }
        // The scene keeps the last recorded score, the 0-2 of round 3.
        Assert.assertEquals(0, scene.homeGoals);
        Assert.assertEquals(2, scene.awayGoals);
        // Team 0 wins 4-3, loses 0-3 and draws: 4 points. Team 2 draws, wins 3-0 and loses 0-2: 4.
        // Team 5 loses 3-4, draws and wins 2-0: 4. Teams 1, 3 and 4 draw three times: 3.
        int[] points = { 4, 3, 4, 3, 3, 4 };
        // 5 and 2 lead on goal difference over 0, 5 leads 2 on goals, 1, 3 and 4 are level.
        int[] positions = { 2, 3, 1, 4, 5, 0 };
        // Positions count from 0. Team 5 has a goal difference of +1 with 5 goals, team 2 has +1
        // with 3 and team 0 has -2, so they take 0, 1 and 2; level teams keep their index order.
        for (int t = 0; t < data.teamCount; t++) {
            Assert.assertEquals("points of " + t, points[t], league.standings[t].points);
            Assert.assertEquals("position of " + t, positions[t], league.standings[t].position);
        }
    }

    @Test
    public void savedSeasonLoadsBackTheSameTableAndRound() throws IOException {
        LeagueData data = newSeason();
        League league = data.competition;
        data.chooseTeam(3);
        data.myTeam.kit = 7;
        league.currentRound = 4;
        // Figures stay consistent, with won + drawn + lost = 4. For t = 4 that is 1 won and 2
        // lost, 9 for and 5 against, and 4 points.
        for (int t = 0; t < data.teamCount; t++) {
            Standing s = league.standings[t];
            s.played = 4;
            s.won = t % 3;
            s.drawn = 1;
            s.lost = 3 - t % 3;
            s.goalsFor = 2 * t + 1;
            s.goalsAgainst = 9 - t;
            s.points = 3 * s.won + 1;
        }
        // Positions are worked out from the figures set above, so the saved record holds a real
        // order.
        league.sortPositions();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.save(new DataOutputStream(bytes));
        byte[] record = bytes.toByteArray();

        // The record is loaded into a freshly read season, so each value checked must come from
        // the record and not from defaults.
        LeagueData loaded = newSeason();
        loaded.load(new DataInputStream(new ByteArrayInputStream(record)));
        Assert.assertEquals(3, loaded.myTeamIndex);
        Assert.assertEquals(7, loaded.myTeam.kit);
        Assert.assertEquals(4, loaded.competition.currentRound);
        byte[][] table = league.buildTable();
        byte[][] loadedTable = loaded.competition.buildTable();
        for (int p = 0; p < table.length; p++) {
            Assert.assertArrayEquals(table[p], loadedTable[p]);
        }
        for (int t = 0; t < data.teamCount; t++) {
            Standing a = league.standings[t];
            Standing b = loaded.competition.standings[t];
            Assert.assertEquals(a.position, b.position);
            Assert.assertArrayEquals(new int[] { a.played, a.won, a.drawn, a.lost, a.goalsFor, a.goalsAgainst },
                    new int[] { b.played, b.won, b.drawn, b.lost, b.goalsFor, b.goalsAgainst });
        }
        // A record for another team count is refused.
        record[2 + "1d_league.bin".length() + 2 + "sp_RMF2009_1D_LEAGUE".length() + 3]++;
        // The byte bumped above sits at offset 2 + 13 + 2 + 20 + 3 = 40, just past the two
        // length-prefixed names and three more bytes; load must refuse it with an IOException.
        try {
            newSeason().load(new DataInputStream(new ByteArrayInputStream(record)));
            Assert.fail("team count mismatch accepted");
        } catch (IOException expected) {
        }
    }
}
