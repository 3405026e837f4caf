package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts one MIDlet of the suite in MicroEmulator's headless launcher, as the tests' host. */
final class Emulator {
    private Emulator() {
    }

    /** Starts the MIDlet anew in the same emulator: its record stores are kept. */
    static MIDlet restart() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != old && Display.getDisplay(midlet).getCurrent() != null) return midlet;
            Thread.sleep(50);
        }
        throw new AssertionError("no restart");
    }

    /** Runs the screen's command of that label, as its soft key would. */
    static void command(Displayable screen, String label) throws Exception {
        Vector commands = (Vector) call(screen, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                listener(screen).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Chooses a row of a list. */
    static void select(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    private static CommandListener listener(Displayable screen) throws Exception {
        return (CommandListener) call(screen, "getCommandListener");
    }

    private static Object call(Displayable screen, String name) throws Exception {
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }

    static MIDlet start(final String midletClass) throws Exception {
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                        "--propertiesjad", "suite.jad", midletClass});
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() != null) return midlet;
            Thread.sleep(50);
        }
        throw new AssertionError(midletClass + " showed no screen");
    }

    private static Displayable awaited;

    /**
     * The next screen of that type the display shows (not the one this gave last): lcdui changes
     * screens on its own thread.
     */
    static Displayable await(MIDlet midlet, Class type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!type.isInstance(current(midlet)) || current(midlet) == awaited) {
            if (System.currentTimeMillis() > end) throw new AssertionError("shown: " + current(midlet));
            Thread.sleep(20);
        }
        return awaited = current(midlet);
    }

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }
}
