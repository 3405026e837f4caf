package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text decoding rules the packet handler leans on. */
public class StringUtilTest {
    @Test
    public void decodeTextTakesUtf8AndDropsTheEndingZeros() throws Exception {
        byte[] utf8 = "x\u00e9\u0416".getBytes("UTF-8");
        byte[] data = new byte[utf8.length + 3];
        System.arraycopy(utf8, 0, data, 1, utf8.length);
        assertEquals("x\u00e9\u0416", StringUtil.decodeText(data, 1, utf8.length + 2));
        // A lone 0xE9 is no UTF-8: the bytes are read in the device's own encoding.
        assertEquals(new String(new byte[] {'a', (byte) 0xE9}), StringUtil.decodeText(new byte[] {'a', (byte) 0xE9}, 0, 2));
    }

    @Test
    public void unescapeResolvesNamedAndNumericEntitiesOnly() {
        assertEquals("<b> A & &nbsp; &", StringUtil.unescape("&lt;b&gt; &#65; &amp; &nbsp; &"));
    }
}
