package unnamed;

import multime.MultiME;

public final class FlagState {
    /**
     * One shared instance is created when the class loads.
     */
    public static FlagState instance;
    private byte flags = 0;

    static {
        MultiME.classLoaded("ca");
        instance = new FlagState();
    }

    public final void reset() {
        this.flags = 0;
    }

    /**
     * Flags are rebuilt from zero on each call. Bit 2 is set when the secondary matcher matches.
     * Bit 16 is set only when the primary matcher matches and length exceeds 8, so length 8 with a
     * match leaves it clear.
     */
    public final void update(byte[] data, int length) {
        this.flags = (byte) 0;
        boolean isMatch = Capability.primary.matches(data);

        if (Capability.secondary.matches(data)) {
            this.flags = (byte) (this.flags | 2);
        }

        if (length > 8 && isMatch) {
            this.flags = (byte) (this.flags | 16);
        }
    }

    /**
     * True if any bit of the mask is set. For example, hasFlag(18) is true for either bit 2 or bit
     * 16.
     */
    public final boolean hasFlag(int flag) {
        return (flag & this.flags) != 0;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ca");
        instance = new FlagState();
    }

    public static void staticSuperCleaningRoutine() {}
}
