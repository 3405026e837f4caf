/*
 * Stand-in for the ICQ (OSCAR) server the messenger signs on to: login with its error codes,
 * the session setup, each UIN's contact list kept here (SSI), and presence relayed between the
 * connected clients (status, mood and status text, capabilities), honouring each one's privacy
 * mode and visible/invisible lists. It listens on loopback only.
 *
 * Other parts (messages, typing, offline messages, authorisation, away texts, info and search)
 * add their own Handler for the SNACs they answer with register(family, subtype, handler), in
 * their own classes.
 *
 * Run by hand: java -cp target/classes oscar.OscarServer PORT [ACCOUNTS_FILE]
 * where each line of the file is "account UIN PASSWORD", "buddy OWNER_UIN GROUP UIN [NICK]" or
 * "auth UIN" (a UIN that is added to a list only with its authorisation). A folder given third
 * holds buddy pictures (UIN.png), served over HTTP on port 5191 as the JAD's icq-icons expects.
 */
package oscar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OscarServer {
    /** Login error codes (TLV 8). */
    public static final int WRONG_PASSWORD = 0x05, UNKNOWN_UIN = 0x07;
    /** Sign-off reason (TLV 9) when the UIN signs on elsewhere. */
    public static final int SIGNED_ON_ELSEWHERE = 0x01;

    private final ServerSocket listener;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Roster> rosters = new HashMap<String, Roster>();
    private final Map<String, String> cookies = new HashMap<String, String>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    private final SecureRandom random = new SecureRandom();
    /** List edits between clients (authorisation and the like), and the user directory. */
    public final RosterRelay lists;
    public final Directory directory;
    /** The ICQ meta requests (SNAC 15/02) by their type. */
    public final MetaRequests meta;
    /** Messages and typing relayed, offline messages kept. */
    public final Messages messages;

    public OscarServer(int port) throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        registerSetup();
        registerRoster();
        registerPresence();
        StatusRelay.install(this);
        meta = new MetaRequests(this);
        messages = Messages.install(this);
        lists = RosterRelay.install(this);
        directory = Directory.install(this);
    }

    public static void main(String[] args) throws IOException {
        OscarServer server = new OscarServer(Integer.parseInt(args[0]));
        if (args.length > 1) server.load(args[1]);
        server.start();
        System.out.println("OSCAR stand-in listening on 127.0.0.1:" + args[0]);
        File[] pictures = args.length > 2 ? new File(args[2]).listFiles() : null;
        IconServer icons = new IconServer(5191); // its HTTP thread keeps the stand-in running
        for (int i = 0; pictures != null && i < pictures.length; i++) {
            String name = pictures[i].getName();
            if (name.endsWith(".png")) icons.put(name.substring(0, name.length() - 4), Files.readAllBytes(pictures[i].toPath()));
        }
    }

    /** Reads accounts and buddies from a file (see the top of this file). */
    public void load(String file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] word = line.trim().split("\\s+", 5);
                if (word[0].equals("account") && word.length >= 3) addAccount(word[1], word[2]);
                if (word[0].equals("auth") && word.length >= 2) lists.requireAuthorisation(word[1]);
                if (word[0].equals("buddy") && word.length >= 4)
                    roster(word[1]).addBuddy(word[2], word[3], word.length > 4 ? word[4] : null);
            }
        } finally {
            in.close();
        }
    }

    public void start() {
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = listener.accept();
                        Thread thread = new Thread(new Session(OscarServer.this, socket), "oscar-session");
                        thread.setDaemon(true);
                        thread.start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        }, "oscar-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        listener.close();
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<Session>(sessions.values());
        }
        for (Session session : open) session.close();
    }

    public synchronized void addAccount(String uin, String password) {
        passwords.put(uin, password);
    }

    public synchronized Roster roster(String uin) {
        Roster roster = rosters.get(uin);
        if (roster == null) rosters.put(uin, roster = new Roster());
        return roster;
    }

    /** The signed-on session of the UIN, or null. */
    public synchronized Session session(String uin) {
        return sessions.get(uin);
    }

    public synchronized void register(int family, int subtype, Handler handler) {
        handlers.put(family << 16 | subtype, handler);
    }

    /** The handler registered for that SNAC, or null; a later part may wrap it. */
    public synchronized Handler handler(int family, int subtype) {
        return handlers.get(family << 16 | subtype);
    }

    void dispatch(Session session, Snac snac) throws IOException {
        Handler handler;
        synchronized (this) {
            handler = handlers.get(snac.family << 16 | snac.subtype);
        }
        if (handler != null) handler.handle(session, snac);
    }

    // ---------------------------------------------------------------- login

    synchronized int check(String uin, String password) {
        String known = passwords.get(uin);
        if (known == null) return UNKNOWN_UIN;
        return known.equals(password) ? 0 : WRONG_PASSWORD;
    }

    synchronized byte[] issue(String uin) {
        byte[] cookie = new byte[16];
        random.nextBytes(cookie);
        cookies.put(Arrays.toString(cookie), uin);
        return cookie;
    }

    synchronized String redeem(byte[] cookie) {
        return cookies.remove(Arrays.toString(cookie));
    }

    /** A UIN signed on to the session step; an older session of it is signed off. */
    void signedOn(Session session) {
        Session old;
        synchronized (this) {
            old = sessions.put(session.uin, session);
        }
        if (old != null) {
            old.kick(SIGNED_ON_ELSEWHERE);
            left(old);
        }
    }

    void closed(Session session) {
        synchronized (this) {
            if (session.uin == null || sessions.get(session.uin) != session) return;
            sessions.remove(session.uin);
        }
        left(session);
    }

    private void registerSetup() {
        // versions of the families: agreed as asked; rate classes: one class
        register(0x01, 0x17, (s, snac) -> s.send(0x01, 0x18, snac.requestId, snac.data));
        register(0x01, 0x06, (s, snac) -> s.send(0x01, 0x07, snac.requestId,
                new Bytes().u16(1).u16(1).raw(new byte[33]).u16(1).u16(0).bytes()));
        register(0x01, 0x02, (s, snac) -> {
            s.online = true;
            announce(s, true);
            refresh();
        });
    }

    // ---------------------------------------------------------------- contact list

    private void registerRoster() {
        register(0x13, 0x05, (s, snac) -> {
            Roster roster = roster(s.uin);
            if (snac.data.length >= 6 && roster.matches(Bytes.u32(snac.data, 0), Bytes.u16(snac.data, 4)))
                s.send(0x13, 0x0F, snac.requestId, snac.data);
            else
                s.send(0x13, 0x06, snac.requestId, roster.encode());
        });
        register(0x13, 0x04, (s, snac) -> s.send(0x13, 0x06, snac.requestId, roster(s.uin).encode()));
        Handler edit = (s, snac) -> {
            Roster roster = roster(s.uin);
            Bytes result = new Bytes();
            for (Roster.Item item : Roster.read(snac.data)) {
                if (snac.subtype == 0x0A) roster.remove(item.group, item.id);
                else roster.put(item);
                result.u16(0);
            }
            s.send(0x13, 0x0E, snac.requestId, result.bytes());
            refresh();
        };
        register(0x13, 0x08, edit);
        register(0x13, 0x09, edit);
        register(0x13, 0x0A, edit);
    }

    // ---------------------------------------------------------------- presence

    private void registerPresence() {
        register(0x01, 0x1E, (s, snac) -> {
            byte[] d = snac.data;
            byte[] status = Bytes.tlv(d, 0, d.length, 0x06);
            byte[] mood = Bytes.tlv(d, 0, d.length, 0x1D);
            byte[] dc = Bytes.tlv(d, 0, d.length, 0x0C);
            if (status != null && status.length == 4) s.status = Bytes.u32(status, 0);
            if (mood != null) s.mood = mood;
            if (dc != null) s.dcInfo = dc;
            if (s.online) announce(s, true);
        });
        register(0x02, 0x04, (s, snac) -> {
            byte[] caps = Bytes.tlv(snac.data, 0, snac.data.length, 0x05);
            if (caps != null) s.caps = caps;
            if (s.online) announce(s, true);
        });
    }

    /** True when the watcher may see the subject online: it lists the subject, and the subject's privacy lets it. */
    synchronized boolean visible(Session subject, Session watcher) {
        if (subject == watcher || !subject.online || !watcher.online) return false;
        if (!roster(watcher.uin).has(Roster.BUDDY, subject.uin)) return false;
        Roster own = roster(subject.uin);
        if ((subject.status & 0x0100) != 0 && !own.has(Roster.VISIBLE, watcher.uin)) return false;
        switch (own.privacy()) {
            case 2: return false;
            case 3: return own.has(Roster.VISIBLE, watcher.uin);
            case 4: return !own.has(Roster.INVISIBLE, watcher.uin);
            case 5: return own.has(Roster.BUDDY, watcher.uin);
            default: return true;
        }
    }

    /** Tells each watcher the subject's state (when it changed, or is new to that watcher), or that it left. */
    synchronized void announce(Session subject, boolean changed) {
        for (Session watcher : sessions.values()) {
            boolean seen = subject.seenBy.contains(watcher.uin);
            if (visible(subject, watcher)) {
                if (changed || !seen) watcher.send(0x03, 0x0B, 0, arrival(subject));
                subject.seenBy.add(watcher.uin);
            } else if (seen) {
                watcher.send(0x03, 0x0C, 0, departure(subject.uin));
                subject.seenBy.remove(watcher.uin);
            }
        }
    }

    /** After a change of lists or of who is on: each online client to the watchers it is new or lost to. */
    public synchronized void refresh() {
        for (Session subject : sessions.values()) announce(subject, false);
    }

    private synchronized void left(Session session) {
        for (String uin : session.seenBy) {
            Session watcher = sessions.get(uin);
            if (watcher != null) watcher.send(0x03, 0x0C, 0, departure(session.uin));
        }
        session.seenBy.clear();
        for (Session other : sessions.values()) other.seenBy.remove(session.uin);
    }

    /** SNAC 3/B: the user info block with class, status, capabilities, mood and text, DC info, sign-on time. */
    static byte[] arrival(Session s) {
        Bytes tlvs = new Bytes().tlv(0x01, new Bytes().u16(0x0050).bytes())
                .tlv(0x06, new Bytes().u32(s.status).bytes())
                .tlv(0x0D, s.caps)
                .tlv(0x03, new Bytes().u32(s.signOn).bytes());
        int count = 4;
        if (s.mood != null) {
            tlvs.tlv(0x1D, s.mood);
            count++;
        }
        if (s.dcInfo != null) {
            tlvs.tlv(0x0C, s.dcInfo);
            count++;
        }
        return new Bytes().name(s.uin).u16(0).u16(count).raw(tlvs.bytes()).bytes();
    }

    static byte[] departure(String uin) {
        return new Bytes().name(uin).u16(0).u16(1).tlv(0x01, new Bytes().u16(0x0050).bytes()).bytes();
    }
}
