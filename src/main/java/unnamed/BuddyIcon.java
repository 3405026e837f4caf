package unnamed;

/**
 * A user's details as shown on an InfoScreen: UIN and name, and the screen itself. Filling and
 * showing the details comes with the roster issue (info and search).
 */
public final class BuddyIcon {
  public final IcqAccount account;
  public String uin;
  public String name;
  public InfoScreen screen;

  public BuddyIcon (IcqAccount account) {
    this.account = account;
  }

  public final void showLoading () {
  }

  public final void showDetails () {
  }
}
