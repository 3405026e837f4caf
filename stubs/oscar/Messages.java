/*
 * Part of the stand-in for the ICQ (OSCAR) server: messages (SNAC 4/06, any channel) and typing
 * notifications (SNAC 4/14) relayed to the signed-on client they are for, as 4/07 and 4/14 with the
 * sender's UIN in place of the target's; a channel-1 message to a UIN that is not on, when it asks
 * to be kept (TLV 6), is kept as an offline message until that UIN asks for its offline messages
 * (meta request 0x3C: a reply 0x41 each, then 0x42) and deletes them (meta request 0x3E).
 */
package oscar;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Messages {
    /** Offline messages carry their time in the server's zone, four hours behind UTC (the client adds them). */
    static final ZoneOffset SERVER_ZONE = ZoneOffset.ofHours(-4);

    /** A message kept for a UIN that was not on. */
    static final class Offline {
        final String sender;
        final long time;
        final String text;

        Offline(String sender, long time, String text) {
            this.sender = sender;
            this.time = time;
            this.text = text;
        }
    }

    private final OscarServer server;
    private final Map<String, List<Offline>> offline = new HashMap<String, List<Offline>>();

    private Messages(OscarServer server) {
        this.server = server;
    }

    public static Messages install(OscarServer server) {
        Messages messages = new Messages(server);
        server.register(0x04, 0x06, (s, snac) -> {
            if (!messages.relay(s, snac.data)) messages.keep(s.uin, snac.data);
        });
        server.register(0x04, 0x14, (s, snac) -> {
            Session target = server.session(target(snac.data));
            if (target != null) target.send(0x04, 0x14, 0, readdress(snac.data, s.uin, new byte[0]));
        });
        server.meta.register(0x3C, (s, sequence, data) -> {
            for (Offline message : messages.offline(s.uin)) MetaRequests.reply(s, 0x41, sequence, encode(message));
            MetaRequests.reply(s, 0x42, sequence, new byte[1]);
        });
        server.meta.register(0x3E, (s, sequence, data) -> messages.offline(s.uin).clear());
        return messages;
    }

    /** The messages kept for the UIN (a live list). */
    public synchronized List<Offline> offline(String uin) {
        List<Offline> kept = offline.get(uin);
        if (kept == null) offline.put(uin, kept = new ArrayList<Offline>());
        return kept;
    }

    /** Delivers the message as 4/07 with the sender's class and status; false when its UIN is not on. */
    private boolean relay(Session sender, byte[] data) {
        Session target = server.session(target(data));
        if (target == null || !target.online) return false;
        byte[] info = new Bytes().u16(0).u16(2).tlv(0x01, new Bytes().u16(0x0050).bytes())
                .tlv(0x06, new Bytes().u32(sender.status).bytes()).bytes();
        target.send(0x04, 0x07, 0, readdress(data, sender.uin, info));
        return true;
    }

    /** Keeps a channel-1 message that asks for it (TLV 6): its text from TLV 2's TLV 0x0101. */
    private void keep(String sender, byte[] data) {
        int start = 11 + Bytes.u8(data, 10);
        byte[] body = Bytes.tlv(data, start, data.length, 0x02);
        if (Bytes.u16(data, 8) != 1 || body == null || Bytes.tlv(data, start, data.length, 0x06) == null) return;
        byte[] message = Bytes.tlv(body, 0, body.length, 0x0101);
        if (message == null || message.length < 4) return;
        String text = new String(message, 4, message.length - 4,
                Bytes.u16(message, 0) == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
        offline(target(data)).add(new Offline(sender, System.currentTimeMillis() / 1000, text));
    }

    /** Reply 0x41: sender, date and time, type 1, flags 0, length and text (UTF-8 ending in a zero). */
    private static byte[] encode(Offline message) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochSecond(message.time), SERVER_ZONE);
        byte[] text = (message.text + "\0").getBytes(StandardCharsets.UTF_8);
        return new Bytes().le32(Long.parseLong(message.sender)).le16(time.getYear()).u8(time.getMonthValue())
                .u8(time.getDayOfMonth()).u8(time.getHour()).u8(time.getMinute()).u8(1).u8(0)
                .le16(text.length).raw(text).bytes();
    }

    /** The UIN an ICBM is for: after the cookie (8) and the channel (2). */
    static String target(byte[] data) {
        return Bytes.ascii(data, 11, Bytes.u8(data, 10));
    }

    /** The ICBM with the sender's UIN in place of the target's, then the inserted bytes, then the rest. */
    static byte[] readdress(byte[] data, String sender, byte[] inserted) {
        int rest = 11 + Bytes.u8(data, 10);
        return new Bytes().raw(Bytes.slice(data, 0, 10)).name(sender).raw(inserted)
                .raw(Bytes.slice(data, rest, data.length - rest)).bytes();
    }
}
