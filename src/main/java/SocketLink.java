import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Thread that connects to the first socket or ssl URL in the list that opens, writes queued
 * packets until finished, and reconnects after a wait until closed.
 */
public final class SocketLink
	extends Thread
	implements ConnectionHandler {
	private PacketGroup owner;
	private String[] urls;
	private SessionController callback;
	private boolean finished;
	private boolean closed;
	private MessageSender streams;
	private StreamConnection connection;
	private int urlIndex;
	private String currentUrl;
	private PacketReader readerThread;
	int inputBytes;
	private int outputBytes;
	boolean readingPacket;
	private Vector queue;
	FallbackConnection fallback;

	public static boolean isSocketUrl(String url) {
		if (url.startsWith("ssl://"))
			return true;
		if (url.startsWith("socket://"))
			return true;
		return false;
	}

	public SocketLink(SessionController controller, String url, PacketGroup group) {
		this(controller, new String[] { url }, group);
	}

	SocketLink(SessionController controller, String[] urlList, PacketGroup group) {
		connection = null;
		readerThread = null;
		inputBytes = 0;
		outputBytes = 0;
		readingPacket = false;
		queue = new Vector();
		urls = urlList;
		callback = controller;
		owner = group;
		finished = false;
		streams = null;
		urlIndex = 0;
	}

	public final void startConnecting() {
		start();
	}

	public final void run() {
		closed = false;
		// Runs until closed; after the list is used up the index wraps to 0 on the next pass.
		for (urlIndex = 0; !closed; ) {
			if (urlIndex >= urls.length)
				urlIndex = 0;
			// Stops at the first URL that connectTo opens, which leaves streams set; an index past
			// the end means no URL connected on this pass.
			while (urlIndex < urls.length && !closed
						&& (!isSocketUrl(urls[urlIndex])
						|| !connectTo(urls[urlIndex])))
				urlIndex++;
			if (streams == null && fallback != null && fallback.passFailed(this))
				break;
			if (streams != null) {
				finished = false;
				callback.onConnected();
				readerThread = new PacketReader(this);
				readerThread.start();
				try {
					// The owner group goes out first, before any queued packet.
					streams.sendPacket(owner);
					while (!finished) {
						int i = 0;
						// Packets are read by index and not removed, so enqueue can append while
						// sending; only the first i are removed after the flush.
						for (Packet packet = packetAt(0); packet != null;
							 packet = packetAt(i)) {
							streams.send(packet);
							// Each packet is counted as its length plus 6, so a 100-byte packet
							// adds 106.
							outputBytes += packet.getLength() + 6;
							i++;
						}

						streams.flush();
						int j = 0;
						// Removes exactly the sent packets from the head and wakes threads waiting
						// on each one through its ready flag.
						while (j < i) {
							Packet sent = (Packet) queue.elementAt(0);
							queue.removeElementAt(0);
							synchronized (sent) {
								sent.ready = true;
								sent.notifyAll();
							}
							j++;
						}
						synchronized (this) {
							boolean hasPending = queue.size() > 0;
							if (!hasPending
										&& !finished) try {
								// Waits at most 10 s when idle; notifyAll from enqueue or close
								// wakes it early.
								wait(10000L);
							} catch (InterruptedException ignored) {
							}
						}
					}
				} catch (Throwable throwable) {
					Log.printError("Output thread exited with exception",
								   throwable);
				} finally {
					// On any exit the connection is closed and streams cleared, so isConnected is
					// false before onConnectionClosed runs.
					finished = true;
					try {
						connection.close();
					} catch (IOException ignored) {
					}
					streams = null;
					connection = null;
				}
				Log.print("Socket output loop ended");
				callback.onConnectionClosed();
			}
			// Waits SessionController.defaultTimeout before retrying; close's notifyAll ends the
			// wait and the closed check ends the loop.
			synchronized (this) {
				if (closed)
					continue;
				try {
					wait(SessionController.defaultTimeout);
				} catch (InterruptedException ignored) {
				}
			}
		}

		Log.print("Connecting loop and socket thread ended gracefully");
	}

	public final boolean isOpen() {
		if (!closed)
			return true;
		return false;
	}

	/**
	 * Returns true with streams set. If close ran during Connector.open, the new connection is
	 * closed and false returned; on failure the callback is told and partial state is cleared.
	 */
	private boolean connectTo(String url) {
		try {
			Log.print("Connecting to " + url);
			currentUrl = url;
			callback.showConnecting();
			connection = (StreamConnection) Connector.open(url);
			if (connection == null)
				throw new IOException("No connection");
			if (closed) {
				connection.close();
				connection = null;
				return false;
			}
			streams = new MessageSender();
			streams.input = connection.openInputStream();
			streams.output = connection.openOutputStream();
			return true;
		} catch (Exception exception) {
			Log.printError("Conn failed", exception);
			callback.onConnectionFailed();
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ignored) {
				}
			}
			streams = null;
			connection = null;
			return false;
		}
	}

	/**
	 * Connected: always queued. Otherwise mode "none" drops everything, "all" buffers everything,
	 * and any other mode buffers only packets whose isImportant is true.
	 */
	public final void send(Packet packet) {
		if (isConnected()) {
			enqueue(packet);
			return;
		}
		// Mode strings are compared by reference, so only the same string instances match.
		if (SessionController.packetQueueMode
					== "none")
			return;
		if (!packet.isImportant()
					&& SessionController.packetQueueMode
					!= "all") {
			Log.print("No current connection, discarding outgoing packet "
						+ packet.getType());
		} else {
			Log.print("Buffering important packet of type "
						+ packet.getType());
			enqueue(packet);
		}
	}

	private void enqueue(Packet packet) {
		synchronized (this) {
			queue.addElement(packet);
			notifyAll();
		}
	}

	/**
	 * Returns null past the end of the queue, which ends the send loop.
	 */
	private Packet packetAt(int i) {
		synchronized (queue) {
			if (queue.size() > i)
				return (Packet) queue.elementAt(i);
		}
		return null;
	}

	public final int getInputBytes() {
		return inputBytes;
	}

	public final int getOutputBytes() {
		return outputBytes;
	}

	public final boolean isConnected() {
		if (streams != null)
			return true;
		return false;
	}

	/**
	 * Setting closed and finished and notifying ends both the output loop and the reconnect loop.
	 * Each close is guarded separately, so a null stream or connection does not skip the rest.
	 */
	public final void close() {
		synchronized (this) {
			closed = true;
			finished = true;
			notifyAll();
			finished = true;
			Log.print("Closing socket stream");
			try {
				streams.input.close();
			} catch (Throwable ignored) {
			}
			try {
				streams.output.close();
			} catch (Throwable ignored) {
			}
			try {
				connection.close();
			} catch (Throwable ignored) {
			}
			Log.print("Socket stream closed");
		}
	}

	/**
	 * Waits in total up to 20000 ms while packets are still queued, then closes.
	 */
	public final synchronized void shutdown() {
		long start = System.currentTimeMillis();
		long remaining = 20000L - (System.currentTimeMillis() - start);
		while (remaining >= 0L) {
			try {
				if (!closed && queue.size() > 0)
					wait(Math.min(remaining, 100L));
				else
					break;
			} catch (InterruptedException ignored) {
				break;
			}
			remaining = 20000L - (System.currentTimeMillis() - start);
		}
		close();
	}

	public final void logStatus() {
		Log.print("Connected to " + currentUrl);
		Log.print("Output " + outputBytes);
		Log.print("Input " + inputBytes);
	}

	public final PacketGroup getOwner() {
		return owner;
	}

	public final String[] getUrls() {
		return urls;
	}

	public final boolean isReadingPacket() {
		return readingPacket;
	}

	public final void setQueue(Vector q) {
		queue = q;
	}

	public final String getCurrentUrl() {
		return currentUrl;
	}

	public final int getPollOverheadBytes() {
		return 0;
	}

	static boolean setFinished(SocketLink link, boolean value) {
		return link.finished = true;
	}

	static boolean isFinished(SocketLink link) {
		return link.finished;
	}

	static MessageSender getStreams(SocketLink link) {
		return link.streams;
	}

	static SessionController getCallback(SocketLink link) {
		return link.callback;
	}
}
