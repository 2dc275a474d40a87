public final class ByteVector6 {
    public byte base;
    public byte alpha;
    public byte beta;
    public byte gamma;
    public byte delta;
    public byte epsilon;

    /**
     * Signed differences borrow across bytes. base 1, alpha-beta 2 and gamma-delta 3 give 66051.
     */
    public final int packedValue() {
        return (this.base << 16) + (this.alpha - this.beta << 8) + this.gamma - this.delta;
    }
}
