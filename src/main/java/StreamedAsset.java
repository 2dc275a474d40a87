/*
 * Base for assets built from a data stream: the constructor reads a short array, then a byte
 * array; a static cache holds instances.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class StreamedAsset extends EventSource {
    public static int counter;
    public static StreamedAsset[] cache;
    short[] shortData;
    byte[] byteData;

    public StreamedAsset(DataInputStream stream) throws IOException {
        shortData = (short[]) readArray(0, 1, stream);
        byteData = (byte[]) readArray(0, 0, stream);
    }
}
