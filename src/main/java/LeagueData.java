import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The division: its teams, the user's club and the competition, and the season record.
 */
public final class LeagueData extends EventSource {
    TeamProfile[] teams;

    int teamCount;

    TeamProfile myTeam;

    /**
     * The user's team, -1 when none is chosen.
     */
    int myTeamIndex;

    /**
     * 0 when the user's team plays at home in the current round.
     */
    int venue;

    League competition;

    LeagueData() {
        myTeamIndex = -1;
    }

    void reset() {
        myTeam = null;
        myTeamIndex = -1;
        venue = 0;
        competition = null;
    }

    void chooseTeam(int i) {
        myTeamIndex = i;
        myTeam = teams[i];
    }

    /**
     * Reads the teams file: u8 count, then each team.
     */
    void loadTeams(DataInputStream in) throws IOException {
        teamCount = in.readUnsignedByte();
        teams = new TeamProfile[teamCount];
        for (int i = 0; i < teamCount; i++) {
            teams[i] = new TeamProfile(in);
        }
    }

    void loadCompetition(String file, String recordName) throws IOException {
        DataInputStream in = new DataInputStream(openStream(file));
        try {
            competition = new League(this, in);
        } finally {
            in.close();
        }
        competition.file = file;
        competition.recordName = recordName;
    }

    /**
     * Writes the season record: league file and record names, the user's team, kit and round,
     * then the team count and each team's table line.
     */
    void save(DataOutputStream out) throws IOException {
        League league = competition;
        out.writeUTF(league.file);
        out.writeUTF(league.recordName);
        out.writeByte(myTeamIndex);
        out.writeByte(myTeam.kit);
        out.writeByte(league.currentRound);
        out.writeByte(teamCount);
        for (int i = 0; i < teamCount; i++) {
            Standing s = league.standings[i];
            out.writeByte(s.played);
            out.writeByte(s.won);
            out.writeByte(s.drawn);
            out.writeByte(s.lost);
            out.writeShort(s.goalsFor);
            out.writeShort(s.goalsAgainst);
            out.writeShort(s.points);
        }
    }

    /**
     * Reads a season record written by save; the teams must be loaded already.
     */
    void load(DataInputStream in) throws IOException {
        loadCompetition(in.readUTF(), in.readUTF());
        int team = in.readUnsignedByte();
        byte kit = in.readByte();
        int round = in.readUnsignedByte();
        if (in.readUnsignedByte() != teamCount) {
            throw new IOException();
        }
        chooseTeam(team);
        myTeam.kit = kit;
        League league = competition;
        league.currentRound = round;
        for (int i = 0; i < teamCount; i++) {
            Standing s = league.standings[i];
            s.played = in.readUnsignedByte();
            s.won = in.readUnsignedByte();
            s.drawn = in.readUnsignedByte();
            s.lost = in.readUnsignedByte();
            s.goalsFor = in.readShort();
            s.goalsAgainst = in.readShort();
            s.points = in.readShort();
        }
        league.sortPositions();
    }
}
