package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The program's file over a JSR 75 FileConnection. Paths are kept without the "file://" scheme
 * ("/e/dir/name", folders ending with "/"); lists come back as arrays of names.
 */
public final class FileHandle {

    private FileConnection conn; // null once closed, and for the handle that only lists roots

    private FileHandle(FileConnection conn) {
        this.conn = conn;
    }

    /** A null path opens no connection: the handle then serves only listRoots. */
    public static FileHandle open(String path, int mode) throws IOException {
        if (path == null) {
            return new FileHandle(null);
        }
        return new FileHandle((FileConnection) Connector.open("file://" + path, mode));
    }

    private static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    public String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    public String[] list() throws IOException {
        return toArray(conn.list());
    }

    public boolean isClosed() {
        return conn == null;
    }

    public void close() {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
        }
        conn = null;
    }

    public boolean exists() {
        return conn.exists();
    }

    public boolean isDirectory() {
        return conn.isDirectory();
    }

    public void create() throws IOException {
        conn.create();
    }

    public void delete() throws IOException {
        conn.delete();
    }

    public void rename(String newName) throws IOException {
        conn.rename(newName);
    }

    public InputStream openInputStream() throws IOException {
        return conn.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return conn.openOutputStream();
    }

    public long fileSize() throws IOException {
        return conn.fileSize();
    }

    /** The size of everything inside the folder, subfolders included. */
    public long directorySize() throws IOException {
        return conn.directorySize(true);
    }

    public long lastModified() {
        return conn.lastModified();
    }

    public boolean canRead() {
        return conn.canRead();
    }

    public boolean canWrite() {
        return conn.canWrite();
    }

    public boolean isHidden() {
        return conn.isHidden();
    }
}
