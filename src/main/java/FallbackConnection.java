import java.util.Vector;

/**
 * Starts the transport for a gateway list: SocketLink when the first usable URL is a socket:// or
 * ssl:// one, HttpPoller when it is http(s)://. Each transport walks the whole list and skips the
 * other scheme's URLs; when a pass connects nowhere, the other transport goes on over the same
 * list (passFailed). Every call is passed to the transport in use; the owner group and the queue
 * given to setQueue are kept and handed to each.
 */
final class FallbackConnection implements ConnectionHandler {
	private SessionController session;
	private String[] urls;
	private PacketGroup owner;
	private Vector queue;
	private ConnectionHandler transport;
	private boolean socketFirst;

	FallbackConnection(SessionController session, String[] urls, PacketGroup owner) {
		this.session = session;
		this.urls = urls;
		this.owner = owner;
		transport = createTransport();
		socketFirst = transport instanceof SocketLink;
	}

	private ConnectionHandler createTransport() {
		for (int i = 0; i < urls.length; i++) {
			if (SocketLink.isSocketUrl(urls[i])) {
				return createTransport(true);
			}
			if (HttpPoller.isHttpUrl(urls[i])) {
				return createTransport(false);
			}
		}
		return createTransport(false);
	}

	private ConnectionHandler createTransport(boolean socket) {
		if (socket) {
			SocketLink link = new SocketLink(session, urls, owner);
			link.fallback = this;
			return link;
		}
		HttpPoller poller = new HttpPoller(session, urls, owner);
		poller.fallback = this;
		return poller;
	}

	/**
	 * Called by the transport in use after a pass over the list that connected to no URL of its
	 * scheme. Returns false when the list holds no URL of the other scheme: the transport then waits
	 * and tries again on its own. Otherwise the failed transport ends, and the other one goes on over
	 * the same list with the owner group and the queue: at once, or after the transports' wait when
	 * this pass ended a round in which both failed.
	 */
	boolean passFailed(ConnectionHandler failed) {
		boolean socket = !(failed instanceof SocketLink);
		int i = 0;
		while (i < urls.length
				&& !(socket ? SocketLink.isSocketUrl(urls[i]) : HttpPoller.isHttpUrl(urls[i])))
			i++;
		if (i == urls.length)
			return false;
		if (socket == socketFirst) {
			// close on the failed transport ends the wait.
			synchronized (failed) {
				try {
					if (failed.isOpen())
						failed.wait(SessionController.defaultTimeout);
				} catch (InterruptedException ignored) {
				}
			}
		}
		synchronized (this) {
			if (failed.isOpen()) {
				transport = createTransport(socket);
				transport.setQueue(queue);
				transport.startConnecting();
			}
		}
		return true;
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

	public synchronized void close() {
		transport.close();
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

	public boolean isReadingPacket() {
		return transport.isReadingPacket();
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

	public int getPollOverheadBytes() {
		return transport.getPollOverheadBytes();
	}

	public void shutdown() {
		transport.shutdown();
	}
}
