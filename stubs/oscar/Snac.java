/*
 * Part of the stand-in for the ICQ (OSCAR) server: one SNAC (family, subtype, flags, request id,
 * data), as read from a FLAP frame on channel 2 or sent in one.
 */
package oscar;

public final class Snac {
    public final int family;
    public final int subtype;
    public final int flags;
    public final long requestId;
    public final byte[] data;

    public Snac(int family, int subtype, int flags, long requestId, byte[] data) {
        this.family = family;
        this.subtype = subtype;
        this.flags = flags;
        this.requestId = requestId;
        this.data = data;
    }

    static Snac parse(byte[] payload) {
        return new Snac(Bytes.u16(payload, 0), Bytes.u16(payload, 2), Bytes.u16(payload, 4),
                Bytes.u32(payload, 6), Bytes.slice(payload, 10, payload.length - 10));
    }

    byte[] toBytes() {
        return new Bytes().u16(family).u16(subtype).u16(flags).u32(requestId).raw(data).bytes();
    }

    public String toString() {
        return String.format("SNAC(%02X,%02X) %d bytes", family, subtype, data.length);
    }
}
