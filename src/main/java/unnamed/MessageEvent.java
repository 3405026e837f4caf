package unnamed;

/** A message received, with its time; offline messages were kept by the server. */
public final class MessageEvent extends AccountEvent {
    public final long time;
    public final String text;
    public final boolean offline;

    public MessageEvent(String uin, Account account, long time, String text, boolean offline) {
        super(account, uin);
        this.time = time;
        this.text = text;
        this.offline = offline;
    }
}
