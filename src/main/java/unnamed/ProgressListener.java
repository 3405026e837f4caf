package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP request of the browser, run on its own thread: a page from the page server (GET, or a
 * form POST) or a request to the service (POST of a body that AdCache builds). When it ends it hands
 * the answer to the controller; the network's counters are reported to the service.
 */
public class ProgressListener implements Runnable {
    /**
     * Page fetch times: web total under 1 s, total under 3 s, count; the same three for the
     * service; then failed connections.
     */
    public static int[] timings = new int[7];
    public static int progressValue;
    /** What a request is: a page, the service query, statistics. */
    public static final int PAGE = 0, QUERY = 1, STATS = 2;

    final AppContext controller;
    final int kind;
    final String address;
    final byte[] body;
    /** A page request: the page's own address, the window (1: a new one) and the form to post. */
    final String url;
    final int target;
    final Control[] fileFields;
    final Message form;
    final String boundary;
    /** The answer: the status code and its bytes, or the failure. */
    int status;
    byte[] answer;
    String failure;
    private volatile boolean active = true;

    ProgressListener(AppContext controller, int kind, String address, byte[] body, String url, int target, Message form, Control[] fileFields, String boundary) {
        this.controller = controller;
        this.kind = kind;
        this.address = address;
        this.body = body;
        this.url = url;
        this.target = target;
        this.form = form;
        this.fileFields = fileFields;
        this.boundary = boundary;
    }

    public final boolean isActive() {
        return active;
    }

    public final void cancel() {
        active = false;
    }

    public final void setStatus(String text) {
        controller.showHint(text);
    }

    public void run() {
        long start = System.currentTimeMillis();
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(address);
            if (body != null || fileFields != null) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", boundary != null ? "multipart/form-data; boundary=" + boundary
                        : kind == PAGE ? "application/x-www-form-urlencoded" : "application/octet-stream");
                OutputStream out = c.openOutputStream();
                if (boundary != null) {
                    writeParts(out);
                } else {
                    out.write(body);
                }
                out.close();
            }
            status = c.getResponseCode();
            long first = System.currentTimeMillis() - start;
            in = c.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            for (int n; active && (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
                progressValue = bytes.size();
            }
            answer = bytes.toByteArray();
            AppContext.trafficBytes += answer.length + (body == null ? 0 : body.length);
            int slot = kind == PAGE ? 0 : 3;
            timings[slot] += (int) first;
            timings[slot + 1] += (int) (System.currentTimeMillis() - start);
            timings[slot + 2]++;
        } catch (Throwable t) {
            timings[6]++;
            failure = t.getMessage() == null ? t.toString() : t.getMessage();
        } finally {
            try {
                if (in != null) in.close();
                if (c != null) c.close();
            } catch (IOException e) {
            }
            progressValue = 0;
        }
        if (active) {
            controller.requestDone(this);
        }
    }

    /** A multipart body: the form's fields, then each file field's file. */
    private void writeParts(OutputStream out) throws IOException {
        out.write(body);
        for (int i = 0; i < fileFields.length; i++) {
            Control field = fileFields[i];
            String path = field.text;
            out.write(NetUtil.encode("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + NetUtil.decode(field.name)
                    + "\"; filename=\"" + path.substring(path.lastIndexOf('/') + 1) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
            FileManager.streamFile(path, out, this, form, i, fileFields.length, false);
            out.write(NetUtil.encode("\r\n"));
        }
        out.write(NetUtil.encode("--" + boundary + "--\r\n"));
    }
}
