package unnamed;

/** Lines for the developer on standard output. */
public final class Log {
    private Log() {
    }

    public static void debug(String text) {
        System.out.println(text);
    }
}
