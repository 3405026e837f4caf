/*
 * Stand-in for the browser's service: the server the browser queries for its entries (side bar,
 * portal pages, search and share links, parameters, dialogs, messages, download ads) and sends its
 * statistics to. It answers a query with the entry set it was given (a file
 * of lines, or lines added by a test) and keeps every request it received, decoded with the
 * browser's own tree codec, in `received`.
 *
 * A request is a 16-byte header (byte 0 the kind: 0x5B query, 0x5D statistics; byte 2 = 1 when
 * the rest is zlib-compressed) and a tree. The query answer is a tree
 * {1 entry*: {1 key, 2 name, 3 label, 4 interval, 5 url, 6 type, 7 payload bytes}}.
 *
 * Entry lines: key name kind args..., arguments separated by spaces, fields inside one argument by
 * '|', with %20 for a space. Kinds and their payload trees:
 *   page  file.html                      {1 page bytes}  (a portal page, in the page format)
 * {site} in a line or a page stands for this server's /site/ address.
 *   links title|url|icon.png ...         {1 {1 title, 2 url, 3 icon}*}  (side bar, search, share)
 *   params key=value ...                 {1 {2 key, 3 value}*}
 *   msg   text                           {1 text, 3 0, 4 0}
 *   ads   name|url|text|icon.png ...     {1 {1 name, 2 url, 3 text, 4 icon}*}
 */
package pageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Inflater;
import org.jsoup.Jsoup;
import unnamed.CacheNode;
import unnamed.NodeCodec;

public final class ServiceServer implements HttpHandler {
    /** One request as received: its kind (header byte 0); for statistics the inner tree. */
    public static final class Received {
        public final int kind;
        public final CacheNode inner;

        Received(int kind, CacheNode inner) {
            this.kind = kind;
            this.inner = inner;
        }
    }

    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final List<String> lines = new ArrayList<String>();
    private final File folder;

    ServiceServer(File folder) throws IOException {
        this.folder = folder;
        File list = folder == null ? null : new File(folder, "entries.txt");
        if (list != null && list.isFile()) {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                add(line);
            }
        }
    }

    /** Adds an entry line (format above); blank lines and lines starting with # are left out. */
    public void add(String line) {
        if (line.trim().length() > 0 && !line.startsWith("#")) {
            lines.add(line.trim());
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] body = PageServer.readAll(ex.getRequestBody());
        try {
            int kind = body[0] & 0xFF;
            byte[] rest = Arrays.copyOfRange(body, 16, body.length);
            if (body[2] == 1) {
                rest = inflate(rest);
            }
            CacheNode tree = NodeCodec.decode(rest, null);
            CacheNode inner = null;
            if (kind == 0x5D) {
                CacheNode payload = NodeCodec.child(tree, 4);
                inner = NodeCodec.decode(inflate((byte[]) payload.value), null);
            }
            received.add(new Received(kind, inner));
            String self = ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
            PageServer.reply(ex, 200, "application/octet-stream", kind == 0x5B ? answer(self) : new byte[0]);
        } catch (Exception e) {
            PageServer.reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && inflater.needsInput()) {
                throw new IOException("truncated");
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private byte[] answer(String self) throws IOException {
        List<CacheNode> entries = new ArrayList<CacheNode>();
        synchronized (lines) {
            for (String line : lines) {
                String site = "http://" + self.substring(0, self.indexOf('/')) + "/site/";
                String[] f = line.replace("{site}", site).split("\\s+");
                String[] args = Arrays.copyOfRange(f, 3, f.length);
                if (f[2].equals("page")) {
                    args = new String[] {args[0], site};
                }
                byte[] payload = tree(payload(f[2], args));
                entries.add(struct(1, 3, text(1, f[0]), text(2, f[1]), text(3, f[1]), number(4, 86400),
                        text(5, self), number(6, 0), node(7, 13, payload)));
            }
        }
        return tree(struct(0, 0, chain(entries)));
    }

    private CacheNode payload(String kind, String[] args) throws IOException {
        List<CacheNode> items = new ArrayList<CacheNode>();
        if (kind.equals("page")) {
            String html = new String(Files.readAllBytes(file(args[0]).toPath()), StandardCharsets.UTF_8);
            html = html.replace("{site}", args.length > 1 ? args[1] : "");
            byte[] page = new PageServer.Writer(Jsoup.parse(html, "http://127.0.0.1/")).write();
            return struct(0, 0, node(1, 13, page));
        } else if (kind.equals("msg")) {
            return struct(0, 0, text(1, decode(String.join(" ", args))), number(3, 0), number(4, 0));
        }
        for (String arg : args) {
            String[] p = arg.split("\\|");
            if (kind.equals("links")) {
                items.add(struct(1, 3, text(1, decode(p[0])), text(2, p[1]), node(3, 13, icon(p[2]))));
            } else if (kind.equals("params")) {
                String[] kv = arg.split("=", 2);
                items.add(struct(1, 3, text(2, kv[0]), text(3, decode(kv[1]))));
            } else if (kind.equals("ads")) {
                items.add(struct(1, 3, text(1, decode(p[0])), text(2, p[1]), text(3, decode(p[2])), node(4, 13, icon(p[3]))));
            } else {
                throw new IOException("kind " + kind);
            }
        }
        return struct(0, 0, chain(items));
    }

    private File file(String name) {
        return new File(folder == null ? new File("stubs/entries") : folder, name);
    }

    private byte[] icon(String name) throws IOException {
        return Files.readAllBytes(file(name).toPath());
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static byte[] tree(CacheNode root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NodeCodec.write(new DataOutputStream(bytes), root);
        return bytes.toByteArray();
    }

    private static CacheNode chain(List<CacheNode> nodes) {
        for (int i = 1; i < nodes.size(); ++i) {
            nodes.get(i - 1).next = nodes.get(i);
        }
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    private static CacheNode node(int id, int type, Object value) {
        CacheNode n = new CacheNode();
        n.id = id;
        n.type = (byte) type;
        n.mode = 1;
        n.value = value;
        return n;
    }

    private static CacheNode struct(int id, int mode, CacheNode... children) {
        CacheNode n = node(id, 14, children);
        n.mode = (byte) mode;
        return n;
    }

    private static CacheNode text(int id, String s) {
        return node(id, 12, s);
    }

    private static CacheNode number(int id, int v) {
        return node(id, 1, Integer.valueOf(v));
    }
}
