package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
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
        long end = System.currentTimeMillis() + 20000;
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

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }
}
