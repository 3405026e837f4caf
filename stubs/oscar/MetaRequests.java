/*
 * Part of the stand-in for the ICQ (OSCAR) server: the ICQ meta requests (SNAC 15/02), passed on
 * by their request type to the handler registered for it, and their replies (SNAC 15/03). Both
 * carry in TLV 1, little-endian: the length of the rest, the UIN, the type, a sequence number,
 * then the data.
 */
package oscar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class MetaRequests {
    /** Answers one type of meta request. */
    public interface Handler {
        void handle(Session session, int sequence, byte[] data) throws IOException;
    }

    private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();

    MetaRequests(OscarServer server) {
        server.register(0x15, 0x02, (s, snac) -> {
            byte[] block = Bytes.tlv(snac.data, 0, snac.data.length, 0x01);
            if (block == null || block.length < 10) return;
            Handler handler;
            synchronized (this) {
                handler = handlers.get(Bytes.le16(block, 6));
            }
            if (handler != null) handler.handle(s, Bytes.le16(block, 8), Bytes.slice(block, 10, block.length - 10));
        });
    }

    public synchronized void register(int type, Handler handler) {
        handlers.put(type, handler);
    }

    /** Sends the session's client a reply of that type to its request of that sequence number. */
    public static void reply(Session session, int type, int sequence, byte[] data) {
        byte[] block = new Bytes().le16(8 + data.length).le32(Long.parseLong(session.uin)).le16(type)
                .le16(sequence).raw(data).bytes();
        session.send(0x15, 0x03, 0, new Bytes().tlv(0x01, block).bytes());
    }
}
