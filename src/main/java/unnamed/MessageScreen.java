package unnamed;

import multime.MultiME;

public final class MessageScreen extends Screen implements Listener {
    private Account model;
    private ListItem cursor;

    static {
        MultiME.classLoaded("bx");
    }

    public MessageScreen() {
        super(null);
    }

    /**
     * Each command is offered by buildMenu, so a change to a command number must be made in both
     * places.
     */
    public final void onCommand(Event event, Menu menu, int command) {
        switch (command) {
            case -10002:
                resetView();
                refresh();
                return;
            case 1:
            case 2:
                // Commands 1 and 2 share one path and differ only in the flag, which is true only
                // for 2. Both then leave the screen.
                applyChoice(2 == command);
                goBack();
                return;
            case 4:
                new Screen("").showContent(getContent());
                return;
            // The cast is safe only because buildMenu offers command 5 only when the model is an
            // IcqAccount.
            case 5:
                ((IcqAccount) this.model).requestAwayStatus(this.cursor);
                goBack();
            default:
                return;
        }
    }

    public final void addMessage(Item item, String text) {
        if (!StringUtil.isEmpty(text)) {
            // Each added message takes the next running number. The header lines use -1 instead,
            // so they don't consume one.
            Message message = createMessage(messageCount++);
            if (item != null) {
                message.setItem(item);
            }
            message.setText(text, (byte) 1, (byte) 0);
            appendMessage(message);
        }
    }

    public final void addNote(String text) {
        if (!StringUtil.isEmpty(text)) {
            Message message;
            (message = createMessage(messageCount++)).setText(text, (byte) 4, (byte) 0);
            appendMessage(message);
        }
    }

    public final void printHeader() {
        Message message;
        (message = createMessage(-1)).setText(new StringBuffer().append(Text.get("g3")).append("\n").toString(), (byte) 1, (byte) 1);
        appendMessage(message);
        // The status byte serves as the index into both the status icons and their name keys, so it
        // must lie in 0 to 14.
        byte index = this.cursor.getPresence();
        addMessage(this.model.statusIcons.getItem(index), StatusIcons.getName(index));
    }

    public final void printCurrent() {
        NameTable table = this.model.moodIcons;
        int index = this.cursor.getStatus();
        addMessage(table.getIcon(index), table.getName(index));
    }

    protected final Menu buildMenu() {
        Menu menu;
        (menu = new Menu()).add("r0", 1);
        menu.add("s0", 2);

        // Command 4 is offered only when there is more than one item and PacketBuilder accepts the
        // content.
        if (1 < getItemCount() && PacketBuilder.isValidContent(getContent())) {
            menu.add("g1", 4);
        }

        if (-1 != this.cursor.getStatus() && this.model instanceof IcqAccount) {
            menu.add("f4", 5);
        }

        menu.listener = this;
        return menu;
    }

    /**
     * Must be called before printHeader, printCurrent or buildMenu, because those read cursor and
     * model. Both are assigned first because the calls below read them.
     */
    public final void attach(Account model, ListItem cursor) {
        this.cursor = cursor;
        this.model = model;

        mode = 1;
        ((Component) this).active = true;
        refresh();
        setTitle(this.cursor.getTitle());
        Message message;
        (message = createMessage(-1)).setText(new StringBuffer().append(Text.get("T1")).append("\n").toString(), (byte) 1, (byte) 1);
        appendMessage(message);
        addMessage(this.model.getStatusIcon(), this.cursor.getName());
    }

    public final ListItem getCursor() {
        return cursor;
    }

    public final void release() {
        close();
        super.dispose();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bx");
    }

    public static void staticSuperCleaningRoutine() {}
}
