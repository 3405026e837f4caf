package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts one MIDlet of the suite in MicroEmulator's headless launcher, as the tests' host. */
final class Emulator {
    private Emulator() {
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

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }
}
