/*
 * Starts the messenger and waits for its start form before using the smileys. Everything drawn is
 * recorded in one buffer. As TextRenderer, the class brackets text runs and angles smiley codes. A
 * Graphics stub collects strings and marks images. As SmileyCallback, it prefixes picked codes
 * with '+'. A static helper writes one settings option for other tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** The shipped smileys loaded at start, text laid out with them (in the chat too), the picker's choice handed on. */
public class SmileyTest implements TextRenderer, SmileyCallback {
    /**
     * Shared by all three stages; cleared with setLength(0) before each new check.
     */
    private final StringBuffer drawn = new StringBuffer();

    @Test
    public void smileysFromTheShippedFile() throws Exception {
        MIDlet midlet = Emulator.start("unnamed.App");
        Emulator.await(midlet, javax.microedition.lcdui.Form.class);
        // The renderer is this object, so the line splits into drawText and drawSmiley calls: "a
        // ", ":)", " b ", ">:(", " c", ":-D". ">:(" is taken whole, and "c:-D" needs no space
        // before the code.
        SmileyRegistry.paintWithSmileys(null, this, "a :) b >:( c:-D", (byte) 0, 0, 0);
        assertEquals("[a ]<:)>[ b ]<>:(>[ c]<:-D>", drawn.toString());

        drawn.setLength(0);
        IcqAccount account = new IcqAccount();
        // A message from 1002 on a fresh account opens its chat, so findItem afterwards returns
        // that contact.
        ChatScreen.receive(new MessageEvent("1002", account, 0, "hi :)", false));
        TextEditor chat = ChatScreen.get(account.findItem("1002")).view;
        // Font and colour are ignored; only strings and images are recorded, so the smiley in "hi
        // :)" shows as "<image>".
        Graphics graphics = new Graphics() {
            public void setFont(Font font) {
            }

            public void setColor(int color) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                drawn.append("<image>");
            }
        };
        for (int i = 0; i < chat.getItemCount(); i++) chat.drawItem(graphics, i, 0, 0, chat.getWidth(), 20);
        // The sender, the time formatted for timestamp 0, then the text with its smiley drawn as a
        // picture.
        assertEquals("1002 " + ChatScreen.formatTime(0, false) + "hi <image>", drawn.toString());

        drawn.setLength(0);
        SmileyRegistry.showSmileyPicker(this);
        List picker = (List) Emulator.await(midlet, List.class);
        assertEquals(12, picker.size());
        // Choosing the entry at index 3 of the 12 hands ":-D" to insertSmiley.
        Emulator.select(picker, 3);
        assertEquals("+:-D", drawn.toString());
    }

    /**
     * Writes a record of three big-endian ints to the "im-settings" store: an entry count of 1,
     * then the option number and its value. PendingTest calls it after the emulator starts and
     * before the account is entered.
     */
    static void setOption(int option, int value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(1);
        output.writeInt(option);
        output.writeInt(value);
        RecordStore store = new RecordStore("im-settings");
        store.open(true);
        store.write(bytes.toByteArray());
        store.close();
    }

    public void drawText(ListScreen screen, String text, byte style, int flags, int offset) {
        drawn.append('[').append(text).append(']');
    }

    public void drawSmiley(ListScreen screen, SmileyImage image, String text, int width, int height, int offset) {
        // Every smiley laid out here must be 17 pixels wide.
        assertEquals(17, width);
        drawn.append('<').append(text).append('>');
    }

    public void insertSmiley(String text) {
        drawn.append('+').append(text);
    }
}
