package unnamed;

/**
 * The messenger's texts by key. The table behind the keys is not part of the suite, so a key
 * shows as itself.
 */
public final class Text {
    private Text() {
    }

    public static String get(String key) {
        return key;
    }
}
