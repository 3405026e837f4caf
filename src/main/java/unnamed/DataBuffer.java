package unnamed;

import java.io.ByteArrayOutputStream;

/** A growing byte buffer whose bytes can be read in place. */
public final class DataBuffer extends ByteArrayOutputStream {
    public DataBuffer(int capacity) {
        super(capacity);
    }

    /** The buffer itself, valid up to size(). */
    public byte[] bytes() {
        return buf;
    }
}
