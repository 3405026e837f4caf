package unnamed;

/** A contact-list entry other than a buddy that is kept with its group when the list is merged. */
public abstract class ComboNode extends ListItem {
}
