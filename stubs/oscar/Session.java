/*
 * Part of the stand-in for the ICQ (OSCAR) server: one client connection. On the login step it
 * checks the UIN and password and hands out a cookie and the session address (itself); on the
 * session step it takes the cookie and passes each SNAC to the server's handlers.
 */
package oscar;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public final class Session implements Runnable {
    private final OscarServer server;
    private final Socket socket;
    private OutputStream out;
    private int sequence = 1;

    /** The signed-on UIN (null on the login step). */
    public volatile String uin;
    /** Set when the client said it is ready (SNAC 1/2); then others see it. */
    public volatile boolean online;
    /** The status dword (TLV 6 of SNAC 1/1E). */
    public volatile long status;
    /** Capabilities (TLV 5 of SNAC 2/4), 16 bytes each. */
    public volatile byte[] caps = new byte[0];
    /** Mood and status text (TLV 0x1D of SNAC 1/1E), relayed as given. */
    public volatile byte[] mood;
    /** Direct connection info (TLV 0x0C of SNAC 1/1E), relayed as given. */
    public volatile byte[] dcInfo;
    public final long signOn = System.currentTimeMillis() / 1000;
    /** The UINs that were told this client is online. */
    final Set<String> seenBy = new HashSet<String>();

    Session(OscarServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            frame(1, new Bytes().u32(1).bytes());
            while (true) {
                if (in.readUnsignedByte() != 0x2A) break;
                int channel = in.readUnsignedByte();
                in.readUnsignedShort();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (channel == 1) {
                    if (!signOn(payload)) break;
                } else if (channel == 2 && uin != null && payload.length >= 10) {
                    server.dispatch(this, Snac.parse(payload));
                } else if (channel == 4) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
            server.closed(this);
        }
    }

    /** The sign-on frame: credentials on the login step, the cookie on the session step. */
    private boolean signOn(byte[] payload) throws IOException {
        byte[] cookie = Bytes.tlv(payload, 4, payload.length, 6);
        if (cookie != null) {
            uin = server.redeem(cookie);
            if (uin == null) return false;
            server.signedOn(this);
            send(1, 3, 0, new Bytes().u16(1).u16(2).u16(3).u16(4).u16(0x13).u16(0x15).bytes());
            return true;
        }
        byte[] name = Bytes.tlv(payload, 4, payload.length, 1);
        byte[] roasted = Bytes.tlv(payload, 4, payload.length, 2);
        if (name == null || roasted == null) return false;
        String account = Bytes.ascii(name, 0, name.length);
        int error = server.check(account, unroast(roasted));
        Bytes reply = new Bytes().tlv(1, name);
        if (error != 0) {
            reply.tlv(8, new Bytes().u16(error).bytes());
        } else {
            String address = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
            reply.tlv(5, Bytes.ascii(address)).tlv(6, server.issue(account));
        }
        frame(4, reply.bytes());
        return false;
    }

    private static final int[] ROAST = {0xF3, 0x26, 0x81, 0xC4, 0x39, 0x86, 0xDB, 0x92,
        0x71, 0xA3, 0xB9, 0xE6, 0x53, 0x7A, 0x95, 0x7C};

    private static String unroast(byte[] roasted) {
        byte[] plain = new byte[roasted.length];
        for (int i = 0; i < roasted.length; i++) plain[i] = (byte) (roasted[i] ^ ROAST[i % 16]);
        return Bytes.ascii(plain, 0, plain.length);
    }

    public void send(int family, int subtype, long requestId, byte[] data) {
        try {
            frame(2, new Snac(family, subtype, 0, requestId, data).toBytes());
        } catch (IOException e) {
            close();
        }
    }

    /** Signs the client off with the reason code (TLV 9), as when the UIN signs on elsewhere. */
    public void kick(int code) {
        try {
            frame(4, new Bytes().tlv(9, new Bytes().u16(code).bytes()).bytes());
        } catch (IOException e) {
            // closing anyway
        }
        close();
    }

    private synchronized void frame(int channel, byte[] payload) throws IOException {
        out.write(new Bytes().u8(0x2A).u8(channel).u16(sequence++).u16(payload.length).raw(payload).bytes());
        out.flush();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
