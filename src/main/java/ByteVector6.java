public final class ByteVector6 {
    public byte base;
    public byte midHi;
    public byte midLo;
    public byte loHi;
    public byte loLo;
    public byte extra;

    /**
     * Signed differences borrow across bytes. base 1, midHi-midLo 2 and loHi-loLo 3 give 66051.
     */
    public final int packedValue() {
        return (this.base << 16) + (this.midHi - this.midLo << 8) + this.loHi - this.loLo;
    }
}
