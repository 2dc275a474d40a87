/**
 * Combines five bytes into an int: hiByte << 16, plus (midHi - midLo) << 8, plus loHi - loLo.
 */
public final class SixByteVector {

    public byte hiByte;
    public byte midHi;
    public byte midLo;
    public byte loHi;
    public byte loLo;
    public byte extra;

    public final int toInt() {
        return (hiByte << 16) + (midHi - midLo << 8) + loHi - loLo;
    }
}
