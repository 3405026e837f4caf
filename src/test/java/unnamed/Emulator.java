package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts one MIDlet of the suite in MicroEmulator's headless launcher, as the tests' host. */
final class Emulator {
    private Emulator() {
    }

    /** Starts the MIDlet; options are more launcher options, e.g. FILES. */
    static MIDlet start(final String midletClass, final String... options) throws Exception {
        final List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system", "--rms", "memory"));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("--propertiesjad", jad, midletClass));
        Thread launcher = new Thread(new Runnable() {
            public void run() {
                Headless.main(args.toArray(new String[0]));
            }
        });
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Display.getDisplay asked before the MIDlet made its own display would make a second
            // one (MicroEmulator does not lock it), so the MIDlet's display access is read instead.
            MIDletAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
            DisplayAccess display = access == null ? null : access.getDisplayAccess();
            if (display != null && display.getCurrent() != null) return midlet;
            Thread.sleep(50);
        }
        throw new AssertionError(midletClass + " showed no screen");
    }

    /** The JAD the MIDlet reads its settings from; a test may give a copy pointing at its stand-ins. */
    static String jad = "suite.jad";

    /** The launcher option that serves JSR-75 files (MicroEmulator's file system). */
    static final String[] FILES = {"--impl", "org.microemu.cldc.file.FileSystem"};

    /**
     * Gives this JVM a fresh temporary user.home, under which MicroEmulator's file system keeps
     * its root (the headless launcher reads no fsRoot setting); returns that root, with the roots
     * c/ and e/ made.
     */
    static File fileRoot() throws IOException {
        File home = Files.createTempDirectory("files").toFile();
        System.setProperty("user.home", home.getPath());
        File root = new File(home, ".microemulator/filesystem");
        new File(root, "c").mkdirs();
        new File(root, "e").mkdirs();
        return root;
    }

    /** Starts the MIDlet anew in the same emulator: its record stores are kept. */
    static MIDlet restart() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        long end = System.currentTimeMillis() + 60000;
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
                final CommandListener listener = listener(screen);
                onDisplay(() -> listener.commandAction(command, screen));
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Chooses a row of a list. */
    static void select(javax.microedition.lcdui.List list, int index) throws Exception {
        selectIf(list, index, null);
    }

    /** Chooses the row if it still shows that text (any text when null); false when it does not. */
    static boolean selectIf(javax.microedition.lcdui.List list, int index, String text) throws Exception {
        final CommandListener listener = listener(list);
        final boolean[] chosen = new boolean[1];
        onDisplay(() -> {
            if (text != null && (index >= list.size() || !list.getString(index).equals(text))) return;
            list.setSelectedIndex(index, true);
            listener.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
            chosen[0] = true;
        });
        return chosen[0];
    }

    /**
     * Runs the action on the display's thread, where the host runs key presses and the program its
     * screen updates, and waits for it.
     */
    static void onDisplay(Runnable action) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final boolean[] ran = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            synchronized (ran) {
                ran[0] = true;
                ran.notifyAll();
            }
        });
        synchronized (ran) {
            long end = System.currentTimeMillis() + 15000;
            while (!ran[0] && System.currentTimeMillis() < end) ran.wait(100);
        }
        if (failure[0] != null) throw new AssertionError(failure[0]);
        if (!ran[0]) throw new AssertionError("the display did not run it");
    }

    private static CommandListener listener(Displayable screen) throws Exception {
        return (CommandListener) call(screen, "getCommandListener");
    }

    private static Object call(Displayable screen, String name) throws Exception {
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(screen);
    }

    private static Displayable awaited;

    /**
     * The next screen of that type the display shows (not the one this gave last): lcdui changes
     * screens on its own thread.
     */
    static Displayable await(MIDlet midlet, Class type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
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
