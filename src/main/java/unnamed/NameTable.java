package unnamed;

import multime.MultiME;

public final class NameTable {
    private final ItemStore source;
    public final String[] names;

    static {
        MultiME.classLoaded("bz");
    }

    public NameTable(ItemStore source, String[] names) {
        this.source = source;
        this.names = names;
    }

    // Non-negative tokens are reduced to their low byte
    public final Item getToken(int token) {
        // For example, 0x1A3 becomes 0xA3 (163). A negative token reaches source.get unchanged.
        int index = token < 0 ? token : token & 0xff;
        return source.get(index);
    }


    public final String getName(int token) {
        int index;
        // Any index outside the names array, including every negative one, yields text "c4"
        // instead of throwing.
        return (index = token < 0 ? token : token & 0xff) >= 0 && index < this.names.length ? this.names[index] : Text.get("c4");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bz");
    }

    public static void staticSuperCleaningRoutine() {}
}
