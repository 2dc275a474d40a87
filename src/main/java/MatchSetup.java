/**
 * Keeps display state for a match: the first two players' scores as byte strings, fixed clock
 * coordinates, a centre x taken as half an image's width plus 2, and a banner text that ends at an
 * absolute frame tick.
 */
public final class MatchSetup extends EventSource {
    FootballMatch model;
    Athlete[] players;
    boolean ready;
    int clockX = 121;
    int clockY = 1;
    byte[] clockNote;
    byte[][] keys = new byte[2][];
    int centerX;
    byte[] banner;
    int bannerEnd;

    public final void buildKeys() {
        // Scores are converted only when this runs, so the keys show old scores until buildKeys is
        // called again.
        keys[0] = toBytes("" + players[0].score);
        keys[1] = toBytes("" + players[1].score);
    }

    public MatchSetup(FootballMatch model) {
        this.model = model;
        this.players = this.model.players;
        this.centerX = (loadImage(11).getWidth() >> 1) + 2;
        // Needs model.players to hold at least two athletes.
        this.buildKeys();
    }

    public final void showBanner(int textIndex, int ticks) {
        this.banner = loadText(textIndex);
        // Stores an absolute tick: asking for 50 ticks at frameTick 100 gives 150.
        this.bannerEnd = frameTick + ticks;
    }
}
