package unnamed;

/**
 * What the keys of the next messenger screen shown do, as text keys: the left soft key, the select
 * key and the right soft key. A ListScreen takes them when it is shown.
 */
public final class Hints {
    static String left = "";
    static String select = "";
    static String right = "";

    private Hints() {
    }

    public static void set(String leftKey, String selectKey, String rightKey) {
        left = leftKey;
        select = selectKey;
        right = rightKey;
    }
}
