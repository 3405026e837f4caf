package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Reads at most limit bytes of the stream it wraps. */
final class LimitedInputStream extends InputStream {
    private final InputStream in;
    int limit;

    LimitedInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (limit <= 0) return -1;
        int b = in.read();
        if (b >= 0) limit--;
        return b;
    }

    public void close() throws IOException {
        in.close();
    }
}
