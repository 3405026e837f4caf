package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each presence a client sends (status word, and the CLIENT_ID byte where it has one) reads back the same. */
public class StatusCodesTest {
    @Test
    public void presenceReadsBackFromWordAndCapability() {
        for (int presence = 1; presence <= 12; presence++) {
            byte flag = ClientFlags.forStatus((byte) presence);
            byte[] caps = new byte[32];
            System.arraycopy(Capability.BASE.getBytes(), 0, caps, 0, 16);
            System.arraycopy(Capability.CLIENT_ID.getBytes(), 0, caps, 16, 16);
            caps[31] = flag;
            int word = ClientFlags.forStatus(presence);
            assertEquals(presence, StatusCodes.fromFlags(word, caps));
            assertEquals(presence, StatusCodes.fromFlags(word, new byte[0]));
        }
        assertEquals(12, StatusCodes.fromFlags(ClientFlags.forStatus(13), null));
    }
}
