/*
 * Stand-in for the browser's page server: the server a phone browser of this kind asks for every
 * page. It fetches the page the browser names, parses its HTML (jsoup) and answers with the page
 * format that the browser's NodeCodec reads, with the page's images inside. Form submissions come
 * as GET (query in the named URL) or POST (the form body, forwarded to the named URL).
 * The same HTTP server also holds the service stand-in (ServiceServer, at /usquery.php) and, for
 * runs, a folder of sample pages (at /site/).
 *
 *   GET  /page?u=<url>          the page at <url>
 *   POST /page?u=<url>          the form body posted to <url>, the answer page
 *   GET  /site/<file>           a file of the site folder
 *
 * Page format (big-endian, strings are short length + UTF-8 bytes):
 *   int 0x50470001, text url, text title, text css, short image count, then records
 *   (byte op, fields) up to op END. The ops are the constants below.
 */
package pageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import javax.imageio.ImageIO;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public final class PageServer {
    public static final int MAGIC = 0x50470001;
    public static final int END = 0, TEXT = 1, BR = 2, PARA = 3, HR = 4, LINK = 5, LINK_END = 6,
            STYLE = 7, STYLE_END = 8, IMAGE = 9, TABLE = 10, ROW = 11, CELL = 12, CELL_END = 13,
            TABLE_END = 14, BLOCK = 15, BLOCK_END = 16, FORM = 17, FORM_END = 18, INPUT = 19,
            TEXTAREA = 20, SELECT = 21, ANCHOR = 22;
    /** INPUT kinds. */
    public static final int IN_TEXT = 0, IN_PASSWORD = 1, IN_CHECKBOX = 2, IN_RADIO = 3,
            IN_SUBMIT = 4, IN_RESET = 5, IN_HIDDEN = 6, IN_FILE = 7;

    private final HttpServer server;
    /** The last form body posted to /page; tests read it. */
    public volatile byte[] lastPost;
    /** What the service stand-in received; tests read it. */
    public final ServiceServer service;

    /** Starts on 127.0.0.1:port (0 picks a free port); site may be null; entries feed the service. */
    public PageServer(int port, File site, File entries) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        service = new ServiceServer(entries);
        server.createContext("/page", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                servePage(ex);
            }
        });
        server.createContext("/usquery.php", service);
        if (site != null) {
            final File root = site;
            server.createContext("/site/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    serveFile(ex, root);
                }
            });
        }
        // Pages fetched from the site on this same server need a second handler thread.
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "page server");
                t.setDaemon(true);
                return t;
            }
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        File site = new File(args.length > 1 ? args[1] : "stubs/site");
        File entries = args.length > 2 ? new File(args[2]) : new File("stubs/entries");
        PageServer s = new PageServer(port, site, entries.isDirectory() ? entries : null);
        System.out.println("page server on 127.0.0.1:" + s.port() + " (/page, /usquery.php, /site/)");
    }

    private static void serveFile(HttpExchange ex, File root) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/site/".length());
        File f = new File(root, name);
        if (name.contains("..") || !f.isFile()) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".uct") ? "application/octet-stream" : "text/html; charset=utf-8";
        if ("POST".equals(ex.getRequestMethod())) {
            // A posted form gets the file back with the posted fields shown, as a form test page.
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            html = html.replace("{posted}", escape(body));
            reply(ex, 200, type, html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String query = ex.getRequestURI().getRawQuery();
        if (type.startsWith("text/")) {
            String html = new String(data, StandardCharsets.UTF_8);
            data = html.replace("{query}", escape(query == null ? "" : URLDecoder.decode(query, "UTF-8")))
                    .getBytes(StandardCharsets.UTF_8);
        }
        reply(ex, 200, type, data);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void servePage(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String url = null;
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith("u=")) {
                    url = URLDecoder.decode(p.substring(2), "UTF-8");
                }
            }
        }
        byte[] body = "POST".equals(ex.getRequestMethod()) ? readAll(ex.getRequestBody()) : null;
        if (body != null) {
            lastPost = body;
        }
        try {
            if (url == null || !url.startsWith("http://")) {
                throw new IOException("bad address " + url);
            }
            HttpURLConnection c = fetch(url, body);
            Document doc = Jsoup.parse(c.getInputStream(), null, c.getURL().toString());
            reply(ex, 200, "application/octet-stream", new Writer(doc).write());
        } catch (Exception e) {
            reply(ex, 502, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static HttpURLConnection fetch(String url, byte[] post) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (post != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(post);
        }
        if (c.getResponseCode() >= 400) {
            throw new IOException("HTTP " + c.getResponseCode());
        }
        return c;
    }

    /** Turns one parsed HTML document into the page format. */
    static final class Writer {
        private final Document doc;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);
        private final Map<String, int[]> sentImages = new HashMap<String, int[]>();
        private int imageCount;
        private int tableDepth;

        Writer(Document doc) {
            this.doc = doc;
        }

        byte[] write() throws IOException {
            imageCount = doc.select("img[src], input[type=image]").size();
            StringBuilder css = new StringBuilder();
            for (Element s : doc.select("style")) {
                css.append(s.data()).append('\n');
            }
            out.writeInt(MAGIC);
            text(doc.location());
            text(doc.title());
            text(css.toString());
            out.writeShort(imageCount);
            walk(doc.body());
            out.writeByte(END);
            return bytes.toByteArray();
        }

        private void text(String s) throws IOException {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
        }

        private void children(Element e) throws IOException {
            for (Node n : e.childNodes()) {
                walk(n);
            }
        }

        private void walk(Node n) throws IOException {
            if (n instanceof TextNode) {
                String t = ((TextNode) n).text();
                if (t.trim().length() > 0 || t.length() > 0 && inline(n.previousSibling()) && inline(n.nextSibling())) {
                    out.writeByte(TEXT);
                    text(t.replaceAll("\\s+", " "));
                }
                return;
            }
            if (!(n instanceof Element)) {
                return;
            }
            Element e = (Element) n;
            String tag = e.tagName();
            if (e.id().length() > 0) {
                out.writeByte(ANCHOR);
                text(e.id());
            }
            if (tag.equals("script") || tag.equals("style") || tag.equals("noscript") || tag.equals("head")) {
                return;
            } else if (tag.equals("br")) {
                out.writeByte(BR);
            } else if (tag.equals("hr")) {
                out.writeByte(HR);
            } else if (tag.equals("img")) {
                image(e.absUrl("src"), e.attr("alt"), e.attr("width"), e.attr("height"));
            } else if (tag.equals("a") && e.hasAttr("href")) {
                out.writeByte(LINK);
                text(e.absUrl("href").length() > 0 ? e.absUrl("href") : e.attr("href"));
                out.writeByte("_blank".equals(e.attr("target")) ? 1 : 0);
                styled(e);
                out.writeByte(LINK_END);
            } else if (tag.equals("a")) {
                if (e.hasAttr("name")) {
                    out.writeByte(ANCHOR);
                    text(e.attr("name"));
                }
                styled(e);
            } else if (tag.equals("table")) {
                table(e);
            } else if (tag.equals("blockquote")) {
                out.writeByte(BLOCK);
                styled(e);
                out.writeByte(BLOCK_END);
            } else if (tag.equals("form")) {
                out.writeByte(FORM);
                text(e.absUrl("action").length() > 0 ? e.absUrl("action") : doc.location());
                out.writeByte("post".equalsIgnoreCase(e.attr("method")) ? 1 : 0);
                styled(e);
                out.writeByte(FORM_END);
            } else if (tag.equals("input")) {
                input(e);
            } else if (tag.equals("textarea")) {
                out.writeByte(TEXTAREA);
                text(e.attr("name"));
                text(e.wholeText());
                out.writeByte(Math.max(1, Math.min(5, number(e.attr("rows"), 3))));
            } else if (tag.equals("select")) {
                select(e);
            } else if (tag.equals("li")) {
                out.writeByte(PARA);
                out.writeByte(TEXT);
                text("\u2022 ");
                styled(e);
                out.writeByte(PARA);
            } else if (e.isBlock()) {
                out.writeByte(PARA);
                styled(e);
                out.writeByte(PARA);
            } else {
                styled(e);
            }
        }

        /** Blanks between two inline nodes are a space; next to a block or at the ends they are nothing. */
        private static boolean inline(Node n) {
            return n instanceof TextNode || n instanceof Element && !((Element) n).isBlock() && !((Element) n).tagName().equals("br");
        }

        /** The element's children inside a STYLE record when it has a name, class, id or style worth one. */
        private void styled(Element e) throws IOException {
            String style = e.attr("style");
            if (e.tagName().equals("font")) {
                if (e.hasAttr("color")) {
                    style = "color:" + e.attr("color") + ";" + style;
                }
                if (e.hasAttr("size")) {
                    int size = number(e.attr("size"), 3);
                    style = "font-size:" + (size < 3 ? "small" : size > 3 ? "large" : "medium") + ";" + style;
                }
            }
            if (e.hasAttr("bgcolor")) {
                style = "background-color:" + e.attr("bgcolor") + ";" + style;
            }
            if ("center".equalsIgnoreCase(e.attr("align"))) {
                style = "text-align:center;" + style;
            }
            out.writeByte(STYLE);
            text(e.tagName());
            text(e.id());
            text(e.className());
            text(style);
            children(e);
            out.writeByte(STYLE_END);
        }

        private void table(Element t) throws IOException {
            if (tableDepth > 0) {
                // A table inside a cell flows as its text: the page holds one table at a time.
                children(t);
                return;
            }
            tableDepth++;
            out.writeByte(TABLE);
            for (Element row : t.select("tr")) {
                if (row.closest("table") != t) {
                    continue;
                }
                out.writeByte(ROW);
                for (Element cell : row.children()) {
                    if (cell.tagName().equals("td") || cell.tagName().equals("th")) {
                        out.writeByte(CELL);
                        styled(cell);
                        out.writeByte(CELL_END);
                    }
                }
            }
            out.writeByte(TABLE_END);
            tableDepth--;
        }

        private void input(Element e) throws IOException {
            String type = e.attr("type").toLowerCase();
            int kind;
            if (type.equals("password")) {
                kind = IN_PASSWORD;
            } else if (type.equals("checkbox")) {
                kind = IN_CHECKBOX;
            } else if (type.equals("radio")) {
                kind = IN_RADIO;
            } else if (type.equals("submit") || type.equals("image") || type.equals("button")) {
                kind = IN_SUBMIT;
            } else if (type.equals("reset")) {
                kind = IN_RESET;
            } else if (type.equals("hidden")) {
                kind = IN_HIDDEN;
            } else if (type.equals("file")) {
                kind = IN_FILE;
            } else {
                kind = IN_TEXT;
            }
            out.writeByte(INPUT);
            out.writeByte(kind);
            text(e.attr("name"));
            text(kind == IN_SUBMIT && !e.hasAttr("value") ? e.attr("alt") : e.attr("value"));
            out.writeByte(e.hasAttr("checked") ? 1 : 0);
            out.writeShort(number(e.attr("maxlength"), 0));
        }

        private void select(Element e) throws IOException {
            out.writeByte(SELECT);
            text(e.attr("name"));
            out.writeByte(e.hasAttr("multiple") ? 1 : 0);
            org.jsoup.select.Elements options = e.select("option");
            out.writeShort(options.size());
            for (Element o : options) {
                text(o.hasAttr("value") ? o.attr("value") : o.text());
                text(o.text());
                out.writeByte(o.hasAttr("selected") ? 1 : 0);
            }
        }

        private void image(String src, String alt, String w, String h) throws IOException {
            byte[] data = null;
            int width = number(w, 0);
            int height = number(h, 0);
            int[] known = sentImages.get(src);
            if (known != null && (width == 0 || height == 0)) {
                // The bytes go with the first record of a source; later ones take its size.
                width = known[0];
                height = known[1];
            } else if (known == null && src.startsWith("http://")) {
                try {
                    data = readAll(fetch(src, null).getInputStream());
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                    if (img == null) {
                        data = null;
                    } else if (width == 0 || height == 0) {
                        width = img.getWidth();
                        height = img.getHeight();
                    }
                } catch (IOException ex) {
                    data = null;
                }
                sentImages.put(src, new int[] {width, height});
            }
            out.writeByte(IMAGE);
            text(src);
            text(alt);
            out.writeShort(width);
            out.writeShort(height);
            out.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                out.write(data);
            }
        }

        private static int number(String s, int dflt) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
    }
}
