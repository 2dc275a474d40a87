/**
 * The goalkeeper: he keeps between the ball and his goal, comes out for a loose ball near him and
 * may take it in his hands inside his own box.
 */
public final class MoveEvent extends Ball {
    MoveEvent(Athlete owner) {
        super(owner, 1, 0, 3990 << 10);
        record.flag = 1;
    }
}
