/**
 * A footballer's links to the other side: the opponent who takes a restart given against him,
 * and the opponents in order of their distance (Ball.distance) to the goal line his side attacks.
 */
public final class BallLinks {
    private Ball self;

    BallLinks(Ball self) {
        this.self = self;
    }

    /** The outfield opponent nearest to him. */
    final Ball first() {
        Ball[] men = self.owner.partner.men;
        Ball best = men[1];
        for (int i = 2; i < men.length; i++) {
            if (self.gap(men[i]) < self.gap(best)) {
                best = men[i];
            }
        }
        return best;
    }

    /**
     * The opponent -places places from the last man in distance order: step(0) is the last
     * man, step(-1) the second last (the offside line).
     */
    final Ball step(int places) {
        Ball[] men = self.owner.partner.men;
        Ball[] order = new Ball[1 - places];
        for (int i = 0; i < men.length; i++) {
            Ball man = men[i];
            for (int j = 0; j < order.length; j++) {
                if (order[j] == null || man.distance < order[j].distance) {
                    System.arraycopy(order, j, order, j + 1, order.length - j - 1);
                    order[j] = man;
                    break;
                }
            }
        }
        return order[order.length - 1];
    }
}
