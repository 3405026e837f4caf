package unnamed;

/** A soft key of the browser's views: its label and the command code it runs. */
public final class SoftKey {
    public String label;
    public short code;

    public SoftKey(String label, short code) {
        this.label = label;
        this.code = code;
    }
}
