/*
 * Part of the stand-in for the ICQ (OSCAR) server: the user directory behind the ICQ meta
 * requests of type 0x07D0 (answered as type 0x07DA): a user's short info (0x04BA -> 0x0104),
 * search by UIN (0x051F -> 0x01AE) and the owner's own details (0x0C3A -> 0x0C3F). The details
 * are nick, first name, last name and e-mail; a known UIN without details has its UIN as nick.
 */
package oscar;

import java.util.HashMap;
import java.util.Map;

public final class Directory {
    private static final int SUCCESS = 0x0A, FAILURE = 0x32;
    /** The TLVs of 0x0C3A, in the order of the details. */
    private static final int[] FIELDS = {0x0154, 0x0140, 0x014A, 0x015E};

    private final OscarServer server;
    private final Map<String, String[]> details = new HashMap<String, String[]>();

    private Directory(OscarServer server) {
        this.server = server;
    }

    public static Directory install(OscarServer server) {
        Directory directory = new Directory(server);
        server.meta.register(0x07D0, (s, sequence, data) -> {
            byte[] reply = directory.answer(s.uin, Bytes.le16(data, 0), data);
            if (reply != null) MetaRequests.reply(s, 0x07DA, sequence, reply);
        });
        return directory;
    }

    /** The reply to the request of that subtype (its data from offset 2), or null. */
    private synchronized byte[] answer(String owner, int subtype, byte[] data) {
        switch (subtype) {
            case 0x04BA: {
                String[] user = user(Long.toString(Bytes.le32(data, 2)));
                Bytes out = new Bytes().le16(0x0104).u8(user == null ? FAILURE : SUCCESS);
                return user == null ? out.bytes() : strings(out, user).bytes();
            }
            case 0x051F: {
                long uin = Bytes.le32(data, 2);
                String[] user = user(Long.toString(uin));
                Bytes out = new Bytes().le16(0x01AE).u8(user == null ? FAILURE : SUCCESS);
                if (user == null) return out.bytes();
                byte[] found = strings(new Bytes().le32(uin), user).bytes();
                return out.le16(found.length).raw(found).bytes();
            }
            case 0x0C3A: {
                String[] own = user(owner).clone();
                for (int index = 2; index + 4 <= data.length; index += 4 + Bytes.le16(data, index + 2)) {
                    for (int i = 0; i < FIELDS.length; i++) {
                        if (Bytes.le16(data, index) == FIELDS[i]) own[i] = string(data, index + 4);
                    }
                }
                details.put(owner, own);
                return new Bytes().le16(0x0C3F).u8(SUCCESS).bytes();
            }
            default:
                return null;
        }
    }

    /** The details of a known UIN, else null. */
    public synchronized String[] user(String uin) {
        if (server.check(uin, "") == OscarServer.UNKNOWN_UIN) return null;
        String[] user = details.get(uin);
        return user != null ? user : new String[] {uin, "", "", ""};
    }

    /** Each as a little-endian length (with the closing 0) and UTF-8 text. */
    private static Bytes strings(Bytes out, String[] values) {
        for (String value : values) {
            byte[] bytes = Bytes.utf8(value);
            out.le16(bytes.length + 1).raw(bytes).u8(0);
        }
        return out;
    }

    private static String string(byte[] data, int offset) {
        return Bytes.utf8(data, offset + 2, Math.max(0, Bytes.le16(data, offset) - 1));
    }
}
