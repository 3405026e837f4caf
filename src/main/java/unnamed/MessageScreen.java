package unnamed;

import multime.MultiME;

public final class MessageScreen extends Screen implements Listener {
    private Account account;
    private ListItem item;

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
            // The cast is safe only because buildMenu offers command 5 only when the account is an
            // IcqAccount.
            case 5:
                ((IcqAccount) this.account).requestAwayStatus(this.item);
                goBack();
            default:
                return;
        }
    }

    public final void addMessage(Item icon, String text) {
        if (!StringUtil.isEmpty(text)) {
            // Each added message takes the next running number. The header lines use -1 instead,
            // so they don't consume one.
            Message message = createMessage(messageCount++);
            if (icon != null) {
                message.setItem(icon);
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
        byte index = this.item.getPresence();
        addMessage(this.account.statusIcons.getItem(index), ColumnMap.getName(index));
    }

    public final void printCurrent() {
        NameTable table = this.account.moodIcons;
        int index = this.item.getMood();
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

        if (-1 != this.item.getMood() && this.account instanceof IcqAccount) {
            menu.add("f4", 5);
        }

        menu.listener = this;
        return menu;
    }

    /**
     * Must be called before printHeader, printCurrent or buildMenu, because those read item and
     * account. Both are assigned first because the calls below read them.
     */
    public final void attach(Account account, ListItem item) {
        this.item = item;
        this.account = account;

        mode = 1;
        active = true;
        refresh();
        setTitle(this.item.getTitle());
        Message message;
        (message = createMessage(-1)).setText(new StringBuffer().append(Text.get("T1")).append("\n").toString(), (byte) 1, (byte) 1);
        appendMessage(message);
        addMessage(this.account.getStatusIcon(), this.item.getName());
    }

    public final ListItem getItem() {
        return item;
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
