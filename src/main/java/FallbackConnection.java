import java.util.Vector;

/**
 * Starts the transport for a gateway list: SocketLink when the first usable URL is a socket:// or
 * ssl:// one, HttpPoller when it is http(s)://. Each transport walks the whole list and skips the
 * other scheme's URLs. Every call is passed to the transport; the owner group and the queue given
 * to setQueue are kept and handed to it.
 */
final class FallbackConnection implements ConnectionHandler {
	private SessionController session;
	private String[] urls;
	private PacketGroup owner;
	private Vector queue;
	private ConnectionHandler transport;

	FallbackConnection(SessionController session, String[] urls, PacketGroup owner) {
		this.session = session;
		this.urls = urls;
		this.owner = owner;
		transport = createTransport();
	}

	private ConnectionHandler createTransport() {
		for (int i = 0; i < urls.length; i++) {
			if (SocketLink.isSocketUrl(urls[i])) {
				return new SocketLink(session, urls, owner);
			}
			if (HttpPoller.isHttpUrl(urls[i])) {
				return new HttpPoller(session, urls, owner);
			}
		}
		return new HttpPoller(session, urls, owner);
	}

	public void setQueue(Vector q) {
		queue = q;
		transport.setQueue(q);
	}

	public void send(Packet packet) {
		transport.send(packet);
	}

	public int getInputBytes() {
		return transport.getInputBytes();
	}

	public void close2() {
		transport.close2();
	}

	public void startConnecting() {
		transport.startConnecting();
	}

	public void logStatus() {
		transport.logStatus();
	}

	public boolean isConnected() {
		return transport.isConnected();
	}

	public PacketGroup getOwner() {
		return owner;
	}

	public String[] getUrls() {
		return urls;
	}

	public boolean isSuspended() {
		return transport.isSuspended();
	}

	public String getCurrentUrl() {
		return transport.getCurrentUrl();
	}

	public boolean isOpen() {
		return transport.isOpen();
	}

	public int getOutputBytes() {
		return transport.getOutputBytes();
	}

	public int getReadyCount() {
		return transport.getReadyCount();
	}

	public void shutdown() {
		transport.shutdown();
	}
}
