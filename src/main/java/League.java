import java.io.DataInputStream;
import java.io.IOException;

/**
 * A round-robin season: fixtures, the table and the results of each round.
 */
public final class League extends EventSource {
    LeagueData leagueData;

    byte[] name;

    byte[] description;

    /**
     * Resource and record names, kept for the season record.
     */
    String file, recordName;

    /**
     * Times each pair meets (2 = home and away).
     */
    int legs;

    /**
     * Next round to play, 0-based.
     */
    int currentRound;

    int roundCount, matchesPerRound;

    /**
     * [round][match][0 = home, 1 = away] team indices.
     */
    byte[][][] fixtures;

    /**
     * Table lines, indexed by team.
     */
    Standing[] standings;

    /**
     * The user's opponent and match in the current round, written by the menu.
     */
    int opponent, matchIndex;

    /**
     * Reads the league file (UTF name, UTF description, u8 legs) and builds the fixtures by the
     * circle method: team n-1 stays fixed while the others rotate, so every team plays once a
     * round. Home and away alternate, and each later leg swaps them.
     */
    League(LeagueData data, DataInputStream in) throws IOException {
        leagueData = data;
        name = toBytes(in.readUTF());
        description = toBytes(in.readUTF());
        legs = in.readUnsignedByte();
        int n = data.teamCount;
        int rounds = n - 1;
        matchesPerRound = n / 2;
        roundCount = legs * rounds;
        fixtures = new byte[roundCount][matchesPerRound][2];
        for (int r = 0; r < roundCount; r++) {
            int c = r % rounds;
            for (int m = 0; m < matchesPerRound; m++) {
                int home = m == 0 ? c : (c + m) % rounds;
                int away = m == 0 ? n - 1 : (c + rounds - m) % rounds;
                // Match 0 swaps on odd rounds, the others on odd matches; odd legs swap back.
                if (((m == 0 ? c : m) + r / rounds & 1) != 0) {
                    int t = home;
                    home = away;
                    away = t;
                }
                fixtures[r][m][0] = (byte) home;
                fixtures[r][m][1] = (byte) away;
            }
        }
        standings = new Standing[n];
        for (int i = 0; i < n; i++) {
            standings[i] = new Standing(i);
        }
        sortPositions();
    }

    /**
     * Records the current round: the user's match (home goals first) and the other matches,
     * simulated through the scene. The scene's scores are then set back to the user's match.
     */
    void recordResult(MatchStats scene, int homeGoals, int awayGoals) {
        byte[][] round = fixtures[currentRound];
        for (int m = 0; m < matchesPerRound; m++) {
            if (m == matchIndex) {
                scene.homeGoals = homeGoals;
                scene.awayGoals = awayGoals;
            } else {
                FootballMatch.simulateScore(round[m][0], round[m][1], scene);
            }
            addResult(standings[round[m][0]], scene.homeGoals, scene.awayGoals);
            addResult(standings[round[m][1]], scene.awayGoals, scene.homeGoals);
        }
        scene.homeGoals = homeGoals;
        scene.awayGoals = awayGoals;
        sortPositions();
    }

    private static void addResult(Standing s, int scored, int conceded) {
        s.played++;
        s.goalsFor += scored;
        s.goalsAgainst += conceded;
        if (scored > conceded) {
            s.won++;
            s.points += 3;
        } else if (scored == conceded) {
            s.drawn++;
            s.points++;
        } else {
            s.lost++;
        }
    }

    /**
     * Ranks the teams by points, goal difference, goals scored, then team index.
     */
    void sortPositions() {
        int n = standings.length;
        Standing[] order = new Standing[n];
        for (int i = 0; i < n; i++) {
            Standing s = standings[i];
            int p = i;
            while (p > 0 && ahead(s, order[p - 1])) {
                order[p] = order[p - 1];
                p--;
            }
            order[p] = s;
        }
        for (int p = 0; p < n; p++) {
            order[p].position = p;
        }
    }

    private static boolean ahead(Standing a, Standing b) {
        if (a.points != b.points) {
            return a.points > b.points;
        }
        int difference = a.goalsFor - a.goalsAgainst - (b.goalsFor - b.goalsAgainst);
        if (difference != 0) {
            return difference > 0;
        }
        if (a.goalsFor != b.goalsFor) {
            return a.goalsFor > b.goalsFor;
        }
        return a.team < b.team;
    }

    /**
     * Table rows in position order: "position. name points".
     */
    byte[][] buildTable() {
        byte[][] rows = new byte[standings.length][];
        for (int i = 0; i < standings.length; i++) {
            Standing s = standings[i];
            byte[] head = toBytes((s.position + 1) + ". ");
            byte[] team = leagueData.teams[i].name;
            byte[] tail = toBytes(" " + s.points);
            byte[] row = new byte[head.length + team.length + tail.length];
            System.arraycopy(head, 0, row, 0, head.length);
            System.arraycopy(team, 0, row, head.length, team.length);
            System.arraycopy(tail, 0, row, head.length + team.length, tail.length);
            rows[s.position] = row;
        }
        return rows;
    }
}
