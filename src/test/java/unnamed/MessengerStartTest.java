package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class MessengerStartTest {
    @Test
    public void showsItsFirstScreen() throws Exception {
        MIDlet midlet = Emulator.start("unnamed.App");
        assertTrue(midlet instanceof App);
    }
}
