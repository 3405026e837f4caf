package unnamed;

/** A contact-list entry that is not a buddy of the server's list. */
public abstract class SpecialNode extends ListItem {
}
