package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Reads the length-prefixed texts and blocks of a page from the page server. */
public final class InputBuffer {
    private final InputStream in;

    public InputBuffer(InputStream in) {
        this.in = in;
    }

    /** A short length, then that many UTF-8 bytes. */
    public final String readText() throws IOException {
        int length = (read() << 8) | read();
        return new String(readFully(new byte[length]), "UTF-8");
    }

    /** An int length, then that many bytes. */
    public final byte[] readBlock() throws IOException {
        int length = (read() << 24) | (read() << 16) | (read() << 8) | read();
        if (length < 0) {
            throw new IOException("length " + length);
        }
        return readFully(new byte[length]);
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("end of page");
        }
        return b;
    }

    private byte[] readFully(byte[] data) throws IOException {
        for (int done = 0; done < data.length;) {
            int n = in.read(data, done, data.length - done);
            if (n < 0) {
                throw new IOException("end of page");
            }
            done += n;
        }
        return data;
    }
}
