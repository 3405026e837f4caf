package unnamed;

/** The account owner's status as the user chose it: presence index, xStatus and its texts. */
public final class OwnStatus {
    /** 3 (online) until the user picks another; 0 is offline. */
    public byte presence = 3;
    /** xStatus index, -1 for none. */
    public byte mood = -1;
    public String title;
    public String message;
}
