import java.io.DataInputStream;
import java.io.IOException;

/**
 * One club of the division: names, season objective, kit choice, strength and the two kit
 * colour sets compared for a clash.
 */
public final class TeamProfile extends EventSource {
    byte[] name;

    byte[] description;

    /**
     * Unique id, the team's index.
     */
    int id;

    /**
     * Target final position, 0-based (0 = champion).
     */
    byte objective;

    /**
     * Appearance index 0 to 8, chosen on the kit screen or rerolled by the match.
     */
    byte kit;

    int attack, defence, speed;

    /**
     * First and second kit: RGB colours, shirt first, then shorts.
     */
    int[] firstKit, secondKit;

    /**
     * Reads one team of the teams file.
     */
    TeamProfile(DataInputStream in) throws IOException {
        name = toBytes(in.readUTF());
        description = toBytes(in.readUTF());
        id = in.readUnsignedByte();
        objective = in.readByte();
        kit = in.readByte();
        attack = in.readUnsignedByte();
        defence = in.readUnsignedByte();
        speed = in.readUnsignedByte();
        firstKit = (int[]) readArray(0, 2, in);
        secondKit = (int[]) readArray(0, 2, in);
    }

    /**
     * Strength used to simulate matches, about 175 to 300.
     */
    int rating() {
        return attack + defence + speed;
    }

    /**
     * Colour difference of two kits, capped at max. Each colour pair gives the weighted square
     * of its RGB difference (30, 59, 11), up to 6502500; the shirt counts three times, the other
     * colours once, and the sum is divided by the total weight. 1906000 or more means the kits
     * do not clash.
     */
    static int distanceBetween(int[] a, int[] b, int max) {
        int total = 0;
        int weights = 0;
        for (int i = 0; i < a.length && i < b.length; i++) {
            int dr = (a[i] >> 16 & 255) - (b[i] >> 16 & 255);
            int dg = (a[i] >> 8 & 255) - (b[i] >> 8 & 255);
            int db = (a[i] & 255) - (b[i] & 255);
            int weight = i == 0 ? 3 : 1;
            total += weight * (30 * dr * dr + 59 * dg * dg + 11 * db * db);
            weights += weight;
        }
        return Math.min(total / weights, max);
    }
}
