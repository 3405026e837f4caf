/*
 * Stand-in for the HTTP service the messenger fetches buddy pictures from
 * (GET <base>?f=native&type=buddyIcon&t=UIN, the base being the JAD property icq-icons): it
 * answers each UIN given a picture with that PNG and any other with 404. Loopback only.
 */
package oscar;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public final class IconServer {
    private final HttpServer http;
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

    public IconServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/expressions/get", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String uin = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("t=")) uin = pair.substring(2);
            }
            byte[] picture;
            synchronized (pictures) {
                picture = pictures.get(uin);
            }
            if (picture == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, picture.length);
                OutputStream out = exchange.getResponseBody();
                out.write(picture);
                out.close();
            }
            exchange.close();
        });
        http.start();
    }

    public void put(String uin, byte[] png) {
        synchronized (pictures) {
            pictures.put(uin, png);
        }
    }

    public void stop() {
        http.stop(0);
    }
}
