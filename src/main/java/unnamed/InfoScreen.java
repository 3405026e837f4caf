package unnamed;

/** A screen of details about a contact. */
public final class InfoScreen extends Screen {
    public InfoScreen(String title) {
        super(title);
    }
}
