/*
 * Stand-in for the MultiME runtime's display wrapper: the merged MIDlets share the suite's one
 * lcdui Display through it.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {
    private final Display display;

    public FakeDisplay(MIDlet midlet) {
        display = Display.getDisplay(midlet);
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }
}
