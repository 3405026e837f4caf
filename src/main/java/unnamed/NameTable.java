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

    // Non-negative moods are reduced to their low byte
    public final Item getIcon(int mood) {
        // For example, 0x1A3 becomes 0xA3 (163). A negative mood reaches source.get unchanged.
        int index = mood < 0 ? mood : mood & 0xff;
        return source.get(index);
    }


    public final String getName(int mood) {
        int index;
        // Any index outside the names array, including every negative one, yields text "c4"
        // instead of throwing.
        return (index = mood < 0 ? mood : mood & 0xff) >= 0 && index < this.names.length ? this.names[index] : Text.get("c4");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bz");
    }

    public static void staticSuperCleaningRoutine() {}
}
