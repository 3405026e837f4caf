package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** The browser's MIDlet. */
public final class WebClient extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Form("WebClient"));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
