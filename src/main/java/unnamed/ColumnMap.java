package unnamed;

import multime.MultiME;

/**
 * Maps a byte column index (0 to 14) to an item in the store and a display key. Both static tables
 * below are parallel and must keep 15 entries each.
 */
public final class ColumnMap {
    private ItemStore source;
    private int[] indexes;
    private static int[] columnOrder;
    private static String[] columnKeys;

    static {
        MultiME.classLoaded("bw");
        // Any byte index outside 0 to 14 throws ArrayIndexOutOfBoundsException here and in
        // columnKeys.
        columnOrder = new int[]{29, 1, 7, 0, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 14};
        columnKeys = new String[]{"p3", "q3", "i3", "j3", "r3", "s3", "t3", "u3", "v3", "n3", "o3", "k3", "l3", "m3", "status_not_in_list"};
    }

    public ColumnMap(ItemStore source, int[] indexes) {
        this.source = source;
        this.indexes = indexes;

        // When the store has nothing at slot 14, slot 14 falls back to slot 0. This writes into
        // the caller's array, because it is kept without copying.
        if (null == source.get(indexes[14])) {
            indexes[14] = indexes[0];
        }
    }

    public static String getKeyName(byte key) {
        return Text.get(columnKeys[key]);
    }

    public final Item getItem(byte index) {
        return source.get(indexes[index]);
    }

    public static int getIndex(byte index) {
        return columnOrder[index];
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

    public static boolean isFirst(byte index) {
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
        columnOrder = new int[]{29, 1, 7, 0, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 14};
        columnKeys = new String[]{"p3", "q3", "i3", "j3", "r3", "s3", "t3", "u3", "v3", "n3", "o3", "k3", "l3", "m3", "status_not_in_list"};
    }

    public static void staticSuperCleaningRoutine() {}
}
