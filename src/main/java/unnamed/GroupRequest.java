package unnamed;

/**
 * A white-pages request of the account: a search (type 5) or an add / remove (type 4, told apart
 * by the flag) of the address. Its exchange comes with the roster issue (info and search).
 */
public final class GroupRequest {
  public final IcqAccount account;
  public final int type;
  public final String address;
  public final String text;
  public final boolean flag;

  public GroupRequest (IcqAccount account, int type, String address, String text, boolean flag) {
    this.account = account;
    this.type = type;
    this.address = address;
    this.text = text;
    this.flag = flag;
  }
}
