package unnamed;

/** Key codes of the browser's canvas. */
final class KeyUtil {
    private KeyUtil() {
    }

    /**
     * Keypad keys that stand for themselves: '0', '1', '3', '7', '9', '*' and '#'. The keys '2',
     * '4', '5', '6' and '8' act as the arrows and fire.
     */
    static boolean isKeypadKey(int key) {
        return key == '*' || key == '#' || key >= '0' && key <= '9' && "24568".indexOf(key) == -1;
    }
}
