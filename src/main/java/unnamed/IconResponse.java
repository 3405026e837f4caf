package unnamed;

/**
 * A search or info answer handed to the account (IcqAccount.handleIconResponse): its fields, and
 * the details it completes. Its exchange comes with the roster issue (info and search).
 */
public final class IconResponse {
  private final String [] fields;
  private BuddyIcon icon;

  public IconResponse (String [] fields) {
    this.fields = fields;
  }

  public final String getField (int index) {
    return index < this.fields.length ? this.fields[index] : null;
  }

  public final void setIcon (BuddyIcon icon) {
    this.icon = icon;
  }

  public final void complete () {
    if (null != this.icon && null != this.icon.screen) this.icon.showDetails();
  }
}
