/* Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator does not serve: a text message. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
