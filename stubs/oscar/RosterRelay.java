/*
 * Part of the stand-in for the ICQ (OSCAR) server: what one client's list edits tell another.
 * Authorisation asked (SNAC 13/18, delivered as 13/19), granted (13/14 as 13/15) and answered
 * (13/1A as 13/1B); "you were added" (13/1C) when a buddy is added; "remove me from your list"
 * (13/16), which takes the sender off the other's list there and tells the other (13/0A). A
 * buddy deleted and added again with its item id (moved to another group) is not "added".
 * A UIN may require authorisation: a buddy add of it without the awaiting-authorisation TLV
 * (0x66) is refused (SSI result 0x0E) until it has granted the adder.
 */
package oscar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RosterRelay {
    /** SSI edit result: the buddy requires authorisation. */
    public static final int NEEDS_AUTHORISATION = 0x0E;
    private static final int AWAITING = 0x66;

    private final OscarServer server;
    private final Set<String> closed = new HashSet<String>();
    /** "granter>grantee" pairs. */
    private final Set<String> granted = new HashSet<String>();
    /** "owner>uin#id" of buddy items deleted, which an add of the same item id moves (no "you were added"). */
    private final Set<String> moving = new HashSet<String>();

    private RosterRelay(OscarServer server) {
        this.server = server;
    }

    /** Installs the handlers; the 13/08 edit handler registered before is kept behind the check. */
    public static RosterRelay install(OscarServer server) {
        RosterRelay relay = new RosterRelay(server);
        Handler edit = server.handler(0x13, 0x08);
        Handler delete = server.handler(0x13, 0x0A);
        server.register(0x13, 0x08, (s, snac) -> relay.add(s, snac, edit));
        server.register(0x13, 0x0A, (s, snac) -> {
            for (Roster.Item item : Roster.read(snac.data)) relay.moving(s.uin + ">" + item.name + "#" + item.id, true);
            delete.handle(s, snac);
        });
        server.register(0x13, 0x18, (s, snac) -> relay.forward(s, snac, 0x19));
        server.register(0x13, 0x14, (s, snac) -> {
            relay.grant(s.uin, target(snac.data));
            relay.forward(s, snac, 0x15);
        });
        server.register(0x13, 0x1A, (s, snac) -> {
            int index = 1 + Bytes.u8(snac.data, 0);
            if (Bytes.u8(snac.data, index) == 1) relay.grant(s.uin, target(snac.data));
            relay.forward(s, snac, 0x1B);
        });
        server.register(0x13, 0x16, (s, snac) -> relay.removeFrom(target(snac.data), s.uin));
        return relay;
    }

    /** Adds of this UIN need its authorisation from now on. */
    public synchronized void requireAuthorisation(String uin) {
        closed.add(uin);
    }

    /** Notes a deleted item, or takes the note back: true when there was one. */
    private synchronized boolean moving(String item, boolean deleted) {
        return deleted ? moving.add(item) : moving.remove(item);
    }

    private synchronized boolean refused(String owner, Roster.Item item) {
        return item.type == Roster.BUDDY && closed.contains(item.name) && !granted.contains(item.name + ">" + owner)
                && Bytes.tlv(item.tlvs, 0, item.tlvs.length, AWAITING) == null;
    }

    private void add(Session s, Snac snac, Handler edit) throws IOException {
        List<String> added = new ArrayList<String>();
        Bytes refusal = new Bytes();
        boolean refuse = false;
        for (Roster.Item item : Roster.read(snac.data)) {
            refuse |= refused(s.uin, item);
            refusal.u16(refused(s.uin, item) ? NEEDS_AUTHORISATION : 0);
            if (item.type == Roster.BUDDY && !server.roster(s.uin).has(Roster.BUDDY, item.name)
                    && !moving(s.uin + ">" + item.name + "#" + item.id, false)) added.add(item.name);
        }
        if (refuse) {
            s.send(0x13, 0x0E, snac.requestId, refusal.bytes());
            return;
        }
        edit.handle(s, snac);
        for (String uin : added) {
            Session target = server.session(uin);
            if (target != null) target.send(0x13, 0x1C, 0, new Bytes().name(s.uin).bytes());
        }
    }

    /** The grantee's list no longer waits for the granter. */
    private void grant(String granter, String grantee) {
        synchronized (this) {
            granted.add(granter + ">" + grantee);
        }
        Roster roster = server.roster(grantee);
        for (Roster.Item item : roster.items()) {
            if (item.type == Roster.BUDDY && item.name.equals(granter)) {
                roster.put(new Roster.Item(item.name, item.group, item.id, item.type, without(item.tlvs, AWAITING)));
            }
        }
    }

    /** Delivers the SNAC to the UIN it names, as the subtype given and naming the sender instead. */
    private void forward(Session s, Snac snac, int subtype) {
        Session target = server.session(target(snac.data));
        if (target == null) return;
        int rest = 1 + Bytes.u8(snac.data, 0);
        Bytes out = new Bytes().name(s.uin).raw(Bytes.slice(snac.data, rest, snac.data.length - rest));
        target.send(0x13, subtype, 0, out.bytes());
    }

    /** Takes the UIN off the owner's list, telling the owner each buddy item dropped. */
    private void removeFrom(String owner, String uin) {
        Roster roster = server.roster(owner);
        Session session = server.session(owner);
        for (Roster.Item item : roster.items()) {
            if (item.type != Roster.BUDDY || !item.name.equals(uin)) continue;
            roster.remove(item.group, item.id);
            Bytes out = new Bytes();
            Roster.write(out, item);
            if (session != null) session.send(0x13, 0x0A, 0, out.bytes());
        }
        server.refresh();
    }

    private static String target(byte[] data) {
        return Bytes.ascii(data, 1, Bytes.u8(data, 0));
    }

    private static byte[] without(byte[] tlvs, int type) {
        Bytes out = new Bytes();
        for (int index = 0; index + 4 <= tlvs.length; index += 4 + Bytes.u16(tlvs, index + 2)) {
            if (Bytes.u16(tlvs, index) != type) out.raw(Bytes.slice(tlvs, index, 4 + Bytes.u16(tlvs, index + 2)));
        }
        return out.bytes();
    }
}
