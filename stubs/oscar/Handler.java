/*
 * Part of the stand-in for the ICQ (OSCAR) server: what answers one kind of SNAC a signed-on
 * client sends (see OscarServer.register).
 */
package oscar;

import java.io.IOException;

public interface Handler {
    void handle(Session session, Snac snac) throws IOException;
}
