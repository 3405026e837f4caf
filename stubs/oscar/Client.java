/*
 * Stand-in for another ICQ client, for tests: it signs on to the stand-in server with a cookie the
 * server issues (so without the login step) and sends messages as other clients do: on channel 2
 * (a rendezvous whose TLV 0x2711 holds the text, UTF-8 as the GUID after it says) and on channel 4
 * (the old ICQ message, little-endian).
 */
package oscar;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

public final class Client {
    /** The server-relay capability of a channel-2 text message. */
    private static final byte[] RELAY = {0x09, 0x46, 0x13, 0x49, 0x4C, 0x7F, 0x11, (byte) 0xD1,
        (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00};
    private static final String UTF8 = "{0946134E-4C7F-11D1-8222-444553540000}";

    private final Socket socket;
    private final OutputStream out;
    private final String uin;
    private final Random random = new Random();
    private int sequence = 1;

    public Client(OscarServer server, int port, String uin) throws IOException {
        this.uin = uin;
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readFully(new byte[10]);
        frame(1, new Bytes().u32(1).tlv(6, server.issue(uin)).bytes());
    }

    /** A text on channel 2, in UTF-8. */
    public void sendRendezvous(String to, String text) throws IOException {
        byte[] cookie = cookie();
        byte[] utf8 = Bytes.utf8(text + "\0");
        byte[] body = new Bytes().le16(0x1B).le16(8).raw(new byte[16]).u16(0).le32(3).u8(0).le16(sequence)
                .le16(0x0E).le16(sequence).raw(new byte[12])
                .u8(1).u8(0).le16(0).le16(1).le16(utf8.length).raw(utf8)
                .le32(0).le32(0xFFFFFF00L).le32(UTF8.length()).raw(Bytes.ascii(UTF8)).bytes();
        byte[] rendezvous = new Bytes().u16(0).raw(cookie).raw(RELAY).tlv(0x0A, new Bytes().u16(1).bytes())
                .tlv(0x0F, new byte[0]).tlv(0x2711, body).bytes();
        message(cookie, 2, to, new Bytes().tlv(5, rendezvous).tlv(3, new byte[0]).bytes());
    }

    /** A text on channel 4, in Latin-1. */
    public void sendOld(String to, String text) throws IOException {
        byte[] latin = Bytes.ascii(text + "\0");
        byte[] body = new Bytes().le32(Long.parseLong(uin)).u8(1).u8(0).le16(latin.length).raw(latin).bytes();
        message(cookie(), 4, to, new Bytes().tlv(5, body).tlv(6, new byte[0]).bytes());
    }

    public void close() throws IOException {
        socket.close();
    }

    private byte[] cookie() {
        byte[] cookie = new byte[8];
        random.nextBytes(cookie);
        return cookie;
    }

    /** SNAC 4/06: cookie, channel, the target's UIN, the channel's TLVs. */
    private void message(byte[] cookie, int channel, String to, byte[] tlvs) throws IOException {
        byte[] data = new Bytes().raw(cookie).u16(channel).name(to).raw(tlvs).bytes();
        frame(2, new Snac(0x04, 0x06, 0, sequence++, data).toBytes());
    }

    private void frame(int channel, byte[] payload) throws IOException {
        out.write(new Bytes().u8(0x2A).u8(channel).u16(sequence++).u16(payload.length).raw(payload).bytes());
        out.flush();
    }
}
