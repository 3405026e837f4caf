package unnamed;

import multime.MultiME;

/**
 * Maps a presence index (0 to 14) to its icon in the store, its sort priority and its name key. Both
 * static tables below are parallel and must keep 15 entries each.
 */
public final class ColumnMap {
    private ItemStore source;
    private int[] iconIndexes;
    private static int[] priorities;
    private static String[] nameKeys;

    static {
        MultiME.classLoaded("bw");
        // Any byte index outside 0 to 14 throws ArrayIndexOutOfBoundsException here and in
        // nameKeys.
        priorities = new int[]{29, 1, 7, 0, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 14};
        nameKeys = new String[]{"p3", "q3", "i3", "j3", "r3", "s3", "t3", "u3", "v3", "n3", "o3", "k3", "l3", "m3", "status_not_in_list"};
    }

    public ColumnMap(ItemStore source, int[] iconIndexes) {
        this.source = source;
        this.iconIndexes = iconIndexes;

        // When the store has nothing at slot 14, slot 14 falls back to slot 0. This writes into
        // the caller's array, because it is kept without copying.
        if (null == source.get(iconIndexes[14])) {
            iconIndexes[14] = iconIndexes[0];
        }
    }

    public static String getName(byte key) {
        return Text.get(nameKeys[key]);
    }

    public final Item getItem(byte index) {
        return source.get(iconIndexes[index]);
    }

    public static int getPriority(byte index) {
        return priorities[index];
    }

    public static boolean isTerminal(byte index) {
        switch (index) {
            case 2:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return true;
            default:
                return false;
        }
    }

    public static boolean isOffline(byte index) {
        switch (index) {
            case 0:
                return true;
            default:
                return false;
        }
    }

    /**
     * Repeats the static initializer and must be kept identical to it.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bw");
        priorities = new int[]{29, 1, 7, 0, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 14};
        nameKeys = new String[]{"p3", "q3", "i3", "j3", "r3", "s3", "t3", "u3", "v3", "n3", "o3", "k3", "l3", "m3", "status_not_in_list"};
    }

    public static void staticSuperCleaningRoutine() {}
}
