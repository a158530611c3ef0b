import java.util.Vector;

/**
 * Connection operations used by the session; SocketLink implements them over a socket or ssl
 * stream.
 */
public interface ConnectionHandler {
	void setQueue(Vector q);

	void send(Packet packet);

	int getInputBytes();

	void close();

	void startConnecting();

	void logStatus();

	boolean isConnected();

	PacketGroup getOwner();

	String[] getUrls();

	boolean isReadingPacket();

	String getCurrentUrl();

	boolean isOpen();

	int getOutputBytes();

	int getPollOverheadBytes();

	void shutdown();
}
