package unnamed;

/** An account of the MRIM protocol; the suite holds none of its code. */
public abstract class MrimAccount extends Account {
    /** A short message to a phone number through the account's server. */
    public abstract void sendMessage(String number, String text);
}
