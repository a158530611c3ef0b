/*
 * Runs a background thread that walks the URL list until an HTTP(S) URL opens, sends an
 * authentication POST built from the activity source, then repeatedly opens a fresh POST
 * connection to the same URL to poll. Each poll carries the two ids and the token from the auth
 * reply plus every queued packet. Other threads add packets to the shared Vector through send,
 * which wakes the poll wait early; packets leave the queue only after an HTTP 200 reply. Each
 * response body is read as a run of 6-byte-header packets handed to the SessionController. close
 * and shutdown set the stop flags and wake the thread, and after a session ends the thread waits
 * and starts over.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Tries connecting to each given URL in turn until successful, then authenticates and polls the server for packets until stopped or until too many poll requests fail. After that waits and restarts connection attempts.
 */
public final class HttpPoller extends Thread implements ConnectionHandler {

	public static boolean isHttpUrl(String url) {
		if (url.startsWith("https://")) return true;
		if (url.startsWith("http://")) return true;
		return false;
	}

	/** Constructs a new connection handler for the given URIs */
	public HttpPoller(SessionController handler, String url, PacketGroup source) {
		// Wraps the single URL in a one-element array, so run sees exactly one candidate.
		this(handler, new String[] { url }, source);
	}

	/** Constructs a new connection handler for the given URIs */
	HttpPoller(SessionController handler, String[] urls, PacketGroup source) {
		pendingActivities = new Vector();
		this.urls = urls;
		this.handler = handler;
		activitySource = source;
		stopped = false;
		urlIndex = 0;
	}

	/** Spawns connect thread */
	public final void startConnecting() {
		// Thread.start may run only once per instance; a second call throws
		// IllegalThreadStateException.
		start();
	}

	/** The loop for connecting and polling asynchronously */
	public final void run() {

		stopRequested = false;
		while (!stopRequested) {
			boolean authed = false;

			// Loop through URLs to find connection
			if (urlIndex >= urls.length) urlIndex = 0;
			// Scans forward from urlIndex, skipping non-HTTP entries, and stops at the first URL
			// that opens, leaving urlIndex on it.
			while (urlIndex < urls.length && !stopRequested) {
				String url = urls[urlIndex];
				if (isHttpUrl(url)) {
					if (openConnection(url)) break;
				}
				urlIndex++;
			}

			// Non-null only when openConnection succeeded on this pass, because the finally block
			// below resets the field to null.
			if (connection != null) {

				// Authenticate first over the freshly opened connection
				stopped = false;
				String serverUrl = url;
				HttpConnection conn = connection;

				Log.print("New connection to " + serverUrl);

				try {
					// Send the authentication request and receive the two ids and the token used by later polls
					conn.setRequestMethod("POST");
					DataOutputStream authOutput = conn.openDataOutputStream();
					outputStream = authOutput;
					// The auth body is one type byte (3) followed by the source's body; the count
					// adds getLength() plus 6, the same header size readActivities reads per
					// packet.
					authOutput.writeByte(authRequestType);
					bytesSent++;
					activitySource.writeBody(authOutput);
					bytesSent += activitySource.getLength() + 6;
					authOutput.flush();
					// getResponseCode completes the request; any status other than 200 sets
					// stopped, so the polling loop is skipped.
					int authStatus = conn.getResponseCode();
					DataInputStream authInput = conn.openDataInputStream();
					inputStream = authInput;
					int firstId = -1, secondId = -1; String token = "";
					switch (authStatus) {
						case HttpConnection.HTTP_OK:
							Log.print("HTTP auth succeeded");
							firstId = authInput.readInt();
							secondId = authInput.readInt();
							token = authInput.readUTF();
							// If close ran during the request, stopped is already true, so
							// onConnected is not called and connected stays false.
							if (!stopped) {
								connected = true;
								authed = true;
								handler.onConnected();
							}
							// The auth reply may carry packets after the ids and token, and these
							// are delivered like poll replies.
							readActivities(authInput);
							break;
						default:
							Log.print("HTTP auth failed with sc=" + authStatus);
							stopped = true;
							break;
					}
					authOutput.close();
					authInput.close();
					conn.close();
					conn = null;
					inputStream = null;
					outputStream = null;

					// errorCount is reset on every 200 reply, so polling ends after seven
					// consecutive failed polls.
					final int maxErrors = 7;
					int errorCount = 0;

					if (stopRequested) stopped = true;
					if (!stopped) Log.print("Starting HTTP polling");

					// Poll the server, also sending any pending packets
					int missed = 0;
					loop: while (!stopped && errorCount < maxErrors) {

						synchronized (this) {
							if (stopped) break loop;
							// The thread waits only when nothing is queued; send's notifyAll cuts
							// the wait short.
							if (pendingActivities.size() == 0) {
								// Backoff grows by 1000 ms per quiet poll and is capped at 10000
								// ms or the handler's non-negative maximum. For example, missed=3
								// gives 3000 and missed=15 gives 10000. A non-negative
								// getPollInterval replaces the result entirely, and the floor of 1
								// keeps wait(0) from waiting forever.
								int interval = missed * 1000;
								if (interval < 0) interval = 0;
								int maxInterval = 10000;
								if (handler.getMaxPollInterval() >= 0) maxInterval = handler.getMaxPollInterval();
								if (interval > maxInterval) interval = maxInterval;
								if (handler.getPollInterval() >= 0) interval = handler.getPollInterval();
								Log.print("Poll interval waiting: " + interval);
								if (interval <= 0) interval = 1;
								try {
									wait(interval);
								} catch (InterruptedException exc) {}
							}
						}

						synchronized (this) {
							if (stopped) break loop;
							try {
								// Every poll waits at least 50 ms, so packets enqueued in that
								// window go out in the same request.
								wait(50);
							} catch (InterruptedException exc) {}
						}
						if (stopped) break loop;

						// Open a new connection for this poll
						long start = System.currentTimeMillis();
						int i;
						boolean error = false;
						try {
							// Each poll opens its own connection and stores it in the field, so
							// close can abort a poll that is blocked.
							conn = (HttpConnection) Connector.open(serverUrl);
							connection = conn;
							conn.setRequestMethod("POST");
							DataOutputStream output = conn.openDataOutputStream();
							outputStream = output;
							pollCount++;
							// The poll header is type byte 4, two ints and a UTF token: 1+4+4+2 =
							// 11 bytes plus the token's characters. The character count matches
							// the byte count only for ASCII tokens.
							output.writeByte(pollRequestType);
							output.writeInt(firstId);
							output.writeInt(secondId);
							output.writeUTF(token);
							bytesSent += 11;
							bytesSent += token.length();
							boolean hadActivity = false;
							int written = 0;
							// written records how many packets went out, so that only those are
							// removed after a 200 even if send adds more meanwhile.
							for (i = 0; i < pendingActivities.size(); i++) {
								Packet activity = (Packet) pendingActivities.elementAt(i);
								// Types 0 and 29 do not count as activity, so they do not reset
								// the backoff.
								if (activity.getType() != 0 && activity.getType() != 29) {
									Log.print("Outgoing activity: " + activity.getType());
									hadActivity = true;
								}
								activity.write(output);
								bytesSent += activity.getLength() + 6;
								written++;
							}
							output.flush();
							int sc = conn.getResponseCode();
							DataInputStream input = conn.openDataInputStream();
							inputStream = input;
							if (sc == HttpConnection.HTTP_OK) {
								errorCount = 0;
								Packet activity;
								// Removes the packets from the front of the queue, once per packet
								// written, then wakes any thread waiting on each packet's monitor
								// for ready.
								for (i = 0; i < written; i++) {
									activity = (Packet) pendingActivities.elementAt(0);
									pendingActivities.removeElementAt(0);
									synchronized (activity) {
										activity.ready = true;
										activity.notifyAll();
									}
								}
								if (readActivities(input)) hadActivity = true; 
							} else {
								Log.print("Poll request failed with status " + sc);
								errorCount++;
								// A non-200 status counts as an error and a quiet poll, and the
								// queued packets remain for the next attempt.
								hadActivity = false;
							}
							if (hadActivity) {
								Log.print("Resetting inactivity counter");
								missed = 0;
							} else missed++;
							input.close();
							output.close();
							conn.close();
							conn = null;
							inputStream = null;
							outputStream = null;
						} catch (Throwable exc) {
							// On an exception the packets also stay queued; missed is unchanged,
							// and only errorCount grows.
							error = true;
							Log.printError("HTTP POLL request failed", exc);
							errorCount++;
							if (conn != null) conn.close();
						}
						// Durations feed longestTimeout or longestRequest, which logStatus
						// reports.
						long duration = System.currentTimeMillis() - start;
						if (error) {
							if (duration > longestTimeout) longestTimeout = duration;
						} else if (duration > longestRequest) longestRequest = duration;

					}

				} catch (Throwable exc) {
					Log.printError("HTTP connection to " + serverUrl + " closed", exc);
				} finally {

					// Runs on every exit from the session, so isConnected turns false and close
					// finds no stale connection.
					connection = null;
					stopped = true;
					if (conn != null) try { conn.close(); } catch (IOException exc) {}
					connected = false;

				}

				Log.print("HTTP polling loop ended for url " + serverUrl);
				handler.onConnectionClosed();

			}
			// When authentication did not succeed, the next URL is tried at once without waiting.
			if (!authed && ++urlIndex < urls.length) continue;
			// After the last URL fails, a fallback whose passFailed returns true ends the thread.
			if (!authed && fallback != null && fallback.passFailed(this)) break;

			synchronized (this) {
				if (stopRequested) break;
				try {
					// Waits before retrying; close's notifyAll ends the wait early. After an
					// authenticated session, urlIndex still points at that URL, so it is tried
					// first again.
					wait(SessionController.defaultTimeout);
				} catch (InterruptedException exc) {}
			}
		}

		Log.print("HTTP thread ended");
	}

	private boolean openConnection(String url) {
		HttpConnection connection = null;
		try {
			// On success, the connection and its url are stored in the fields that run and
			// getCurrentUrl read. If a stop was requested while opening, the connection is closed
			// and false is returned.
			handler.showConnecting();
			connection = (HttpConnection) Connector.open(url);
			if (connection == null) throw new IOException("nc");
			if (stopRequested) {
				connection.close();
				return false;
			}
			this.connection = connection;
			this.url = url;
			return true;
		} catch (Throwable exc) {
			Log.printError("Could not open connection to " + url, exc);
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException exc) { }
		}
		return false;
	}

	/** Has this handler not been asked to stop yet? */
	public final boolean isOpen() {
		return !stopRequested;
	}

	private boolean readActivities(DataInputStream input) {
		boolean hadActivity = false;
		try {
			// Reads packets until the stream throws; end of body arrives as an EOFException that
			// the outer catch swallows. The return value is true when any packet other than types
			// 0 and 29 arrived.
			for (;;) {
				byte[] header = new byte[6];
				input.readFully(header);
				bytesReceived += header.length;
				int type = Packet.readType(header);
				int length = Packet.readLength(header);
				if (type != 0 && type != 29) {
					Log.print("Incoming activity " + type);
					hadActivity = true;
				}

				byte[] data = null;
				try {
					data = new byte[length];
				} catch (Throwable e) {
					Log.printError("Could not allocate packet buffer for packet with " + type + " and length " + length, e);
				}

				reading = true;
				// If the buffer could not be allocated, the body bytes are skipped so that the
				// next read starts on a header.
				if (data == null) {
					int skipped = 0;
					while (skipped < length) skipped += input.skipBytes(length - skipped);
					bytesReceived += skipped;
					continue;
				}
				input.readFully(data);
				bytesReceived += data.length;
				reading = false;
				try {
					// Parse and handler errors are logged for each packet and the loop continues,
					// so one bad packet does not drop the ones after it.
					final Packet packet = Packet.parsePacket(new DataInputStream(new ByteArrayInputStream(data)), data, type, length);
					if (packet != null) {
						try {
							handler.onPacketReceived(packet);
						} catch (Throwable exc) {
							Log.printError("Could not handle packet " + type + ", length=" + length, exc);
						}
					}
				} catch (Throwable e) {
					Log.printError("Could not parse packet " + type + " with length " + length, e);
				}

			}
		} catch (Throwable exc) {
		} finally {
			reading = false;
		}
		return hadActivity;
	}

	/** Is the current PollHandler connected? */
	public final boolean isConnected() {
		return connected;
	}

	/** Schedules a packet to be sent with the next poll */
	public final void send(Packet packet) {
		// Not connected: mode "none" drops every packet, "all" queues every packet, and any other
		// mode queues only important packets.
		if (connected) {
			enqueue(packet);
			return;
		}
		if (SessionController.packetQueueMode == "none") return;
		if (packet.isImportant() || SessionController.packetQueueMode == "all") {
			Log.print("Buffering packet of type " + packet.getType());
			enqueue(packet);
		} else {
			Log.print("Not connected over HTTP to server. Discarding packet " + packet.getType());
		}
	}

	private void enqueue(Packet packet) {
		synchronized (this) {
			pendingActivities.addElement(packet);
			this.notifyAll();
		}
	}

	/** Returns the input byte count the open connection has received so far */
	public final int getInputBytes() {
		return bytesReceived;
	}

	/** Returns the output byte count the open connection has sent so far */
	public final int getOutputBytes() {
		return bytesSent;
	}

	/** Returns the number of poll requests sent times 400 */
	public final int getPollOverheadBytes() {
		// A fixed 400 bytes per poll; for example, 25 polls report 10000.
		return pollCount * 400;
	}

	/** Does actually close the connection */
	public final synchronized void close() {
		// stopRequested ends the whole thread, stopped ends the current session, and notifyAll
		// wakes any wait. Closing the streams and the connection aborts blocking I/O, and a null
		// field just throws inside its swallowed catch.
		stopRequested = true;
		stopped = true;
		notifyAll();
		stopped = true;
		try {
			inputStream.close();
		} catch (Throwable exc) {}
		try {
			outputStream.close();
		} catch (Throwable exc) {}
		try {
			connection.close();
		} catch (Throwable exc) {}
	}

	/** Shuts down asynchronous sending (waits up to 20 s while packets are still queued) */
	public final synchronized void shutdown() {
		// Being synchronized, this method releases the monitor inside wait, so the poll thread can
		// keep draining the queue. It checks every 100 ms for up to 20 s, then closes.
		long start = System.currentTimeMillis();
		while (true) {
			long left = 20000 - (System.currentTimeMillis() - start);
			if (left < 0) break;
			try {
				if (stopRequested || pendingActivities.size() == 0) break;
				else wait(Math.min(left, 100));
			} catch (InterruptedException exc) {
				break;
			}
		}
		close();
	}

	/** Logs current info */
	public final void logStatus() {
		Log.print("Connected to " + url);
		Log.print("longest timeout: " + longestTimeout);
		Log.print("longest request: " + longestRequest);
	}

	/** Returns the source of the authentication request */
	public final PacketGroup getOwner() {
		return activitySource;
	}

	/** Returns all given urls */
	public final String[] getUrls() {
		return urls;
	}

	/** Is a packet body currently being read? */
	public final boolean isReadingPacket() {
		return reading;
	}

	/** Sets a given pending activities queue */
	public final void setQueue(Vector q) {
		// Replaces the queue reference; packets in the previous Vector are not carried over.
		pendingActivities = q;
	}

	/** Returns the current url or null */
	public final String getCurrentUrl() {
		return url;
	}

	private PacketGroup activitySource;
	private String[] urls;
	private int urlIndex;
	private SessionController handler;
	private boolean stopped, stopRequested;
	private Vector pendingActivities;
	private String url;
	private HttpConnection connection;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	private boolean connected = false;
	/**
	 * Package-private and possibly null; it is consulted only after every URL failed to
	 * authenticate.
	 */
	FallbackConnection fallback;

	private long longestRequest = 0, longestTimeout = 0;
	private boolean reading = false;

	/**
	 * The first byte of the auth and poll request bodies.
	 */
	private int authRequestType = 3;
	private int pollRequestType = 4;
	private int pollCount = 0;
	private int bytesReceived = 0, bytesSent = 0;
}
