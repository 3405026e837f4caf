package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class BrowserStartTest {
    @Test
    public void showsItsFirstScreen() throws Exception {
        MIDlet midlet = Emulator.start("unnamed.WebClient");
        assertTrue(midlet instanceof WebClient);
    }
}
