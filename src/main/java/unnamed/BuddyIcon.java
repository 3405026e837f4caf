package unnamed;

/**
 * A user's details as shown on an InfoScreen: UIN, name, the directory's fields (0 UIN, 1 nick,
 * 2 first name, 3 last name, 4 e-mail) and picture, and the screen itself.
 */
public final class BuddyIcon {
  /** Text keys of the fields shown after the name and UIN. */
  private static final String [] LABELS = {null, null, "first_name", "last_name", "email"};

  public final IcqAccount account;
  public String uin;
  public String name;
  public String [] fields = new String [0];
  public Item picture;
  public InfoScreen screen;
  /** Set when the details came, which may be before the screen is made: loading is not shown then. */
  private boolean detailed;

  public BuddyIcon (IcqAccount account) {
    this.account = account;
  }

  public final synchronized void showLoading () {
    if (this.detailed) {
      showDetails();
      return;
    }
    this.screen.refresh();
    add(null, Text.get("loading"));
    this.screen.finish();
  }

  public final synchronized void showDetails () {
    this.detailed = true;
    if (null == this.screen) return;
    this.screen.refresh();
    add(this.picture, null);
    add(null, this.name).setText(this.name, (byte)1, (byte)0);
    add(null, this.account.getIdLabel() + ": " + this.uin);
    for (int i = 2; i < this.fields.length; i++) {
      if (!StringUtil.isEmpty(this.fields[i])) add(null, Text.get(LABELS[i]) + ": " + this.fields[i]);
    }
    this.screen.finish();
  }

  private Screen.Message add (Item item, String text) {
    Screen.Message line = this.screen.createMessage(this.screen.messageCount++);
    line.setItem(item);
    line.setText(text, (byte)0, (byte)0);
    this.screen.appendMessage(line);
    return line;
  }
}
