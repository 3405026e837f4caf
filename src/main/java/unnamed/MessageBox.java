package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/** A note to the user over the current screen, until dismissed. */
public final class MessageBox {
    private final Alert alert;

    public MessageBox(String titleKey, String text) {
        alert = new Alert(Text.get(titleKey), text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
    }

    public final void show() {
        App.getInstance().alert(alert);
    }
}
