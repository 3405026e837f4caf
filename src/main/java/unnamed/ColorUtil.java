package unnamed;

/** Colours of page text. */
final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * A text colour over the current background colour: when the two are too close to read (each
     * channel within 50), the text channels move away from the background by 64.
     */
    static int blend(int colour, int background) {
        int result = colour & 0xFFFFFF;
        boolean close = true;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (colour >> shift) & 0xFF;
            int b = (background >> shift) & 0xFF;
            if (Math.abs(a - b) > 50) close = false;
        }
        if (!close) return result;
        result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (colour >> shift) & 0xFF;
            int b = (background >> shift) & 0xFF;
            a = b > 127 ? Math.max(0, a - 64) : Math.min(255, a + 64);
            result |= a << shift;
        }
        return result;
    }
}
