package unnamed;

/**
 * The settings screen shown in the page view, and the folders the file pickers remember.
 * getMode tells the menu what the focused row allows (-2 nothing selected ... 3).
 */
public class Settings extends BaseView {
    public static String savedPath, savedNandPath;
    protected byte mode = -2;

    public Settings(AppContext mainController, Display display) {
        super(mainController, display);
    }

    public byte getMode() {
        return mode;
    }

    /** Whether the edited values can be applied. */
    public boolean canApply(Object values) {
        return display.getMessage() != null && display.getMessage().isEdited();
    }
}
