/**
 * What a footballer is: his shirt number and whether he may use his hands.
 */
public final class PlayerRecord {
    /** 0 = outfield player, 1 = goalkeeper. */
    int flag;
    int number;

    PlayerRecord(int flag, int number) {
        this.flag = flag;
        this.number = number;
    }
}
