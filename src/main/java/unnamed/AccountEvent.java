package unnamed;

/** Something that happened to an account, from the contact with the given address. */
public class AccountEvent {
    public final Account account;
    public final String uin;

    public AccountEvent(Account account, String uin) {
        this.account = account;
        this.uin = uin;
    }
}
