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
     * Flags are rebuilt from zero on each call. Bit 2 is set when the typing notices capability is
     * announced. Bit 16 is set only when the relayed messages capability is announced and the
     * direct-connection version exceeds 8, so version 8 with it leaves it clear.
     */
    public final void update(byte[] data, int version) {
        this.flags = 0;
        boolean relayed = Capability.relayedMessages.matches(data);

        if (Capability.typingNotices.matches(data)) {
            this.flags = (byte) (this.flags | 2);
        }

        if (version > 8 && relayed) {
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
