/*
 * Part of the stand-in for the ICQ (OSCAR) server: relays the answers clients give each other's
 * away-text and xStatus (xtraz) requests, which go as client auto-responses (SNAC 4/0B), to the
 * UIN they name, with the sender's UIN in its place. (The requests themselves are channel-2
 * messages, relayed by Messages.)
 */
package oscar;

public final class StatusRelay {
    private StatusRelay() {
    }

    public static void install(OscarServer server) {
        server.register(0x04, 0x0B, (s, snac) -> {
            Session target = server.session(Messages.target(snac.data));
            if (target != null) target.send(0x04, 0x0B, 0, Messages.readdress(snac.data, s.uin, new byte[0]));
        });
    }
}
