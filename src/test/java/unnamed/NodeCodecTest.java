/*
 * Tests NodeCodec on trees of CacheNode built by hand. The first test encodes a tree, wraps its
 * bytes in a named entry, and reads it back through a template: fields go into slots by the
 * template's id order, fields absent from the template are dropped, and a missing required field
 * drops the whole tree. The second test checks that NetUtil.compress yields a zlib stream that
 * inflates back to the input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.Inflater;
import org.junit.Test;

/** The tree codec's rules (slots by template, repeated chains, required fields) and the request compression. */
public class NodeCodecTest {
    /**
     * Builds a node of the given id, mode, type and value; mode and type are narrowed to bytes.
     */
    private static CacheNode node(int id, int mode, int type, Object value) {
        CacheNode n = new CacheNode();
        n.id = id;
        n.mode = (byte) mode;
        n.type = (byte) type;
        n.value = value;
        return n;
    }

    private static byte[] write(CacheNode root) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NodeCodec.write(new DataOutputStream(bytes), root);
        return bytes.toByteArray();
    }

    @Test
    public void readsRepeatedItemsIntoTheTemplateSlotsAndDropsTreesMissingARequiredField() throws Exception {
        // Two items chained through next, each with ids 1 and 2; the second item has no id 2
        // field.
        CacheNode first = node(1, 3, 14, new Object[] {node(1, 2, 12, "a"), node(2, 1, 1, new Integer(7))});
        first.next = node(1, 3, 14, new Object[] {node(1, 2, 12, "b"), null});
        CacheNode extra = node(9, 1, 12, "not in the template");
        byte[] data = write(node(0, 0, 14, new Object[] {extra, first}));
        // The template lists id 2 before id 1, so read items hold id 2 in slot 0 and id 1 in slot
        // 1.
        CacheNode item = node(1, 3, 14, new Object[] {node(2, 1, 1, null), node(1, 2, 12, null)});
        CacheNode template = node(0, 0, 14, new Object[] {item});

        Hashtable entries = new Hashtable();
        // The encoded bytes sit in an entry of type 13 that find looks up by its name "list"; the
        // key in the table is not used for the match.
        CacheNode entry = node(0, 0, 13, data);
        entry.name = "list";
        entries.put("key", entry);
        Vector found = NodeCodec.find(entries, "list", template, null);
        CacheNode list = NodeCodec.child((CacheNode) found.elementAt(0), 0);
        assertEquals(7, NodeCodec.child(list, 0).value);
        assertEquals("a", NodeCodec.child(list, 1).value);
        assertEquals("b", NodeCodec.child(list.next, 1).value);
        assertNull(NodeCodec.child(list.next, 0));
        // The chain keeps exactly the two items written.
        assertNull(list.next.next);

        // A required field missing anywhere drops the whole tree.
        ((CacheNode) ((Object[]) item.value)[0]).mode = 2;
        // Making the id 2 field required, as the id 1 field is, fails the second item, so find
        // returns no trees.
        assertEquals(0, NodeCodec.find(entries, "list", template, null).size());
    }

    @Test
    public void compressesIntoAZlibStreamThatInflates() throws Exception {
        byte[] data = new byte[40000];
        Random random = new Random(3);
        // The first 20000 bytes repeat "tree node " and compress well; the last 20000 are seeded
        // random bytes that barely compress.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i < 20000 ? "tree node ".charAt(i % 10) : random.nextInt(256));
        byte[] packed = NetUtil.compress(data);
        Inflater inflater = new Inflater();
        inflater.setInput(packed);
        byte[] back = new byte[data.length];
        assertEquals(data.length, inflater.inflate(back));
        assertArrayEquals(data, back);
        // The output must be a complete stream and shrink below 24000 bytes: about 20000 for the
        // random half plus little for the repeated half.
        assertEquals(true, inflater.finished() && packed.length < 24000);
    }
}
