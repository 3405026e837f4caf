package unnamed;

/** A screen of details about a contact; it follows the details as they arrive. */
public final class InfoScreen extends Screen {
    public InfoScreen(String title) {
        super(title);
        active = true;
    }
}
