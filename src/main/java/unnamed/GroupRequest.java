package unnamed;

/**
 * A request of the account about another user: authorisation asked with the text as reason
 * (type 3), authorisation answered, granted when the flag is set, else refused (type 4), or a
 * search of the address as UIN (type 5). A RequestTask sends it.
 */
public final class GroupRequest {
  public final IcqAccount account;
  public final int type;
  public final String address;
  public final String text;
  public final boolean granted;

  public GroupRequest (IcqAccount account, int type, String address, String text, boolean granted) {
    this.account = account;
    this.type = type;
    this.address = address;
    this.text = text;
    this.granted = granted;
  }
}
