package unnamed;

/**
 * What a contact did to the owner's list: 1 added the owner, 2 refused authorisation, 3 asks for
 * it, 7 granted it, 9 removed by the server.
 */
public final class ContactEvent extends AccountEvent {
    public final int type;
    public final String message;

    public ContactEvent(Account account, int type, String uin, String message) {
        super(account, uin);
        this.type = type;
        this.message = message;
    }
}
