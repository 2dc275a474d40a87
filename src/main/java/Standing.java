/**
 * One team's line of the league table.
 */
public final class Standing {
    int team;

    /**
     * 0-based rank in the table.
     */
    int position;

    int played, won, drawn, lost, goalsFor, goalsAgainst, points;

    Standing(int team) {
        this.team = team;
    }
}
