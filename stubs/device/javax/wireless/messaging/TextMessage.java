// Stand-in for the JSR-120 (Wireless Messaging) interface, which no registry serves: only the members the code calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
