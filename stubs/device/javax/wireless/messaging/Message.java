// Stand-in for the JSR-120 (Wireless Messaging) interface, which no registry serves: used only as a type.
package javax.wireless.messaging;

public interface Message {
}
