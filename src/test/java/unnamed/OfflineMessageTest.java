/*
 * Ann signs on alone and sends to Bob while he is offline; the test polls the server's offline
 * store until the message is kept. A second account for Bob then connects, which must fetch the
 * message as an offline event, show it in his chat with Ann under her name and its time, and make
 * the server remove it. Every wait polls every 50 ms and fails after 15 seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;
import javax.microedition.midlet.MIDlet;
import oscar.OscarServer;
import org.junit.Test;

/**
 * A message to Bob while he is off is kept by the server; at his login it is fetched, shown in
 * his chat with Ann with its date and time, and deleted from the server.
 */
public class OfflineMessageTest {
    @Test
    public void offlineMessageFetchedShownAndGone() throws Exception {
        OscarServer server = Oscar.startBuddies();
        MIDlet midlet = Emulator.start("unnamed.App");
        Oscar.enterAccount(midlet, "1001", "one");
        IcqAccount ann = (IcqAccount) App.getInstance().getAccounts()[0];
        ann.connect();
        // Sending only begins once Ann is connected and Bob's item shows him offline.
        ListItem bobAtAnn = Oscar.await(ann, "1002", item -> ann.isConnected() && !item.isOnline(), "offline");
        ChatScreen.get(bobAtAnn).send("While you were out");
        for (long end = System.currentTimeMillis() + 15000; server.messages.offline("1002").isEmpty(); Thread.sleep(50))
            assertTrue("not kept", System.currentTimeMillis() < end);

        // Bob's account is built in code instead of through the sign-in form.
        IcqAccount bob = new IcqAccount();
        bob.setUin("1002");
        bob.password = "two";
        App.getInstance().addAccount(bob);
        bob.connect();
        for (long end = System.currentTimeMillis() + 15000; bob.events.isEmpty(); Thread.sleep(50))
            assertTrue("not fetched", System.currentTimeMillis() < end);
        MessageEvent event = (MessageEvent) bob.events.elementAt(0);
        assertTrue(event.offline);
        // The event time is in seconds and shifted by the raw zone offset, without daylight
        // saving; 120 seconds of tolerance covers the delay.
        long local = System.currentTimeMillis() / 1000 + TimeZone.getDefault().getRawOffset() / 1000;
        assertTrue("time " + event.time + " not " + local, Math.abs(event.time - local) < 120);
        // The chat line holds the sender's name, the formatted date and time, a newline, then the
        // text.
        assertEquals("Ann " + ChatScreen.formatTime(event.time, true) + "\nWhile you were out",
                ChatScreen.get(bob.findItem("1001")).getContent());
        for (long end = System.currentTimeMillis() + 15000; !server.messages.offline("1002").isEmpty(); Thread.sleep(50))
            assertTrue("not deleted", System.currentTimeMillis() < end);
    }
}
