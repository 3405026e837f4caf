/*
 * Device stand-in for the phone's SMS: the connection that MicroEmulator's Connector opens for
 * "sms://number:port". Each message it sends is recorded (number and text) in SENT, where a run
 * or a test reads it, and printed on standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Each sent message as {number, text}. */
    public static final Vector SENT = new Vector();
    /** While set, sending fails as on a phone out of network (a test sets it). */
    public static boolean failing;

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String address = name.substring("sms://".length());
        int port = address.indexOf(':');
        number = port < 0 ? address : address.substring(0, port);
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException(type);
        final String address = number;
        return new TextMessage() {
            private String text;

            public String getAddress() {
                return address;
            }

            public void setPayloadText(String payload) {
                text = payload;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (failing) throw new IOException("no network");
        String text = ((TextMessage) message).getPayloadText();
        SENT.addElement(new String[] {message.getAddress(), text});
        System.out.println("SMS to " + message.getAddress() + ": " + text);
    }

    public void close() {
    }
}
