/* Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator does not serve: a message. */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
