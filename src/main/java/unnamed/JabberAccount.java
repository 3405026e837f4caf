package unnamed;

/** An account of the Jabber protocol; the suite holds none of its code. */
public abstract class JabberAccount extends Account {
}
