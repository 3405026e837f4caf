package unnamed;

/** Runs one of the file manager's slow operations off the UI thread: 0 paste, 1 rename, 2 delete. */
public final class FileTask extends Thread {

    private final int op;
    private final FileManager owner;

    public FileTask(int op, FileManager owner) {
        this.op = op;
        this.owner = owner;
    }

    public void run() {
        switch (op) {
            case 0:
                owner.finishPaste();
                break;
            case 1:
                owner.finishRename();
                break;
            case 2:
                owner.finishDelete();
                break;
        }
    }
}
