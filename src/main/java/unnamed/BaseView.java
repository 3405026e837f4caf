package unnamed;

/**
 * A screen of the browser shown in the page view's place (files, bookmarks, settings): it holds
 * the controller, the view and its soft keys; the view passes it keys, commands and menu actions.
 */
public abstract class BaseView {
    public final AppContext mainController;
    public final Display display;
    public SoftKey selectCommand, backCommand;
    public PopupMenu popupMenu;
    public String currentPath;

    public BaseView(AppContext mainController, Display display) {
        this.mainController = mainController;
        this.display = display;
    }

    public void setSoftKeys(SoftKey left, SoftKey right) {
        display.setCommands(left, right);
    }

    /** Shows the screen's page again. */
    public void refresh(Message page) {
        display.show(page);
    }

    public void onCommand(SoftKey command) {
    }

    /** A menu item of this screen's menu (its code). */
    public void onAction(byte code) {
    }

    /** The soft keys run their commands; other keys move over the screen's page. */
    public void onKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7) mainController.softKey(keyCode);
        else display.dispatchKey(keyCode);
    }

    /** The hotkey-action menu's picks (type -125) and commands by id. */
    public void onShortcut(int id) {
    }

    public void onCommand(int id) {
    }
}
