package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** The messenger's MIDlet. */
public final class App extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Form("App"));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
