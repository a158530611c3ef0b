/*
 * Runs a client session that talks to a server in typed packets and shows server-defined sections
 * on the device display. The constructor either opens an offline entry section or starts a gateway
 * lookup. sendEntryRequest then opens a connection with an entry packet group, and sendPacket
 * buffers outgoing packets while no connection exists. Each incoming packet is dispatched by type
 * in onPacketReceived into section updates, chunked resource downloads, scheduled events, clock
 * sync or settings. Sections are cached in loadedSections and stacked in sectionStack with
 * currentSection on top. A shared Timer drives keep-alive pings, backlight resets, sound requests
 * and deferred section display, and small string settings persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

public class SessionController implements AppController, PlayerListener {
	/**
	 * sendEntryRequest looks up each key through getProperty and sends it as a name/value
	 * attribute only when the lookup returns a value.
	 */
	public static final String[] systemPropertyKeys = new String[] {
		"microedition.platform",
		"microedition.media.version", "supports.mixing",
		"supports.audio.capture", "supports.video.capture",
		"supports.recording", "audio.encodings",
		"video.encodings", "video.snapshot.encodings",
		"streamable.contents",
		"microedition.io.file.FileConnection.version",
		"r3.revision",
		"microedition.location.version"
	};
	/**
	 * Read through getResourceLimit. It starts unbounded and is lowered by setResourceLimit,
	 * called from the constructor or by a server "resreclimit" command.
	 */
	private static int resourceLimit = Integer.MAX_VALUE;
	/**
	 * Assigned first in the constructor, so static helpers such as ensureFreeMemory reach the live
	 * controller.
	 */
	private static SessionController instance;
	/**
	 * Every section built so far. registerSection keeps at most one entry per id, and the loops
	 * that walk or change it lock on this vector.
	 */
	private Vector loadedSections;
	private Display display;
	private ConnectionHandler connection = null;
	public Timer timer;
	/**
	 * Name of a section requested from the server but not yet shown. The empty string means
	 * nothing is pending, and showSection resets it to that.
	 */
	private String pendingSectionName;
	/**
	 * The parameter for the pending section. When set, showSection uses it in place of the param
	 * it is given, then clears it.
	 */
	private String pendingSectionParam;
	private boolean pendingSectionReplace = false;
	/**
	 * Sections in display order, with the newest last. closeSection can remove an entry from the
	 * middle as well as the top.
	 */
	private Vector sectionStack;
	private ContentLoader currentSection;
	/**
	 * Starts empty and is filled from the "Reactor-URL" property in the constructor.
	 * startGatewayLookup passes it to GatewayLookup.
	 */
	private String entryUrl = "";
	/**
	 * Replaced by a server "gatewayurls" command or grown one at a time by addServer. When it is
	 * empty, sendEntryRequest connects with a single empty URL.
	 */
	private String[] gatewayUrls = new String[0];
	/**
	 * Holds the literal "none" until the server names a lobby. onPacketReceived compares it by
	 * reference to spot the first announcement.
	 */
	private String lobbySection = "none";
	private int packetCount = 0;
	private Vector scheduledEvents = new Vector();
	private ResourceCache resourceCache;
	/**
	 * A level from 0 to 100 applied to each new player. The constructor lowers it to 50 on two
	 * platform families.
	 */
	int volume = 100;
	String playingResourceName;
	private InputStream audioStream = null;
	Player player;
	CachedResource playingResource = null;
	private String playingContentType;
	/**
	 * Set from the sound request's expiry in the sound task, and -1 when no duration is known.
	 */
	long soundDuration = -1L;
	/**
	 * True while playback comes from a byte array or waits for a download. onResourceLoaded starts
	 * the player when this flag is set, player is null and the arriving resource matches
	 * playingResourceName.
	 */
	private boolean playingFromData;
	private CachedResource themeResource = null;
	private static BacklightControl backlightControl;
	private static SessionTask backlightTask;
	/**
	 * getServerTime adds this offset to local time. It is set from ping replies in
	 * onPacketReceived.
	 */
	public long clockOffset = 0L;
	/**
	 * The lowest accepted ping round trip so far. It starts at the largest long, so the first
	 * valid reply is accepted.
	 */
	public long minLatency = Long.MAX_VALUE;
	/**
	 * The single polling task that shows a section once preloaded resources finish. openSection
	 * and resetLoadState cancel and drop it.
	 */
	private SessionTask sectionLoadTask = null;
	/**
	 * The maximum number of bytes asked for in one resource request, changed by the server through
	 * "setmtu".
	 */
	private int mtu = 10000;
	/**
	 * The number of bytes onResourceArrived keeps requested ahead of the loaded length, changed by
	 * the server through "setadvancereqsize".
	 */
	private int advanceRequestSize = 60000;
	/**
	 * Updated on each received packet. The keep-alive task reads it to decide when to ping or
	 * reconnect.
	 */
	private long lastActivityTime;
	/**
	 * Stays at -1 until the first ping, so the elapsed-time check in the keep-alive task is large
	 * and the first ping isn't held back.
	 */
	private long lastPingTime = -1L;
	private long lastTrafficTime;
	/**
	 * The connect, fail and lost event names are stored by tryConnect and invoked in the section
	 * named by eventSectionName. The connect and fail names are cleared after either outcome.
	 */
	private String connectedEvent;
	private String failedEvent;
	private String lostEvent;
	private String eventSectionName;
	/**
	 * Packets kept while connection is null. startConnection hands this same vector to each new
	 * connection through setQueue.
	 */
	private Vector bufferedPackets = new Vector();
	/**
	 * Must hold one of the literals "all", "important" or "none". sendPacket and requestResource
	 * compare it with ==, so only values assigned from these literals, as setPacketQueueMode does,
	 * will match.
	 */
	public static String packetQueueMode = "important";
	private int pollInterval = -1;
	private int maxPollInterval = -1;
	public static int defaultTimeout = 20000;
	private ContentHolder connectionCallback = null;
	private IntStringPacket ticket;
	/**
	 * playerUpdate and the sound task lock on this object, so end-of-media cleanup and the start
	 * of a new sound run one at a time.
	 */
	private Object soundLock = new Object();
	/**
	 * The constructor copies this array and appends one handler, so the array grows rather than
	 * being changed in place.
	 */
	public ActionHandler[] pluginHandlers = new ActionHandler[0];
	/**
	 * Taken from an incoming binary SMS in checkPushLaunch. It is passed as the param when the
	 * first section or the lobby opens.
	 */
	private String appEntryPoint = null;
	private TimerTask idleTask = null;
	private boolean idleDisconnected = false;
	/**
	 * Fifteen minutes in milliseconds. setIdleConfig can override it, and pause uses it as the
	 * delay before the idle task runs.
	 */
	private int idleTimeoutMs = 1000 * 60 * 15;
	private String idleEvent = null;
	private String resumeEvent = null;
	private String idleEventSectionName = null;
	public String phoneNumber;
	private RegistrationScreen registrationScreen;
	private long lastConnectedTime = -1L;
	/**
	 * Makes the gateway URL and protocol saving in onPacketReceived happen only once per
	 * controller, on the first packet received.
	 */
	private boolean gatewayUrlsSaved = false;
	/**
	 * Starts at Long.MIN_VALUE, so the first check in getOrCreateResource runs. now minus
	 * MIN_VALUE wraps to a large negative number, which is below -3000.
	 */
	private long lastMemoryCheck = Long.MIN_VALUE;
	public int receivedBytes = 0;
	public int notModifiedCount = 0;
	/**
	 * A lazy copy of the "R3Props" record store. It stays null until the first get, set or remove
	 * of an RMS property loads it.
	 */
	Vector propertyCache = null;
	private String statusMessage = null;
	/**
	 * An absolute expiry time in milliseconds. -1 means the status message stays until it is
	 * replaced.
	 */
	private long statusExpiry = -1L;

	public static int getResourceLimit() {
		return resourceLimit;
	}

	private static void setResourceLimit(int limit) {
		// On the platform family matched by isRim the limit is capped at 60000, even when the
		// server asks for more.
		if (isRim() && (limit > 60000)) {
			limit = 60000;
		}
		resourceLimit = limit;
	}

	/**
	 * Frees cached resources before a large allocation. It asks for twice the expected size, so
	 * with expected 30000 and 45000 bytes free it requests 15000 bytes from freeResources. It then
	 * runs a GC and logs the free memory.
	 */
	public static void ensureFreeMemory(int expected) {
		SessionController self = SessionController.instance;
		int needed = 2 * expected;
		Runtime runtime = Runtime.getRuntime();
		long freeMemory;
		if ((freeMemory = runtime.freeMemory()) < needed) {
			self.freeResources((int) (needed - freeMemory));
		}
		System.gc();
		Log.print(new StringBuffer().append("Free memory: ").append(runtime.freeMemory()).toString());
	}

	public SessionController() {
		StringBuffer sb;
		// Set before anything else, so code reached from the constructor can already use the
		// static instance.
		instance = this;
		resourceCache = new ResourceCache(this);
		// The UI factory is created in a try block that catches any Throwable, so a missing screen
		// implementation is only logged and construction goes on.
		try {
			AbstractUiFactory.instance = new ScreenFactory();
		} catch (Throwable e) {
			Log.printError("Could not find UI", e);
		}
		if (isRim()) {
			setResourceLimit(60000);
		}
		// The ticket comes from application properties first. The record store is read only when
		// those give no valid id and password.
		String ticketId = ReactorMidlet.lookupProperty("Reactor-Ticket-ID");
		String ticketPass = ReactorMidlet.lookupProperty("Reactor-Ticket-Pass");
		setTicket(ticketId, ticketPass);
		if (ticket == null) {
			Log.print("Reading ticket from RMS");
			setTicket(getRmsProperty("Reactor-Ticket-ID"),
					getRmsProperty("Reactor-Ticket-Pass"));
		}
		if (ticket == null) {
			Log.print("No ticket found!");
		} else {
			sb = new StringBuffer();
			Log.print(sb.append("Ticket id: ").append(ticket.id).toString());
		}
		loadedSections = new Vector();
		timer = new Timer();
		pendingSectionName = "";
		sectionStack = new Vector();
		currentSection = null;
		// The entry URL comes from the trimmed application property, with ReactorMidlet.getProp as
		// a fallback. It stays empty when both are null.
		String reactorUrl = readProperty("Reactor-URL");
		if (reactorUrl != null) {
			entryUrl = reactorUrl;
		} else {
			String tempEntry = ReactorMidlet.getProp("Reactor-URL", null);
			if (tempEntry != null) {
				entryUrl = tempEntry;
			}
		}
		display = Display.getDisplay(ReactorMidlet.instance);
		sb = new StringBuffer();
		Log.print(sb.append("entry URL: ").append(entryUrl).toString());
		if (isNokia() || isRim()) {
			volume = 50;
		}
		// The backlight controller is loaded by class name. If it can't be created,
		// backlightControl stays null and setBacklight returns false. If it is created, a task
		// resets the backlight every 7 seconds.
		try {
			Class backlightClass = Class.forName("Backlight");
			backlightControl = ((BacklightControl) backlightClass.newInstance());
			if (backlightControl != null) {
				backlightTask = new SessionTask(this, 5);
				timer.scheduleAtFixedRate(backlightTask, 7000L, 7000L);
			}
		} catch (Throwable e) {
			backlightControl = null;
		}
		if (backlightControl == null) {
			Log.print("Could not create backlight controller");
		} else {
			Log.print("Backlight controller created");
		}
		lastActivityTime = System.currentTimeMillis();
		lastTrafficTime = System.currentTimeMillis();
		MigraineDiaryController pluginHandler = new MigraineDiaryController(this);
		ActionHandler[] handlers = new ActionHandler[pluginHandlers.length + 1];
		System.arraycopy(pluginHandlers, 0, handlers, 0, pluginHandlers.length);
		handlers[pluginHandlers.length] = pluginHandler;
		pluginHandlers = handlers;
		// Must run before the entry section opens, because it may set appEntryPoint, which is
		// passed to openSection just below.
		checkPushLaunch();
		// The keep-alive check, task type 1, first runs after 31 seconds and then every 12
		// seconds.
		timer.schedule(new SessionTask(this, 1), 31000L, 12000L);
		String initialSection = ReactorMidlet.getEntrySection();
		// An offline entry section is opened straight away and the gateway lookup is skipped. A
		// connection then starts only through tryConnect, reconnect or resume.
		if (initialSection != null) {
			long timeBefore = System.currentTimeMillis();
			openSection(initialSection, appEntryPoint, false);
			long timeAfter = System.currentTimeMillis();
			Log.print(new StringBuffer().append("Offline section opened in ").append(
					timeAfter - timeBefore).toString());
			return;
		}
		startGatewayLookup();
	}

	public final void startGatewayLookup() {
		GatewayLookup entryLookup = new GatewayLookup(entryUrl, this);
		entryLookup.start();
	}

	public final ContentHolder getConnectionCallback() {
		return null;
	}

	private boolean hasActiveSection() {
		return (currentSection != null);
	}

	public final int getRegisteredSectionCount() {
		return loadedSections.size();
	}

	public final int getOpenSectionCount() {
		return sectionStack.size();
	}

	public static String readProperty(String key) {
		// Returns null when the property is absent, which is why the constructor falls back to
		// ReactorMidlet.getProp.
		return ReactorMidlet.instance
				.getAppPropertyTrimmed(key, null);
	}

	private static String getPlatformName() {
		String platform;
		// A missing platform property becomes "", so every platform check below sees an empty name
		// instead of null.
		if ((platform = System.getProperty("microedition.platform")) != null) {
			return platform;
		}
		return "";
	}

	public static boolean isNokia() {
		return (getPlatformName().toLowerCase().indexOf(
				"nokia") != -1);
	}

	public static boolean isRim() {
		return (getPlatformName().startsWith("RIM"));
	}

	public static boolean isSonyEricsson() {
		return (getPlatformName().toLowerCase().indexOf(
				"sonyericsson") != -1);
	}

	public static boolean isSunMicrosystems() {
		return (getPlatformName().toLowerCase().indexOf(
				"sunmicrosys") != -1);
	}

	public static boolean isMicroEmulator() {
		return (getPlatformName().startsWith("MicroEmulator"));
	}

	public static boolean isJBlend() {
		return (getPlatformName().toLowerCase().indexOf(
				"aplixjblend") != -1);
	}

	public static boolean hasVibration() {
		// Probes for the vibration class by reflection. On the two platform families checked first
		// it returns false without probing.
		if (!(isNokia() || isRim())) {
			try {
				Class.forName("com.samsung.util.Vibration");
				return true;
			} catch (Throwable e) {
			}
		}
		return false;
	}

	public final void queueSoundRequest(ServerMessage request) {
		// Delay 0 runs the request on the timer thread as task type 3, so the caller never blocks
		// on player setup.
		timer.schedule(new SessionTask(this, 3, request), 0L);
	}

	private String getAudioLoadMessage() {
		// Looks up the "audio-load-msg" property for the current screen's style. An empty value is
		// turned into null, so callers show no status text.
		if ((currentSection != null)
				&& ((currentSection.currentUi() instanceof BaseScreen))) {
			BaseScreen screen = (BaseScreen) currentSection
					.currentUi();
			String message = currentSection.getProp("audio-load-msg",
					screen.getStyleName());
			if (message != null && message.length() == 0) {
				return null;
			}
			return message;
		}
		return null;
	}

	/**
	 * Plays from a stream, for example a file opened through Connector. It keeps the stream so
	 * stopAndReleasePlayer can close it. Name and content type are cleared, so onResourceLoaded
	 * won't start this sound again.
	 */
	private void playStream(InputStream audioStream, String contentType) {
		StringBuffer sb;
		// The old player is closed first, so two players never sound together.
		stopAndReleasePlayer();
		try {
			this.audioStream = audioStream;
			sb = new StringBuffer();
			Log.print(sb.append("Starting player from input stream with content type: ").append(contentType).toString());
			player = Manager.createPlayer(audioStream, contentType);
			player.addPlayerListener(this);
			player.realize();
			// Volume is applied after realize and before prefetch, because VolumeControl is looked
			// up on the realized player.
			SessionController.applyVolume(player, volume);
			player.prefetch();
			player.start();
			playingResourceName = null;
			playingContentType = null;
			playingFromData = false;
		} catch (Exception e) {
			sb = new StringBuffer();
			String message = e.getMessage();
			Log.print(sb.append("Could not play sound ").append(e).append(
					" ").append(message).toString());
			stopAndReleasePlayer();
		}
	}

	public final void playBytes(byte[] data, String contentType, String resourceName) {
		// Playback resumes instead of restarting only if the player is still open and both
		// resource names are non-null and equal.
		boolean isSame = (player != null)
				&& (player.getState() != Player.CLOSED)
				&& (playingResourceName != null)
				&& (resourceName != null)
				&& (resourceName.equals(playingResourceName));
		if (isSame) {
			resumePlayer();
		} else {
			stopAndReleasePlayer();
			try {
				Log.print("Starting player from byte array input stream");
				player = Manager.createPlayer(new ByteArrayInputStream(data),
						contentType);
				player.addPlayerListener(this);
				player.realize();
				SessionController.applyVolume(player, volume);
				player.prefetch();
				player.start();
				// The name and content type are stored so a later call with the same name resumes,
				// and so onResourceLoaded can tell which resource is playing.
				playingResourceName = resourceName;
				playingContentType = contentType;
				playingFromData = true;
			} catch (Exception e) {
				StringBuffer sb = new StringBuffer();
				String message = e.getMessage();
				Log.print(sb
						.append("Could not play sound ")
						.append(e).append(" ").append(message).toString());
				stopAndReleasePlayer();
			}
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		// Events from players that were already replaced are ignored. For the current player, end
		// of media or close releases it while holding soundLock.
		if (player == this.player) {
			synchronized (soundLock) {
				if ((event == PlayerListener.END_OF_MEDIA)
						|| (event == PlayerListener.CLOSED)) {
					stopAndReleasePlayer();
				}
			}
			return;
		}
	}

	public final void stopAndReleasePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
		// The playing state is reset even when no player exists. This clears any wait for a
		// download set up by the sound task.
		playingResourceName = null;
		playingResource = null;
		playingContentType = null;
		playingFromData = false;
		if (audioStream != null) {
			try {
				audioStream.close();
			} catch (Throwable e) {
			}
		}
	}

	public final void pausePlayer() {
		if (player != null) {
			try {
				player.stop();
				// Clearing the flag stops onResourceLoaded from restarting this sound when its
				// download finishes.
				playingFromData = false;
			} catch (Exception e) {
				Log.print(new StringBuffer().append("Could not stop sound ").append(e).append(" ").append(e.getMessage()).toString());
			}
		}
	}

	public final void resumePlayer() {
		if (player != null) {
			// A player that closed on its own is dropped instead of started, since a closed player
			// can't be restarted.
			if (player.getState() == Player.CLOSED) {
				player = null;
				return;
			}
			try {
				player.start();
				playingFromData = true;
			} catch (Exception e) {
				Log.print(new StringBuffer().append("Could not resume sound ").append(e).append(" ").append(e.getMessage()).toString());
			}
		}
	}

	public final boolean isPlaying() {
		return ((player != null) && (player.getState() == Player.STARTED));
	}

	public final void setVolume(int level) {
		// Clamps the level to 0..100, so 130 becomes 100 and -5 becomes 0, then applies it to the
		// current player if there is one.
		volume = level;
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 100) {
			volume = 100;
		}
		SessionController.applyVolume(player, volume);
	}

	public final void adjustVolume(int delta) {
		setVolume(volume + delta);
	}

	public static void applyVolume(Player player, int level) {
		if (player == null) {
			return;
		}
		VolumeControl control;
		// Players without a VolumeControl are left at their own level.
		if ((control = ((VolumeControl) player.getControl("VolumeControl"))) != null) {
			control.setLevel(level);
		}
	}

	private void setTicket(String idText, String password) {
		// Any unparsable or null id leaves ticketId at -1, so the ticket stays null. An id of -1
		// is also treated as no ticket.
		ticket = null;
		int ticketId = -1;
		try {
			ticketId = Integer.parseInt(idText);
		} catch (Exception e) {
		}
		if ((ticketId != -1) && (password != null)) {
			ticket = new IntStringPacket(ticketId, password);
		}
	}

	private void saveTicket() {
		// Only a complete ticket is written, as two RMS properties that the constructor reads back
		// on the next start.
		if ((ticket == null) || (ticket.id == -1)
				|| (ticket.password == null)) {
			return;
		}
		setRmsProperty("Reactor-Ticket-ID", ticket.id);
		setRmsProperty("Reactor-Ticket-Pass", ticket.password);
	}

	public final IntStringPacket getTicket() {
		return ticket;
	}

	public final void showRegistering() {
		// The status text is only set while a section is open. The splash progress is updated in
		// every case.
		if (hasActiveSection()) {
			String message = ReactorMidlet.getProp("regmsg",
					"Registering...");
			setStatusMessage(message, -1);
		}
		SplashCanvas.instance.updateProgress(21, "regmsg");
	}

	public final void onTicketReceived(IntStringPacket newTicket) {
		SplashCanvas.instance.updateProgress(23, "");
		Log.print(new StringBuffer().append("Ticket request done, new ticket = ").append(newTicket.id).toString());
		// The ticket is replaced in memory before it is saved, so the next entry request sends it
		// even if the save fails.
		ticket = newTicket;
		saveTicket();
	}

	public final void showRegistrationResult() {
		// With no phone number known, the registration screen is shown. It is created on first use
		// and then shown with its second argument true on later calls. No events are cleared on
		// this path.
		if ((phoneNumber == null)
				|| (phoneNumber.length() == 0)) {
			if (registrationScreen == null) {
				registrationScreen = new RegistrationScreen(this,
						display);
				registrationScreen.show(display.getCurrent(), false);
				return;
			}
			registrationScreen.show(display.getCurrent(), true);
			return;
		}
		// Otherwise the stored failed event runs if there is one. If not, the error goes to the
		// status line when a section is open, or to an error screen before any section is shown.
		if (failedEvent != null) {
			invokeSection(eventSectionName,
					failedEvent);
		} else {
			String message = ReactorMidlet.getProp(
					"reg_err_msg", "Could not register application");
			if (hasActiveSection()) {
				setStatusMessage(message, 20000);
				return;
			}
			ReactorMidlet
					.instance
					.showError(
							ReactorMidlet.getProp("reg_err_title", ""),
							message);
		}
		connectedEvent = null;
		failedEvent = null;
	}

	private static void addPropertyParam(Vector packets, String key) {
		String value;
		// Properties without a value are skipped, so the server never gets null values.
		if ((value = getProperty(key)) != null) {
			NameValueAttribute packet = new NameValueAttribute(
					key, value);
			packets.addElement(packet);
		}
	}

	public static String getProperty(String key) {
		return ReactorMidlet.lookupProperty(key);
	}

	private void startConnection(String[] urls, PacketGroup packetGroup) {
		// Each call builds a new FallbackConnection and hands it the shared buffer, so packets
		// queued while offline go out through the new connection.
		connection = new FallbackConnection(this, urls, packetGroup);
		connection.setQueue(bufferedPackets);
		connection.startConnecting();
		// Both idle clocks restart here, so the keep-alive check doesn't treat a fresh connection
		// as timed out.
		lastActivityTime = System.currentTimeMillis();
		lastTrafficTime = System.currentTimeMillis();
	}

	public final void showConnecting() {
		if (hasActiveSection()) {
			String message = ReactorMidlet.getProp("connmsg",
					"Connecting...");
			setStatusMessage(message, -1);
		}
		SplashCanvas.instance.updateProgress(25, "connmsg");
		Log.print("Starting connect");
	}

	public final void onConnectionFailed() {
		Log.print("Connection failed");
		String text = ReactorMidlet.getProp(
				"conn_err_shortmsg", "Connection failed");
		setStatusMessage(text, 7000);
		// The failed event runs in the section that registered it. The connect and fail events are
		// then cleared so a later retry doesn't fire them again.
		if (failedEvent != null) {
			invokeSection(eventSectionName, failedEvent);
		}
		connectedEvent = null;
		failedEvent = null;
	}

	/**
	 * Ignored while connected or in the lost state. The connected event fires on connect, the
	 * failed event on failure, and the lost event on connection loss.
	 */
	public final void tryConnect(ContentLoader section,
			String connected, String failed, String lost) {
		// Connect attempts are ignored while a connection is connected or open, so an attempt in
		// progress keeps its original event names.
		if (isActive()) {
			return;
		}
		connectedEvent = connected;
		failedEvent = failed;
		lostEvent = lost;
		eventSectionName = section.getId();
		reconnect();
	}

	public final long getTimeSinceConnect() {
		// Returns the absolute difference. Before the first connect lastConnectedTime is -1, so
		// the result is about the current time plus one.
		long now = System.currentTimeMillis();
		long sinceConnect;
		if ((sinceConnect = lastConnectedTime - now) < 0L) {
			sinceConnect = -sinceConnect;
		}
		return sinceConnect;
	}

	public final void onConnected() {
		if (hasActiveSection()) {
			String text = ReactorMidlet.getProp("connectedmsg",
					"Connected");
			setStatusMessage(text, 2000);
		}
		lastConnectedTime = System.currentTimeMillis();
		SplashCanvas.instance.updateProgress(50, "load1msg");
		Log.print("Connected successfully");
		String event;
		// The connect event runs before the section preregistration below, and both event names
		// are cleared after it.
		if ((event = connectedEvent) != null) {
			invokeSection(eventSectionName, event);
		}
		connectedEvent = null;
		failedEvent = null;
		synchronized (loadedSections) {
			StringBuffer sb;
			Object element;
			NameValueAttribute registerPacket;
			sb = new StringBuffer();
			sb.append("Preregistering to ").append(loadedSections.size());
			sb.append(" sections");
			Log.print(sb.toString());
			// Each loaded section is announced to the server with a "sectionreg" attribute, so
			// sections cached before this connection are registered again.
			int i = 0;
			while (i < loadedSections.size()) {
				element = loadedSections.elementAt(i);
				String sectionName = ((ContentLoader) element).getId();
				sb = new StringBuffer();
				sb.append("Registering to section ").append(sectionName);
				Log.print(sb.toString());
				registerPacket = new NameValueAttribute(
						"sectionreg", sectionName);
				sendPacket(registerPacket);
				i++;
			}
		}
	}

	public final void sendPacket(Packet packet) {
		lastTrafficTime = System.currentTimeMillis();
		// A typed packet without data is flagged through markImportant(true), which makes it eligible
		// for buffering in "important" mode.
		if (packet instanceof TypedDataPacket) {
			TypedDataPacket typedDataPacket = (TypedDataPacket) packet;
			if (typedDataPacket.data == null) {
				packet.markImportant(true);
			}
		}
		// With a connection, every packet is handed to it. Without one, the queue mode decides:
		// "none" drops all packets, "important" keeps only marked ones and "all" keeps everything.
		if (connection != null) {
			connection.send(packet);
		} else if (SessionController.packetQueueMode != "none") {
			if ((packet.isImportant()) || (packetQueueMode == "all")) {
				StringBuffer sb;
				sb = new StringBuffer();
				sb.append("Buffering important packet of type ");
				sb.append(packet.getType());
				Log.print(sb.toString());
				bufferedPackets.addElement(packet);
			}
		}
	}

	public final void onConnectionClosed() {
		if (hasActiveSection()) {
			// Which message is shown depends on isConnectionLost. A lost connection gets a
			// 10-second message, and a plain disconnect gets a 2-second one.
			if (isConnectionLost()) {
				String text = ReactorMidlet.getProp("connlost",
						"Connection lost");
				setStatusMessage(text, 10000);
			} else {
				String text = ReactorMidlet.getProp(
						"conndisconnected", "Disconnected");
				setStatusMessage(text, 2000);
			}
		}
		Log.print("Connection closed");
		if (isConnectionLost()) {
			Log.print("Connection lost");
			// The lost event fires only once, then each loaded section runs its connection-lost
			// target.
			if (lostEvent != null) {
				invokeSection(eventSectionName, lostEvent);
				lostEvent = null;
			}
			synchronized (loadedSections) {
				ContentLoader section;
				int i = 0;
				while (i < loadedSections.size()) {
					section = (ContentLoader) loadedSections.elementAt(i);
					section.runConnLostTarget();
					i++;
				}
			}
		}
	}

	private boolean isConnectionLost() {
		// Returns false when no connection was ever made. Otherwise it reports whether the
		// connection object still says it is open.
		if (connection == null) {
			return false;
		}
		return connection.isOpen();
	}

	public final void openSection(String name, String param, boolean replace) {
		ContentLoader section;
		// The replace flag is stored before the lookup, so it applies both to an immediate show
		// and to a section that arrives later.
		pendingSectionReplace = replace;
		StringBuffer sb;
		sb = new StringBuffer();
		Log.print(sb.append("opening section ").append(name).toString());
		// An unknown section becomes pending. Dynamic sections are not requested here, because
		// findSection has already asked for their resource. Other names are requested with a
		// StringEntry of type 14.
		if ((section = findSection(name)) == null) {
			sb = new StringBuffer();
			Log.print(sb.append("Requesting section ").append(name).toString());
			pendingSectionName = name;
			pendingSectionParam = param;
			if ((ResourceCache.isMarkedMethod(name,
					"dynsec")) || (ResourceCache.isMarkedMethod(
							name, "compileddynsec"))) {
			} else {
				sendPacket(new StringEntry(14,
						name));
			}
		} else {
			if (sectionLoadTask != null) {
				sectionLoadTask.cancel();
				sectionLoadTask = null;
			}
			// While preloaded resources are still loading, the section is shown by a 100 ms polling
			// task instead, which replaces any earlier one.
			if (resourceCache.countLoading() == 0) {
				SplashCanvas.instance.setProgress(100);
				showSection(section, param);
			} else {
				sectionLoadTask = new SessionTask(this, section, param);
				timer.schedule(sectionLoadTask, 100L, 100L);
			}
		}
	}

	private void showSection(ContentLoader section, String param) {
		long timeBefore;
		long timeAfter;
		StringBuffer sb;
		sb = new StringBuffer();
		Log.print(sb.append("Showing section ").append(
				section.getId()).toString());
		if (currentSection != null) {
			// The previous section's UI is suspended but stays on sectionStack, so closing the new
			// section can bring it back.
			currentSection.suspendUi();
		}
		pendingSectionName = "";
		sectionStack.addElement(section);
		currentSection = section;
		section.currentTarget = param;
		if (pendingSectionParam != null) {
			section.currentTarget = pendingSectionParam;
		}
		// The replace flag stays on the section. closeSection later uses it to decide whether to
		// unload the section and tell the server.
		section.replace = pendingSectionReplace;
		pendingSectionParam = null;
		pendingSectionReplace = false;
		timeBefore = System.currentTimeMillis();
		section.show(display);
		timeAfter = System.currentTimeMillis();
		sb = new StringBuffer();
		Log.print(sb.append("Section ").append(section.getId()).append(
				" showed in ").append(
				timeAfter - timeBefore).append("ms").toString());
		// The splash screen is released only after the section's show call returns.
		SplashCanvas.instance.release();
	}

	public final void popSectionByName(String name) {
		ContentLoader section;
		synchronized (sectionStack) {
			// Searches from the top of the stack down, so when an id occurs twice the newest entry
			// is kept and only the sections above it are closed.
			int i = sectionStack.size() - 1;
			while (i >= 0) {
				section = (ContentLoader) sectionStack
						.elementAt(i);
				if (section.getId().equals(name)) {
					popSectionsAbove(i);
					return;
				}
				i--;
			}
		}
	}

	public final void popSectionsAbove(int index) {
		ContentLoader section;
		int i;
		synchronized (sectionStack) {
			// The count is fixed before the loop. Each pass reads the element at index + 1 and
			// calls closeAll on it.
			int end = sectionStack.size() - index - 1;
			i = 0;
			while (i < end) {
				section = (ContentLoader) sectionStack
						.elementAt(index + 1);
				section.closeAll();
				i++;
			}
		}
	}

	public final void closeSection(ContentLoader closingSection) {
		StringBuffer sb;
		sb = new StringBuffer();
		Log.print(sb.append("closing section ").append(
				closingSection.getId()).toString());
		ContentLoader s;
		synchronized (sectionStack) {
			// Only the topmost entry with a matching id is removed, searching down from the top.
			int previousIndex = sectionStack.size() - 1;
			while (previousIndex >= 0) {
				s = (ContentLoader) sectionStack
						.elementAt(previousIndex);
				if (s.getId().equals(closingSection.getId())) {
					sectionStack.removeElementAt(previousIndex);
					break;
				}
				previousIndex--;
			}
		}
		if (!closingSection.replace) {
			unloadSection(closingSection.getId());
		}
		// With no current section there is nothing to fall back to, so the application exits.
		if (currentSection == null) {
			exitApp();
			return;
		}
		// Closing the visible section makes the new top of the stack current. findSection is tried
		// first, and the stack's own object is used if that returns null. An empty stack exits the
		// application.
		if (closingSection.getId().equals(
				currentSection.getId())) {
			ContentLoader previousSection;
			if (sectionStack.size() > 0) {
				previousSection = (ContentLoader) sectionStack
						.elementAt(sectionStack.size() - 1);
				s = findSection(previousSection.getId());
				if (s == null) {
					s = previousSection;
				}
				currentSection = s;
				currentSection.refresh(display);
			} else {
				currentSection = null;
				exitApp();
				return;
			}
		}
		// Type 19 tells the server the section closed. It is skipped for replace sections, which
		// are also kept loaded above.
		if (!closingSection.replace) {
			sendPacket(new StringEntry(19,
					closingSection.getId()));
		}
	}

	public final Display getDisplayFor(ContentLoader section) {
		// Only the current section gets the display. Any other section gets null, so it can't take
		// over the screen.
		ContentLoader active;
		if (((active = currentSection) != null)
				&& (active.getId().equals(section
						.getId()))) {
			return display;
		}
		return null;
	}

	public static void exitApp() {
		Log.print("Exit request");
		ReactorMidlet.instance.exit();
	}

	public final ContentLoader findSection(String name) {
		ContentLoader section;
		// The pseudo-name "__current" returns the visible section without a lookup.
		if (name.equals("__current")) {
			return currentSection;
		}
		int i;
		synchronized (loadedSections) {
			i = 0;
			while (i < loadedSections.size()) {
				section = (ContentLoader) loadedSections
						.elementAt(i);
				if (section.getId().equals(name)) {
					return section;
				}
				i++;
			}
		}
		// Dynamic sections are built from a cached section resource. If its data isn't there yet,
		// the request is queued and the connection restarted when offline, or the resource is
		// requested directly when online. Null is returned until the resource arrives and
		// onResourceLoaded opens the section.
		if ((ResourceCache.isMarkedMethod(name, "dynsec"))
				|| (ResourceCache.isMarkedMethod(name,
						"compileddynsec"))) {
			String sectionName = ResourceCache.getFirstArgument(name);
			CachedResource resource;
			String resourceName;
			NamedCompound sectionPacket;
			if (ResourceCache.isMarkedMethod(name,
					"compileddynsec")) {
				resourceName = new StringBuffer().append("__compiledsection(").append(sectionName).append(")").toString();
			} else {
				resourceName = new StringBuffer().append("__section(").append(sectionName).append(")").toString();
			}
			resource = getOrCreateResource(resourceName, true, true);
			if ((sectionPacket = resource.getSection(true)) != null) {
				section = new ContentLoader(this, name);
				registerSection(section);
				section.handleUpdate(sectionPacket);
			} else {
				StringBuffer sb = new StringBuffer();
				Log.print(sb.append("Dynamic section ").append(name).append(" is not directly available... requesting...").toString());
				if (!isConnected()) {
					RequestPacket requestPacket = new RequestPacket(
							resourceName, 0L);
					requestPacket.setMaxLength(mtu);
					bufferedPackets.addElement(requestPacket);
					reconnect();
				} else {
					requestResource(resource);
				}
				section = null;
			}
		} else {
			// While connected, ordinary names are left for the server to send, so null is
			// returned. Offline, or for "jarsection" names, the section is read from a JAR file.
			if ((!ResourceCache.isMarkedMethod(name, "jarsection")) && isConnected()) {
				return null;
			}
			String file;
			if (ResourceCache.isMarkedMethod(name, "jarsection")) {
				file = ResourceCache.getFirstArgument(name);
			} else {
				// A section named "menu" is read from the JAR resource "/menu.sp". A "jarsection"
				// name uses its first argument as the file name instead.
				file = new StringBuffer().append(name).append(".sp").toString();
			}
			try {
				StringBuffer sb;
				long startTime = System.currentTimeMillis();
				NamedCompound sectionPacket = (NamedCompound) Packet.readPacket(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(file).toString()));
				long endTime = System.currentTimeMillis();
				sb = new StringBuffer();
				Log.print(sb.append("Loaded JAR section ").append(file).append(" in ").append(endTime - startTime).append("ms").toString());
				ContentLoader createdSection;
				createdSection = new ContentLoader(this, name);
				registerSection(createdSection);
				long startTimePopulate = System.currentTimeMillis();
				createdSection.handleUpdate(sectionPacket);
				long endTimePopulate = System.currentTimeMillis();
				long populateTime = endTimePopulate - startTimePopulate;
				sb = new StringBuffer();
				Log.print(sb.append("Section populated in ").append(populateTime).append("ms").toString());
				section = createdSection;
			} catch (Exception e) {
				Log.printError(new StringBuffer().append("Could not load jar section ").append(file).toString(), e);
				section = null;
			}
		}
		return section;
	}

	private void unloadSection(String name) {
		StringBuffer sb;
		synchronized (loadedSections) {
			int i = 0;
			String sectionName;
			while (i < loadedSections.size()) {
				Object element = loadedSections.elementAt(i);
				ContentLoader section = (ContentLoader) element;
				if (section.getId().equals(name)) {
					// The section's objects are cleared before it is removed. For dynamic sections
					// the matching cached section resource is dropped too, so a later open builds
					// the section again.
					section.clearObjects();
					loadedSections.removeElementAt(i);
					if (ResourceCache.isMarkedMethod(name,
							"dynsec")) {
						sb = new StringBuffer().append("__section(");
						sectionName = ResourceCache.getFirstArgument(name);
						sb.append(sectionName);
						sb.append(")");
						resourceCache.remove(sb
								.toString(), false);
					}
					if (ResourceCache.isMarkedMethod(name,
							"compileddynsec")) {
						sb = new StringBuffer().append("__compiledsection(");
						sectionName = ResourceCache.getFirstArgument(name);
						sb.append(sectionName);
						sb.append(")");
						resourceCache.remove(sb
								.toString(), false);
					}
				}
				i++;
			}
		}
	}

	private void registerSection(ContentLoader section) {
		synchronized (loadedSections) {
			int i = 0;
			while (i < loadedSections.size()) {
				ContentLoader loaded = (ContentLoader) loadedSections
						.elementAt(i);
				// Any older entry with the same id is cleared and removed before the new one is
				// added. The index is stepped back so no element is skipped after a removal.
				if (loaded.getId().equals(
						section.getId())) {
					loaded.clearObjects();
					loadedSections.removeElementAt(i);
					i--;
				}
				i++;
			}
			loadedSections.addElement(section);
		}
	}

	public final void onPacketReceived(Packet packet) {
		packetCount++;
		lastActivityTime = System.currentTimeMillis();
		ContentLoader section;
		String str;
		// Only the first packet received does this. By then the connection has worked, so its URL
		// list is stored, and the protocol is recorded as "1" for socket URLs or "2" for http URLs
		// unless one is already stored.
		if (!gatewayUrlsSaved) {
			gatewayUrlsSaved = true;
			try {
				GatewayLookup.storeUrls(connection.getUrls());
			} catch (Exception e) {
				Log.printError("Could not save gateway URL:s", e);
			}
			String protocol = getRmsProperty("protocol");
			if (((protocol == null) || (protocol.length() == 0))
					&& ((str = connection.getCurrentUrl()) != null)) {
				protocol = null;
				if (str.startsWith("socket")) {
					protocol = "1";
				} else if (str.startsWith("http")) {
					protocol = "2";
				}
				setRmsProperty("protocol",
						protocol);
			}
		}
		StringBuffer sb;
		switch (packet.getType()) {
		case 0:
			break;
		case 5:
			NamedCompound sectionPacket = (NamedCompound) packet;
			String sectionName = sectionPacket.getName();
			sb = new StringBuffer();
			Log.print(sb.append("section packet for section ").append(
					sectionName).toString());
			section = findSection(sectionName);
			// An unknown section is created only when the packet's size is 0. It is then opened if
			// it is the pending section, or if nothing is shown yet and it is the lobby. Known
			// sections are updated in place.
			if (section == null) {
				if (sectionPacket.getSize() == 0) {
					Log.print("section fill");
					SplashCanvas.instance.setProgress(70);
					section = new ContentLoader(this,
							sectionPacket);
					registerSection(section);
					if (section.getId().equals(
							pendingSectionName)) {
						openSection(section.getId(),
								pendingSectionParam,
								pendingSectionReplace);
					} else if ((currentSection == null)
							&& (lobbySection.equals(section.getId()))) {
						openSection(section.getId(),
								appEntryPoint, false);
					}
				}
			} else {
				section.handleUpdate(sectionPacket);
			}
			break;
		case 8:
			StringConstant constant = (StringConstant) packet;
			switch (constant.index) {
			case 0:
				SplashCanvas.instance.setProgress(70);
				// The first lobby name is also added to the connection's owner group. reconnect
				// passes that group back to startConnection, so later connections announce the
				// lobby.
				if (lobbySection == "none") {
					connection.getOwner()
							.addChild(
									new NameValueAttribute("lobby",
											constant.value));
				}
				lobbySection = constant.value;
				// The lobby opens only when nothing is shown yet, so a lobby announcement never
				// replaces a visible section.
				if (((section = findSection(constant.value)) != null)
						&& (currentSection == null)) {
					openSection(section.getId(), null, false);
				}
				break;
			}
			break;
		case 17:
			scheduleEvent((RecordEntry) packet);
			break;
		case 27:
			onResourceArrived((FileEntry) packet);
			break;
		case 29:
			Log.print("Answering on ping");
			// A type 29 packet is logged as a ping and answered with an empty type 0 packet. Type
			// 0 packets are ignored when they arrive.
			sendPacket(new Packet(0));
			break;
		case 46:
			NameValueAttribute keyValuePair = (NameValueAttribute) packet;
			String key = keyValuePair.name;
			String value = keyValuePair.value;
			str = key;
			if (str.equals("theme")) {
				// A theme packet with an empty name is ignored. Otherwise the "__theme(...)"
				// resource is fetched and given store priority 10.
				if (value.length() > 0) {
					str = new StringBuffer()
							.append("__theme(").append(value).append(")").toString();
					themeResource = fetchResource(str, true);
					themeResource.setStorePriority(10);
				}
			} else if (str.equals("resupdate")) {
				refreshResource(value);
			} else if (str.equals("polltime")) {
				// Both fields of the reply carry the local send time. The type 47 case below uses
				// them to estimate server clock offset.
				long time = System.currentTimeMillis();
				sendPacket(new LongPairPacket(time,
						time));
			} else if (str.equals("setmtu")) {
				int newMtu;
				try {
					newMtu = Integer.parseInt(value);
					if (newMtu > 0) {
						sb = new StringBuffer();
						Log.print(sb.append("Setting MTU: ").append(
								newMtu).toString());
						mtu = newMtu;
					}
				} catch (NumberFormatException e) {
					sb = new StringBuffer();
					Log.print(sb.append("Could not parse MTU: ").append(value).toString());
				}
			} else if (str.equals("setadvancereqsize")) {
				int advance = 0;
				try {
					advance = Integer.parseInt(value);
					sb = new StringBuffer();
					Log.print(sb.append("Setting advance request size: ").append(advance).toString());
					advanceRequestSize = advance;
				} catch (NumberFormatException e) {
					sb = new StringBuffer();
					Log.print(sb.append("Could not parse advance request size: ").append(value).toString());
				}
			} else if (str.equals("propreq")) {
				// Appending to a StringBuffer turns a missing property into the text "null", so
				// the server always gets a reply value.
				StringBuffer propText = new StringBuffer().append("");
				propText.append(getProperty(value));
				String prop = propText.toString();
				sb = new StringBuffer();
				sb.append("Sending property ");
				sb.append(value).append("=").append(prop);
				sb.append(" to server");
				Log.print(sb.toString());
				sendPacket(new NameValueAttribute(new StringBuffer().append("sysprop ").append(value).toString(), prop));
			} else if (str.equals("gatewayurls")) {
				// The server's list replaces the current one and is stored by GatewayLookup, so
				// later lookups can use it.
				String[] urls = splitString(value, " ");
				gatewayUrls = urls;
				sb = new StringBuffer();
				sb.append("Setting ").append(gatewayUrls.length).append(" gateway URL:s");
				Log.print(sb.toString());
				try {
					GatewayLookup.storeUrls(urls);
				} catch (Exception e) {
					Log.printError("Could not set gateway URL:s", e);
				}
			} else if (str.equals("resreclimit")) {
				// A non-numeric limit is ignored.
				try {
					setResourceLimit(Integer.parseInt(value));
				} catch (Throwable e) {
				}
			}
			break;
		case 47:
			LongPairPacket pingResponse = (LongPairPacket) packet;
			if (pingResponse.sentTime != -1L) {
				long endTime = System.currentTimeMillis();
				long pingTime = endTime - pingResponse.sentTime;
				// Only a non-negative round trip is used, and only when it is at most 8000 ms or
				// no worse than the best so far. For example, sentTime 1000, endTime 1200 and
				// serverTime 5000 give pingTime 200 and offset 5000 + 100 - 1200 = 3900.
				if ((pingTime >= 0L)
						&& ((pingTime <= 8000L) || (minLatency >= pingTime))) {
					clockOffset = pingResponse.serverTime + pingTime / 2L - endTime;
					minLatency = pingTime;
				}
			}
			break;
		case 54:
			NestedAttribute nested = (NestedAttribute) packet;
			// The wrapped packet goes through the same dispatch, so packetCount and
			// lastActivityTime are updated once more.
			onPacketReceived(nested.getWrapped());
			break;
		default:
			sb = new StringBuffer();
			Log.print(sb.append("Unknown packet of type ").append(
					packet.getType()).toString());
		}
	}

	public final void scheduleEvent(RecordEntry packet) {
		int delay;
		scheduledEvents.addElement(packet);
		EventTriggerTask triggerTask = new EventTriggerTask(
				this, packet);
		// An event with time -1 waits only for its delay, with negative delays raised to 0. A
		// timed event waits until its server time, plus its delay.
		if (packet.time == -1L) {
			if ((delay = packet.delay) < 0) {
				delay = 0;
			}
			timer.schedule(triggerTask, delay);
		} else {
			// For example, time 10000, server time 9500 and delay 200 give 700 ms. An event
			// already in the past runs at once. The difference is cast to int.
			delay = (int) (packet.time - getServerTime());
			StringBuffer sb = new StringBuffer();
			Log.print(sb.append("Syncing event with ").append(delay).append(" ms").toString());
			delay += packet.delay;
			if (delay < 0) {
				delay = 0;
			}
			timer.schedule(triggerTask, delay);
		}
	}

	public final void runEvent(RecordEntry packet) {
		// The event is removed before it runs, so findDisableEvent no longer finds it.
		scheduledEvents.removeElement(packet);
		ContentLoader effectiveSection = currentSection;
		StringBuffer sb;
		if (packet.sectionName.length() > 0) {
			effectiveSection = findSection(packet.sectionName);
		}
		if (effectiveSection == null) {
			sb = new StringBuffer();
			Log.print(sb.append("No such section: ").append(packet.sectionName).toString());
		} else {
			// Which action runs is picked in order. A handler set on the event runs the action.
			// Otherwise a non-empty action runs on the named UI. Otherwise the UI name is invoked
			// as a section target.
			if (packet.handler != null) {
				packet.handler.runAction(packet.action);
			} else if (packet.action.length() > 0) {
				ContentScreen screen;
				if ((screen = effectiveSection
						.findUi(packet.uiName)) == null) {
					sb = new StringBuffer();
					Log.print(sb.append("No such UI: ").append(packet.uiName).toString());
				} else {
					screen.runAction(packet.action);
				}
			} else {
				effectiveSection.invoke(packet.uiName);
			}
		}
	}

	public final void invokeSection(String section, String event) {
		ContentLoader sectionLoader;
		if ((sectionLoader = findSection(section)) != null) {
			sectionLoader.invoke(event);
		} else {
			StringBuffer sb;
			sb = new StringBuffer();
			sb.append("Could not invoke ").append(event);
			sb.append(" in section ").append(section);
			sb.append(", no such section.");
			Log.print(sb.toString());
		}
	}

	public final RecordEntry findDisableEvent(String sectionName, String uiName) {
		int i = 0;
		while (i < scheduledEvents.size()) {
			Object element = scheduledEvents.elementAt(i);
			RecordEntry event = (RecordEntry) element;
			// Returns the first pending event whose action is "__disable" for the given section
			// and UI, or null if there is none.
			if (event.action.equals("__disable")
					&& event.uiName.equals(uiName)
					&& event.sectionName.equals(sectionName)) {
				return event;
			}
			i++;
		}
		return null;
	}

	public final long getServerTime() {
		return System.currentTimeMillis() + clockOffset;
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public final void refreshResource(String name) {
		CachedResource resource;
		// Only a resource already in the cache is reloaded. An unknown name is ignored here, while
		// ensureResource fetches it.
		if ((resource = getOrCreateResource(name, false,
				false)) != null) {
			reloadResource(resource);
		}
	}

	public final void ensureResource(String name) {
		CachedResource resource;
		if ((resource = getOrCreateResource(name, false,
				false)) != null) {
			reloadResource(resource);
		} else {
			fetchResource(name, true);
		}
	}

	public final void updateResource(String name, String event, String sectionName, boolean store) {
		CachedResource resource;
		if ((resource = getOrCreateResource(name, false,
				false)) != null) {
			// The version and content type fields carry the event name and section name. When the
			// download finishes or the server reports no change, onResourceArrived invokes that
			// event in that section and clears both fields.
			resource.setVersion(event);
			resource.setContentType(sectionName);
			reloadResource(resource);
		} else {
			resource = fetchResource(name, true);
			resource.setVersion(event);
			resource.setContentType(sectionName);
		}
		// store marks the resource to be kept as a file. This applies to both the reload and the
		// fresh fetch.
		if (store) {
			resource.setForceFile(true);
		}
	}

	private void reloadResource(CachedResource resource) {
		StringBuffer sb = new StringBuffer();
		Log.print(sb.append("Reloading resource ").append(resource.getName()).toString());
		// Clearing checked makes requestResource send a modification check even for a fully cached
		// resource.
		resource.checked = false;
		requestResource(resource);
	}

	public static String[] splitString(String str, String delimiter) {
		// Pieces are trimmed and empty ones dropped, so "a  b " split on " " gives ["a", "b"] and
		// "" gives an empty array.
		if (str.length() == 0) {
			return new String[0];
		}
		if (str.indexOf(delimiter) == -1) {
			return new String[]{str};
		}
		Vector resultVector = new Vector();
		int pos = 0;
		int nextPos = str.indexOf(delimiter, 0);
		while (nextPos != -1) {
			String element;
			element = str
					.substring(pos, nextPos).trim();
			if (element.length() > 0) {
				resultVector.addElement(element);
			}
			pos = nextPos + delimiter.length();
			nextPos = str
					.indexOf(delimiter, pos);
		}
		String element;
		element = str.substring(pos, str.length())
				.trim();
		if (element.length() > 0) {
			resultVector.addElement(element);
		}
		String[] resultArray = new String[resultVector.size()];
		int i = 0;
		while (i < resultArray.length) {
			resultArray[i] = ((String) resultVector.elementAt(i));
			i++;
		}
		return resultArray;
	}

	public static String replaceAll(String str, String from, String to) {
		// A null or empty pattern returns the input unchanged, which avoids looping forever. For
		// example, ("a.b.c", ".", "--") gives "a--b--c".
		if ((from == null) || (from.length() == 0)) {
			return str;
		}
		StringBuffer resultBuffer;
		resultBuffer = new StringBuffer();
		int i = 0;
		int found;
		while ((found = str.indexOf(from, i)) >= 0) {
			resultBuffer.append(str.substring(i, found));
			resultBuffer.append(to);
			i = found + from.length();
		}
		resultBuffer.append(str.substring(i));
		return resultBuffer.toString();
	}

	public final void showConfiguring() {
		if (hasActiveSection()) {
			String text;
			text = ReactorMidlet.getProp("ereqmsg",
					"Configuring...");
			setStatusMessage(text, -1);
		}
		SplashCanvas.instance.updateProgress(15, "ereqmsg");
	}

	public final void addServer(String serverUrl) {
		String[] newUrls;
		int progress;
		// Each added server moves the splash progress forward by one, but never past 20.
		if ((progress = SplashCanvas.instance.getProgress()) < 20) {
			SplashCanvas.instance.setProgress(progress + 1);
		}
		StringBuffer sb;
		sb = new StringBuffer();
		Log.print(sb.append("Added server: ").append(serverUrl).toString());
		newUrls = new String[gatewayUrls.length + 1];
		System.arraycopy(gatewayUrls, 0, newUrls, 0,
				gatewayUrls.length);
		newUrls[gatewayUrls.length] = serverUrl;
		gatewayUrls = newUrls;
	}

	public final void sendEntryRequest() {
		IntStringPacket currentTicket;
		if (hasActiveSection()) {
			String text = ReactorMidlet.getProp("connmsg",
					"Connecting...");
			setStatusMessage(text, -1);
		}
		SplashCanvas.instance.updateProgress(25, "");
		Log.print("entry request done");
		String[] urls;
		urls = gatewayUrls;
		// With no gateway URLs known, a single empty URL is passed, so startConnection still gets
		// a one-element list.
		if (urls.length == 0) {
			urls =
					new String[]{""};
		}
		currentTicket = ticket;
		Vector packets =
				new Vector();
		// The entry group starts with the ticket when there is one. Screen size, device
		// properties, SMS support, time zone, locale and the entry section follow.
		if (currentTicket != null) {
			packets.addElement(currentTicket);
		}
		Packet packet;
		int i;
		packets.addElement(new NameValueAttribute("sw",
				SplashCanvas.canvasWidth));
		packet =
				new NameValueAttribute("sh",
				SplashCanvas.canvasHeight);
		packets.addElement(packet);
		i = 0;
		while (i < systemPropertyKeys.length) {
			String key = systemPropertyKeys[i];
			addPropertyParam(packets, key);
			i++;
		}
		addPropertyParam(packets, "MIDlet-Version");
		addPropertyParam(packets, "Reactor-Midlet-ID");
		packets.addElement(new NameValueAttribute("sms", isSmsAvailable()));
		packets.addElement(new NameValueAttribute("timezoneId", TimeZone.getDefault().getID()));
		packets.addElement(new NameValueAttribute("timezone", TimeZone.getDefault().getRawOffset()));
		packets.addElement(new NameValueAttribute("locale", System.getProperty("microedition.locale")));
		packets.addElement(new NameValueAttribute("reactor.compression", "0.0"));
		String midletEntrySection;
		if ((midletEntrySection = ReactorMidlet.getEntrySection()) != null) {
			packets.addElement(new NameValueAttribute("entry_section", midletEntrySection));
		}
		Packet[] array = new Packet[packets.size()];
		i = 0;
		while (i < array.length) {
			array[i] = ((Packet) packets.elementAt(i));
			i++;
		}
		// These packets become the connection's owner group, which reconnect passes back to
		// startConnection.
		startConnection(urls, new PacketGroup(array));
	}

	public final void onEntryFailed() {
		if (hasActiveSection()) {
			String message = ReactorMidlet.getProp("conn_err_shortmsg",
					"Connection failed");
			setStatusMessage(message, 7000);
		} else {
			String title = ReactorMidlet.getProp(
					"conn_err_title", "");
			String message = ReactorMidlet.getProp(
					"conn_err_msg", "Could not connect");
			ReactorMidlet.instance.showError(title, message);
		}
	}

	public final int getCachedResourceCount() {
		return resourceCache.size();
	}

	public final int getCachedResourceSize() {
		return resourceCache.totalSize();
	}

	/**
	 * Returns the cached resource, or null when it is missing and create is false. New "__theme"
	 * resources are locked. The whole lookup holds the cache's lock, so two callers can't add the
	 * same name.
	 */
	private CachedResource getOrCreateResource(String name, boolean jarBacked, boolean create) {
		CachedResource result;
		synchronized (resourceCache) {
			CachedResource resource;
			if ((result = resourceCache.get(name)) != null) {
				return result;
			}
			if (!create) {
				return null;
			}
			long now = System.currentTimeMillis();
			long elapsed = now - lastMemoryCheck;
			// Memory is checked at most once per 3-second window. The absolute test also catches
			// clock jumps backwards.
			if ((elapsed > 3000L)
					|| (elapsed < -3000L)) {
				freeUnusedResources();
				lastMemoryCheck = now;
			}
			resource = new CachedResource(name,
					jarBacked);
			if (name.startsWith("__theme")) {
				resource.lock();
			}
			result = resourceCache.add(resource);
		}
		return result;
	}

	public final void applyResourceRequest(ServerMessage sound) {
		// The first request fetches the resource and attaches it to the message, and later
		// requests ask for it again. In both cases the message's sticky, urgent and level values
		// are copied onto the resource.
		synchronized (sound) {
			CachedResource resource;
			if ((resource = (CachedResource) sound.getAttachment()) == null) {
				resource = fetchResource(sound.resourceName, sound.hidden);
				sound.setAttachment(resource);
			} else {
				requestResource(resource);
			}
			resource.setForceFile(sound.sticky);
			resource.setFileCacheable(sound.urgent);
			resource.setStorePriority(sound.level);
		}
	}

	public final CachedResource getResource(String name) {
		return fetchResource(name, true);
	}

	public final CachedResource fetchResource(String name, boolean jarBacked) {
		CachedResource resource = getOrCreateResource(name, jarBacked, true);
		// An empty name still gets a cache entry but is never requested.
		if (name.length() != 0) {
			requestResource(resource);
		}
		return resource;
	}

	private boolean requestResource(CachedResource resource) {
		// Nothing is sent for an empty name or a JAR-backed resource. While offline, a request
		// goes out only in "all" mode, where sendPacket buffers it.
		if (resource.getName().length() == 0) {
			return false;
		}
		if (resource.isJarBacked()) {
			return false;
		}
		if (!isConnected()) {
			if (SessionController.packetQueueMode != "all") {
				return false;
			}
		}
		RequestPacket req;
		// requestPending marks a request in flight and is re-checked inside the lock, so two callers can't
		// both send. The first request asks from the already loaded length, which lets a partial
		// download resume.
		if (!resource.isCached()) {
			synchronized (resource) {
				if ((resource.requestPending)
						|| (resource.isCached())) {
					return false;
				}
				StringBuffer sb = new StringBuffer().append("Loading resource ");
				sb.append(resource.getName());
				Log.print(sb.toString());
				req = new RequestPacket(resource.getName(),
						resource.getLoadedLength());
				req.setMaxLength(mtu);
				resource.requestPending = true;
				sendPacket(req);
				// Peak marks the end of the range already requested. onResourceArrived extends it
				// from here.
				resource.setPeakPosition(resource.getLoadedLength() + mtu);
			}
			return true;
		}
		// A fully cached resource whose checked flag is false gets a check request carrying its
		// stored version. The flag is set again by a "not modified" reply or by a complete
		// download, and reloadResource clears it to force a new check.
		if (!resource.checked) {
			synchronized (resource) {
				if ((resource.requestPending) || (resource.checked)) {
					return false;
				}
				StringBuffer sb = new StringBuffer().append("Checking if ");
				sb.append(resource.getName()).append(" is modified");
				Log.print(sb.toString());
				long offset;
				offset = 0L;
				req =
						new RequestPacket(resource.getName(),
								resource.getStoredVersion(), offset);
				req.setMaxLength(mtu);
				resource.requestPending = true;
				sendPacket(req);
				// A changed resource comes again from offset 0.
				resource.setPeakPosition(mtu);
			}
			return true;
		}
		return false;
	}

	private void onResourceArrived(FileEntry entry) {
		StringBuffer sb;
		receivedBytes += entry.getDataLength();
		String fileName = entry.getName();
		CachedResource resource;
		// Unknown names get a cache entry, so replies for resources dropped since the request
		// still have somewhere to go.
		resource = getOrCreateResource(fileName, true, true);
		// A reply that is no longer than the cached copy and has no positive position is treated
		// as "not modified". The cached data is kept, and the request is released by clearing
		// requestPending.
		if (entry.getVersion() <= resource.getStoredVersion() && entry.getPosition() <= 0L) {
			sb = new StringBuffer();
			sb.append("resource ").append(resource.getName()).append(" not modified");
			Log.print(sb.toString());
			notModifiedCount++;
			synchronized (resource) {
				resource.checked = true;
				resource.requestPending = false;
			}
			if (resource.getVersion() != null
					&& !resource.getVersion().equals("")) {
				instance.invokeSection(resource.getContentType(), resource.getVersion());
				resource.setVersion("");
				resource.setContentType("");
			}
			return;
		}
		synchronized (resource) {
			try {
				// When appendPacket refuses the data, the request is released and checked is set,
				// so requestResource won't retry until reloadResource clears checked.
				boolean addResult = resource.appendPacket(entry);
				if (!addResult) {
					resource.checked = true;
					resource.requestPending = false;
					sb = new StringBuffer();
					sb.append("Could not load resource ").append(resource.getName());
					Log.print(sb.toString());
					return;
				}
			} catch (Exception e) {
				Log.printError("Failed to load resource", e);
			}
			// Only a complete download releases the pending request. A partial one keeps it set,
			// which lets the advance loop below continue.
			if (resource.isFullyLoaded()) {
				resource.checked = true;
				resource.requestPending = false;
			}
		}
		sb = new StringBuffer();
		sb.append("resource arrived ").append(entry.getName()).append(" (");
		sb.append(resource.getLoadedLength()).append("/");
		sb.append(resource.getSize()).append(")");
		Log.print(sb.toString());
		BaseScreen screen;
		// The visible screen gets the new loaded length and total size on every chunk, for
		// progress display.
		if ((currentSection != null)
				&& (currentSection.currentUi() instanceof BaseScreen)) {
			screen = (BaseScreen) currentSection.currentUi();
			if (screen != null) {
				screen.onResourceChanged(resource, resource.getLoadedLength(), resource.getSize());
			}
		}
		if (!resource.isFullyLoaded()) {
			sb = new StringBuffer();
			sb.append("Downloading more resource data for ").append(entry.getName());
			Log.print(sb.toString());
			int advanceRequestCount = advanceRequestSize / mtu + 1;
			// Keeps a window of requests in flight. With mtu 10000 and advanceRequestSize 60000,
			// advanceRequestCount is 7: if loaded is 10000, peak is 20000 and size is 100000,
			// requests go out at 20000 through 70000 and peak ends at 80000. The loop stops early
			// once the request is no longer pending or peak reaches the resource size.
			while ((resource.requestPending) && (resource.getPeakPosition() < resource.getSize())
					&& (resource.getPeakPosition() < (resource.getLoadedLength() + mtu * advanceRequestCount))) {
				RequestPacket req = new RequestPacket(resource.getName(), resource.getPeakPosition());
				req.setMaxLength(mtu);
				sendPacket(req);
				resource.setPeakPosition(resource.getPeakPosition() + mtu);
			}
			return;
		}
		// A finished download is used by onResourceLoaded. Then any event stored by updateResource
		// runs once, and its fields are cleared.
		try {
			onResourceLoaded(resource);
		} catch (Exception e) {
			Log.printError("Could not load downloaded resource", e);
		}
		if (resource.getVersion() == null) {
			return;
		}
		if (resource.getVersion().equals("")) {
			return;
		}
		instance.invokeSection(resource.getContentType(), resource.getVersion());
		resource.setVersion("");
		resource.setContentType("");
	}

	private void onResourceLoaded(CachedResource resource) {
		StringBuffer sb;
		NamedCompound sectionPacket;
		ContentLoader current;
		// A finished section resource such as "__section(x)" maps to the section id "__dynsec(x)",
		// and a compiled one to "__compileddynsec(x)". A loaded section with that id is updated
		// and its forms refreshed.
		if ((ResourceCache.isMarkedMethod(resource.getName(), "section"))
				|| (ResourceCache.isMarkedMethod(
						resource.getName(), "compiledsection"))) {
			String sectionName;
			sectionName = new StringBuffer().append("__dynsec(").append(
					ResourceCache.getFirstArgument(
							resource.getName())).append(")").toString();
			if (ResourceCache.isMarkedMethod(
					resource.getName(), "compiledsection")) {
				sectionName = new StringBuffer().append("__compileddynsec(").append(
						ResourceCache.getFirstArgument(
								resource.getName())).append(")").toString();
			}
			ContentLoader found = null;
			ContentLoader loaded;
			synchronized (loadedSections) {
				int i = 0;
				while (i < loadedSections.size()) {
					loaded = (ContentLoader) loadedSections
							.elementAt(i);
					if (loaded.getId().equals(
							sectionName)) {
						found = loaded;
						break;
					}
					i++;
				}
			}
			if (found != null) {
				sb = new StringBuffer().append("Updating loaded section ");
				sb.append(sectionName);
				Log.print(sb.toString());
				if ((sectionPacket = resource.getSection(true)) != null) {
					found.handleUpdate(sectionPacket);
					found.refreshForms();
				}
			}
			// If that section was waiting to be opened, it opens now that its data exists.
			if ((pendingSectionName != null)
					&&
					(sectionName.equals(pendingSectionName))) {
				openSection(sectionName, pendingSectionParam, pendingSectionReplace);
			}
		} else {
			// Other resources are offered to the current section as images. They also start
			// playback that the sound task left waiting for this resource.
			if ((current = currentSection) != null) {
				current.updateImage(resource);
			}
			if ((player == null) && (playingResourceName != null)) {
				if (resource.getName().equals(playingResourceName)) {
					if (playingFromData) {
						sb = new StringBuffer();
						sb.append("Resource loaded - Starting audio player ");
						sb.append(resource.getFilePath()).append(" ").append(
								resource.canStoreInFile());
						Log.print(sb.toString());
						String audioLoadMsg;
						// The status line is cleared only if an audio load message is configured,
						// since that is when the sound task set one.
						if ((audioLoadMsg = getAudioLoadMessage()) != null) {
							setStatusMessage(null, -1);
						}
						String locator;
						// A resource stored as a file is streamed from its path. Otherwise its
						// bytes are loaded and played from memory.
						if ((locator = resource.getFilePath()) != null
								&& resource.canStoreInFile()) {
							try {
								playStream(Connector.openInputStream(locator),
										playingContentType);
								return;
							} catch (Throwable e) {
								sb = new StringBuffer();
								sb.append("Could not start audio from locator input stream ");
								sb.append(locator);
								Log.printError(sb.toString(), e);
								return;
							}
						} else {
							byte[] data;
							data = resource.loadBytes();
							playBytes(data, playingContentType, playingResourceName);
							playingResource = resource;
							return;
						}
					}
				}
			}
			return;
		}
	}

	public final void performPlatformRequest(FlagInfo req) {
		StringBuffer sb;
		try {
			UiCanvas.getInstance().disableKeys();
			sb = new StringBuffer();
			sb.append("Doing platform request: ").append(req.url);
			Log.print(sb.toString());
			boolean success;
			// The application exits when the platform says it must close before handling the
			// request, or when the request's flag is set. Keys are disabled during the call and
			// enabled again in every case.
			if ((success = ReactorMidlet.instance
					.platformRequest(req.url))
					|| (req.getFlag())) {
				exitApp();
			}
		} catch (Throwable e) {
			sb = new StringBuffer();
			sb.append("Could not perform platform request ").append(req.url);
			Log.printError(sb.toString(), e);
		} finally {
			UiCanvas.getInstance().enableKeys();
		}
	}

	private static boolean isSmsAvailable() {
		// On the emulator platform this returns false. Elsewhere SMS counts as available when the
		// SmsSenderImpl class can be loaded and created.
		if (isMicroEmulator()) {
			return false;
		}
		try {
			Class.forName("SmsSenderImpl").newInstance();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean sendSms(SurveyTextItem item) {
		// The sender is created by reflection on each call. Any failure, including a missing
		// class, is logged and returns false.
		if (isMicroEmulator()) {
			return false;
		}
		try {
			StringBuffer sb = new StringBuffer();
			Log.print(sb.append("Trying to send SMS ").append(item.body).append(" to ").append(item.number).toString());
			SMSSender sender = (SMSSender) Class.forName("SmsSenderImpl").newInstance();
			if (sender.sendMessage(item.number, item.body)) {
				sb = new StringBuffer();
				Log.print(sb.append("SMS sent to ").append(item.number).toString());
				return true;
			} else {
				sb = new StringBuffer();
				Log.print(sb.append("Could not send SMS to ").append(item.number).toString());
			}
		} catch (Throwable e) {
			Log.printError("Failed to send SMS: ", e);
		}
		return false;
	}

	public final void showDebugConsole() {
		ContentScreen screen = AbstractUiFactory.instance
				.createScreenUi(Log.instance, this);
		screen.show(display);
	}

	public final void openLobby() {
		StringBuffer sb = new StringBuffer();
		Log.print(sb.append("Opening lobby ").append(lobbySection).toString());
		ContentLoader lobby;
		// findSection may load the lobby from the JAR while offline. If it returns null, nothing
		// opens.
		if ((lobby = findSection(lobbySection)) != null) {
			openSection(lobby.getId(), null, false);
		} else {
			Log.print("Lobby section not found");
		}
	}

	public final int getPacketCount() {
		return packetCount;
	}

	public final void refreshDisplay() {
		ContentLoader section;
		if ((section = currentSection) != null) {
			// With no section open, the splash screen is shown again.
			section.refresh(display);
		} else {
			SplashCanvas.instance.makeCurrent(display);
		}
	}

	public final void show(Display display) {
		showDebugConsole();
	}

	private void cancelIdleTask() {
		if (idleTask != null) {
			idleTask.cancel();
			idleTask = null;
		}
	}

	public final void onIdleDisconnect() {
		// Idle handling runs only while a connection is active. A configured idle event takes the
		// place of a plain disconnect. The flag tells resume to reconnect or fire the resume
		// event.
		if (isActive()) {
			Log.print("Idle Disconnect!");
			if (idleEvent != null) {
				invokeSection(idleEventSectionName, idleEvent);
			} else {
				disconnect();
			}
			idleDisconnected = true;
		}
	}

	public final void setIdleConfig(String config, ContentLoader section) {
		// The config's first argument is the timeout, with 15 minutes as the default. The second
		// and third are the idle and resume events, which run in the given section.
		idleTimeoutMs = ResourceCache.getIntArgument(config, 0,
				1000 * 60 * 15);
		idleEvent = ResourceCache.getArgument(config, 1);
		resumeEvent = ResourceCache.getArgument(config, 2);
		idleEventSectionName = section.getId();
	}

	public final void pause() {
		Log.print("pauseApp: clearing resources");
		// Pausing drops cached resources and restarts the idle timer, so a long pause ends in
		// onIdleDisconnect through the idle task.
		resourceCache.clear();
		cancelIdleTask();
		idleTask = new IdleTask(this);
		timer.schedule(idleTask, idleTimeoutMs);
	}

	public final void resume() {
		// Resuming always cancels the idle timer. It reconnects or fires the resume event only
		// after an idle disconnect.
		cancelIdleTask();
		if (idleDisconnected) {
			Log.print("Reconnect after idle disconnect");
			idleDisconnected = false;
			if (resumeEvent != null) {
				invokeSection(idleEventSectionName,
						resumeEvent);
			} else {
				reconnect();
			}
		}
	}

	public final void destroy() {
		// disconnect only starts a shutdown thread, so the timer is cancelled right after and the
		// method then sleeps 100 ms before returning.
		disconnect();
		if (timer != null) {
			timer.cancel();
		}
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
	}

	public final int getInputBytes() {
		if (connection == null) {
			return 0;
		}
		return connection.getInputBytes();
	}

	public final int getOutputBytes() {
		if (connection == null) {
			return 0;
		}
		return connection.getOutputBytes();
	}

	public final int getPollOverheadBytes() {
		if (connection == null) {
			return 0;
		}
		return connection.getPollOverheadBytes();
	}

	public final ContentLoader getCurrentSection() {
		return currentSection;
	}

	public final Timer getTimer() {
		return timer;
	}

	public final String getThemeString(String key) {
		StyledValue theme;
		String value;
		if (themeResource != null
				&& (theme = themeResource.getTheme()) != null
				&& (value = theme.lookupValue(key)) != null) {
			return value;
		}
		return null;
	}

	public final int getTotalObjectCount() {
		int totalObjects = 0;
		int i = 0;
		while (i < loadedSections.size()) {
			Object element = loadedSections
					.elementAt(i);
			ContentLoader section = (ContentLoader) element;
			totalObjects += section.getObjectCount();
			i++;
		}
		return totalObjects;
	}

	public final int getTotalSectionItems() {
		int totalItems = 0;
		int i = 0;
		while (i < loadedSections.size()) {
			Object element = loadedSections
					.elementAt(i);
			ContentLoader section = (ContentLoader) element;
			totalItems += section.getStackSize();
			i++;
		}
		return totalItems;
	}

	public final void clearCache() {
		resourceCache.clear();
	}

	public static void clearAllResources() {
		CachedResource.clearFileCache();
	}

	public static void setCacheSize(int level) {
		RmsResourceCache.setCacheSize(level);
	}

	public final void resetLoadState() {
		// Forgets any pending section request and stops a deferred show, so a late arrival won't
		// open anything.
		pendingSectionName = "";
		pendingSectionParam = null;
		pendingSectionReplace = false;
		if (sectionLoadTask != null) {
			sectionLoadTask.cancel();
			sectionLoadTask = null;
		}
	}

	public final void vibrate(int duration) {
		display.vibrate(duration);
	}

	public final void flashBacklight(int duration) {
		display.flashBacklight(duration);
	}

	public static boolean setBacklight(boolean enable, int level, int timeout) {
		// Returns false when the backlight controller could not be loaded in the constructor.
		if (backlightControl == null) {
			return false;
		}
		backlightControl.setBacklight(enable, level, timeout);
		return true;
	}

	public final void logConnectionStatus() {
		if (connection == null) {
			Log.print("Never connected");
			return;
		}
		connection.logStatus();
	}

	public final void onLoadTick(SessionTask task, ContentLoader section, String param) {
		// A task that has been replaced since it was scheduled cancels itself, so only the newest
		// deferred show can open its section.
		if (task != sectionLoadTask) {
			task.cancel();
			return;
		}
		// Once the task's runCount passes 300, the section is shown anyway so loading can't wait
		// forever.
		if (task.runCount > 300) {
			Log.print("Loading timeout");
			task.cancel();
			sectionLoadTask = null;
			showSection(section, param);
			return;
		}
		CachedResource resource;
		int progress;
		// Progress is 100 minus 2 per resource still loading, and never below 75. Three loading
		// resources give 94, and thirteen or more give 75. The section is shown only when none are
		// loading.
		progress = 100 - resourceCache.countLoading() * 2;
		if (progress < 75) {
			progress = 75;
		}
		SplashCanvas.instance.updateProgress(progress, "load2msg");
		resource =
				resourceCache.findLoading();
		if (resource != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Waiting on resource ");
			sb.append(resource.getName());
			Log.print(sb.toString());
		}
		if (progress == 100) {
			task.cancel();
			sectionLoadTask = null;
			showSection(section, param);
		}
	}

	public final void onTimerTask(SessionTask task) {
		StringBuffer sb;
		switch (task.taskType) {
		case 1: {
			long now = System.currentTimeMillis();
			long timeSinceActivity;
			// Idle time is taken as an absolute difference. A packet being read counts as
			// activity.
			if ((timeSinceActivity = lastActivityTime - now) < 0L) {
				timeSinceActivity = -timeSinceActivity;
			}
			long timeSincePing;
			if ((timeSincePing = lastPingTime - now) < 0L) {
				timeSincePing = -timeSincePing;
			}
			if (connection != null) {
				if (connection.isReadingPacket()) {
					timeSinceActivity = 0L;
				}
				// Nothing happens until the connection has been quiet for 30 seconds, and at most
				// one ping goes out per 10 seconds. After more than 120 seconds of silence the
				// connection is dropped and rebuilt with the same owner group.
				if (connection.isConnected()
						&& timeSinceActivity >= 30000L
						&& timeSincePing >= 10000L) {
					if (timeSinceActivity > 120000L) {
						Log.print("Connection timed out");
						ConnectionHandler oldConnection;
						if ((oldConnection = connection) != null) {
							disconnect();
							try {
								Thread.sleep(100L);
							} catch (InterruptedException e) {
							}
							Log.print("Reconnecting to server");
							startConnection(gatewayUrls, oldConnection.getOwner());
						}
					} else {
						Log.print("Pinging server");
						lastPingTime = now;
						sendPacket(new Packet(29));
					}
				}
			}
			break;
		}
		case 2:
			// Type 2 tasks run on their own thread from disconnect and shut down the connection
			// captured when the task was created.
			if (task.payload != null) {
				((ConnectionHandler) task.payload).shutdown();
			}
			break;
		case 3: {
			ServerMessage request = (ServerMessage) task.payload;
			synchronized (soundLock) {
				if (request == null) {
					break;
				}
				soundDuration = -1L;
				String soundName = request.resourceName;
				// Names starting with "__alarm", "__confirmation", "__error", "__info" or
				// "__warning" play the matching system alert sound instead of a resource.
				if (soundName.startsWith("__alarm")) {
					AlertType.ALARM.playSound(display);
				} else if (soundName.startsWith("__confirmation")) {
					AlertType.CONFIRMATION.playSound(display);
				} else if (soundName.startsWith("__error")) {
					AlertType.ERROR.playSound(display);
				} else if (soundName.startsWith("__info")) {
					AlertType.INFO.playSound(display);
				} else if (soundName.startsWith("__warning")) {
					AlertType.WARNING.playSound(display);
				} else if (request.isUrlBased()) {
					String locatorPath = soundName;
					// "Buffering..." stays on the status line while the locator player is created
					// and started, and is cleared afterwards whether or not it worked.
					setStatusMessage("Buffering...", -1);
					stopAndReleasePlayer();
					try {
						sb = new StringBuffer();
						Log.print(sb.append("Starting player from locator: ").append(locatorPath).toString());
						player = Manager.createPlayer(locatorPath);
						player.addPlayerListener(this);
						player.realize();
						SessionController.applyVolume(player, volume);
						player.prefetch();
						player.start();
						playingResourceName = null;
						playingContentType = null;
						playingFromData = false;
					} catch (Exception ex) {
						sb = new StringBuffer();
						sb.append("Could not play sound ").append(ex).append(" ");
						sb.append(ex.getMessage());
						Log.print(sb.toString());
						stopAndReleasePlayer();
						// If an "rtsp:" stream fails, the current section's "stream-fail-target"
						// for the current screen style is invoked when one is set.
						if (locatorPath.startsWith("rtsp:")) {
							ContentLoader activeSection;
							if ((activeSection = currentSection) != null) {
								String screenName = null;
								if ((activeSection.currentUi() instanceof BaseScreen)) {
									screenName = ((BaseScreen) activeSection
											.currentUi()).getStyleName();
								}
								String streamFailTarget;
								streamFailTarget = activeSection.getProp("stream-fail-target",
										screenName);
								if (streamFailTarget != null) {
									activeSection.invoke(streamFailTarget);
								}
							}
						}
					}
					setStatusMessage(null, -1);
				} else {
					soundDuration = request.expiry;
					CachedResource resource;
					String storeLocator;
					// A resource already stored as a file is streamed from its path, but only for
					// urgent requests. The request's title field is passed as the content type.
					if (((resource = (CachedResource) request
							.getAttachment()) != null)
							&& ((storeLocator = resource
									.getFilePath()) != null)
							&& (request.urgent)) {
						try {
							playStream(Connector.openInputStream(storeLocator),
									request.title);
						} catch (Throwable t) {
							sb = new StringBuffer();
							sb.append("Could not start audio from locator input stream ");
							sb.append(storeLocator);
							Log.printError(sb.toString(), t);
						}
					} else {
						BaseScreen screen = null;
						if ((currentSection != null)
								&& (currentSection.currentUi() instanceof BaseScreen)) {
							screen = (BaseScreen) currentSection
									.currentUi();
						}
						byte[] data = null;
						if (resource != null) {
							data = resource.loadBytes();
						}
						// When no data is available yet, the player stays null and the name,
						// content type and resource are recorded. onResourceLoaded then starts
						// playback when the download completes.
						if (data == null) {
							Log.print("Sound data not available");
							playingFromData = true;
							player = null;
							playingResource = resource;
							playingResourceName = soundName;
							playingContentType = request.title;
							String message;
							message = getAudioLoadMessage();
							if (message != null) {
								setStatusMessage(message, -1);
							}
							if ((screen != null) && (resource != null)) {
								screen.setProgressValue(0,
										resource.getSize());
							}
						} else {
							if (screen != null) {
								screen.setProgressValue(resource.getLoadedLength(),
										resource.getSize());
							}
							sb = new StringBuffer();
							sb.append("Playing sound ").append(soundName);
							Log.print(sb.toString());
							playBytes(data, request.title, soundName);
							playingResource = resource;
						}
					}
				}
			}
			break;
		}
		case 5:
			if (backlightControl != null) {
				backlightControl.resetBacklight();
			}
			break;
		default:
			break;
		}
	}

	public final long getTimeSinceActivity() {
		long now = System.currentTimeMillis();
		long timeSinceActivity;
		// Returns an absolute difference, so a clock moved backwards still gives a non-negative
		// age.
		if ((timeSinceActivity = lastActivityTime - now) < 0L) {
			return -timeSinceActivity;
		}
		return timeSinceActivity;
	}

	public final long getTimeSinceTraffic() {
		long now = System.currentTimeMillis();
		long timeSinceTraffic = lastTrafficTime - now;
		if (timeSinceTraffic < 0L) {
			return -timeSinceTraffic;
		}
		return timeSinceTraffic;
	}

	public final boolean isConnected() {
		if (connection == null) {
			return false;
		}
		return connection.isConnected();
	}

	private boolean isActive() {
		// A connection counts as active when it is connected or still open. tryConnect and
		// onIdleDisconnect use this to skip work.
		if (connection == null) {
			return false;
		}
		if ((connection.isConnected())
				|| (connection.isOpen())) {
			return true;
		}
		return false;
	}

	public final void reconnect() {
		// With no connection yet, reconnecting means starting the gateway lookup.
		if (connection == null) {
			startGatewayLookup();
			return;
		}
		if (connection.isConnected()) {
			return;
		}
		// A broken connection is shut down on another thread. After a 100 ms pause a new one
		// starts with the previous owner group and the current gateway URLs.
		disconnect();
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
		startConnection(gatewayUrls, connection.getOwner());
	}

	public final void disconnect() {
		// Shutdown runs on a new thread with the current connection, so the caller doesn't block.
		new Thread(new SessionTask(this, 2, connection)).start();
	}

	public final void flushConnection() {
		if (connection != null) {
			connection.shutdown();
		}
	}

	public final boolean isReadingPacket() {
		if (connection == null) {
			return false;
		}
		return connection.isReadingPacket();
	}

	public static String normalizeName(String name) {
		if (name == null) {
			return null;
		}
		// The name is lowercased and only ASCII letters are kept, so "Hello World-2" becomes
		// "helloworld". Null returns null.
		name = name.toLowerCase();
		StringBuffer normalizedName = new StringBuffer();
		int i = 0;
		while (i < name.length()) {
			char c = name.charAt(i);
			if ((c >= 'a') && (c <= 'z')) {
				normalizedName.append(c);
			}
			i++;
		}
		return normalizedName.toString();
	}

	public final ResourceCache getResourceCache() {
		return resourceCache;
	}

	public final void freeUnusedResources() {
		Runtime runtime = Runtime.getRuntime();
		long maxMem = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		int cacheSize = resourceCache.totalSize();
		// Eviction starts only when the cache holds at least 25% of total memory and free memory
		// is at most 25%. For example, with total 1,000,000, cache 400,000 and free 200,000,
		// target is min(500000, 400000 - 50000) = 350000, so 50,000 bytes are freed.
		if ((cacheSize * 100 / maxMem) < 25L) {
			return;
		}
		if ((freeMemory * 100 / maxMem) > 25L) {
			return;
		}
		long needed = (50L * maxMem / 100);
		long desired = 25L * maxMem / 100;
		long target = Math.min(needed, cacheSize
				- (desired - freeMemory));
		StringBuffer sb;
		sb = new StringBuffer();
		sb.append("Trying to free ").append(
				cacheSize - target).append(
				" bytes of resource data");
		Log.print(sb.toString());
		sb = new StringBuffer().append("Currently loaded resource data: ");
		sb.append(cacheSize).append(" bytes");
		Log.print(sb.toString());
		sb = new StringBuffer();
		sb.append("Free mem: ").append(freeMemory).append(
				"/").append(maxMem);
		Log.print(sb.toString());
		freeResources((int) (cacheSize - target));
	}

	private int freeResources(int targetSize) {
		int freed = 0;
		int count = 0;
		int evicted;
		// Evicts at most 7 resources, stopping once the target is reached
		while (count < 7 && (evicted = this.resourceCache.evictLowestScore()) > 0
				&& (freed += evicted) < targetSize) {
			count++;
		}
		StringBuffer sb = new StringBuffer();
		Log.print(sb.append("Freed ").append(freed).append(" from ").append(count).append(" resources").toString());
		return freed;
	}

	public final void updateSectionsWith(CachedResource resource) {
		synchronized (loadedSections) {
			for (int i = 0; i < loadedSections.size(); i++) {
				// Each loaded section releases its use of the resource.
				ContentLoader section = (ContentLoader) loadedSections.elementAt(i);
				section.releaseImage(resource);
			}
		}
	}

	public final int getPollInterval() {
		return pollInterval;
	}

	public final void setPollInterval(int interval) {
		pollInterval = interval;
	}

	public final int getMaxPollInterval() {
		return maxPollInterval;
	}

	public final void setMaxPollInterval(int interval) {
		maxPollInterval = interval;
	}

	public final String getRmsProperty(String key) {
		if (key == null) {
			return null;
		}
		// Reads from the in-memory copy, loading it on first use. Returns null for a null or
		// unknown key.
		if (propertyCache == null) {
			loadRmsProperties();
		}
		for (int i = 0; i < propertyCache.size(); i++) {
			NameValueAttribute property = (NameValueAttribute) propertyCache.elementAt(i);
			if (property.name.equals(key)) {
				return property.value;
			}
		}
		return null;
	}

	public final void setRmsProperty(String key, int value) {
		setRmsProperty(key, String.valueOf(value));
	}

	public final void setRmsProperty(String key, String value) {
		if (propertyCache == null) {
			loadRmsProperties();
		}
		for (int i = 0; i < propertyCache.size(); i++) {
			NameValueAttribute property = (NameValueAttribute) propertyCache.elementAt(i);
			if (property.name.equals(key)) {
				property.value = value;
				// A property whose record was never written gets a new record here. Others
				// overwrite their record in place.
				if (property.getRecordId() == -1) {
					addRmsProperty(property);
					return;
				}
				try {
					byte[] bytes = serializeProperty(property);
					RecordStore store = RecordStore.openRecordStore("R3Props", true);
					store.setRecord(property.getRecordId(), bytes, 0, bytes.length);
					store.closeRecordStore();
					Log.print(new StringBuffer().append("Updated RMS property ").append(property.name).toString());
				} catch (Throwable e) {
					Log.printError("Could not update RMS property", e);
				}
				return;
			}
		}
		// A new key is added to the store first. If the add fails, its record id stays -1, so the
		// next set tries the add again.
		NameValueAttribute newProperty = new NameValueAttribute(key, value);
		newProperty.setRecordId(-1);
		addRmsProperty(newProperty);
		propertyCache.addElement(newProperty);
	}

	private static byte[] serializeProperty(NameValueAttribute prop)
	throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Each record is the name and then the value, written with writeUTF. loadRmsProperties
		// reads them back in the same order.
		dos.writeUTF(prop.name);
		dos.writeUTF(prop.value);
		byte[] result = baos.toByteArray();
		return result;
	}

	private void addRmsProperty(NameValueAttribute prop) {
		try {
			RecordStore store = RecordStore.openRecordStore("R3Props", true);
			byte[] bytes = serializeProperty(prop);
			int recordId = store.addRecord(bytes, 0, bytes.length);
			prop.setRecordId(recordId);
			store.closeRecordStore();
			Log.print(new StringBuffer().append("Added RMS property ").append(prop.name).toString());
		} catch (Throwable e) {
			Log.printError("Could not add RMS property", e);
		}
	}

	private void loadRmsProperties() {
		propertyCache = new Vector();
		try {
			// A missing store throws here. The error is logged and the cache stays empty.
			RecordStore store = RecordStore.openRecordStore("R3Props", false);
			RecordEnumeration enumerator = store.enumerateRecords(null, null, false);
			int recordCount = enumerator.numRecords();
			for (int i = 0; i < recordCount; i++) {
				byte[] record = enumerator.nextRecord();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
				String key = dis.readUTF();
				String value = dis.readUTF();
				NameValueAttribute prop = new NameValueAttribute(key, value);
				propertyCache.addElement(prop);
			}
			// A second pass over the same unsorted enumeration pairs each record id with the
			// property read at the same position.
			enumerator.reset();
			for (int i = 0; i < recordCount; i++) {
				int recordId = enumerator.nextRecordId();
				NameValueAttribute prop = (NameValueAttribute) propertyCache.elementAt(i);
				prop.setRecordId(recordId);
			}
			store.closeRecordStore();
			Log.print(new StringBuffer().append("Loaded ").append(recordCount).append(" RMS properties").toString());
		} catch (Throwable e) {
			Log.printError("Could not load RMS properties", e);
		}
	}

	public final void removeRmsProperty(String key) {
		NameValueAttribute prop;
		if (key == null) {
			return;
		}
		if (propertyCache == null) {
			loadRmsProperties();
		}
		synchronized (propertyCache) {
			for (int i = 0; i < propertyCache.size(); i++) {
				prop = (NameValueAttribute) propertyCache.elementAt(i);
				if (prop.name.equals(key)) {
					propertyCache.removeElementAt(i);
					// A property that was never stored is only dropped from memory.
					if (prop.getRecordId() == -1) {
						return;
					}
					try {
						RecordStore store = RecordStore.openRecordStore("R3Props", true);
						store.deleteRecord(prop.getRecordId());
						store.closeRecordStore();
						Log.print(new StringBuffer().append("Deleted RMS property ").append(prop.name).toString());
					} catch (Throwable e) {
						Log.printError("Could not delete RMS property", e);
					}
					return;
				}
			}
		}
	}

	private void setStatusMessage(String message, int time) {
		statusMessage = message;
		// -1 keeps the message until it is replaced. Any other time is a lifetime in milliseconds
		// from now.
		if (time == -1) {
			statusExpiry = -1L;
			return;
		}
		statusExpiry = System.currentTimeMillis() + time;
	}

	public final String getStatusMessage() {
		// Returns null once a timed message has expired, and the stored message otherwise.
		if (statusExpiry == -1L) {
			return statusMessage;
		}
		long currentTime;
		if ((currentTime = System.currentTimeMillis()) < statusExpiry) {
			return statusMessage;
		}
		return null;
	}

	public final void clearPacketBuffer() {
		bufferedPackets.removeAllElements();
	}

	public static void setPacketQueueMode(String mode) {
		// Case is ignored, and the field is always set to the same literal strings that sendPacket
		// and requestResource compare with ==. Unknown modes are only logged.
		if (mode.equalsIgnoreCase("all")) {
			packetQueueMode = "all";
		} else if (mode.equalsIgnoreCase("important")) {
			packetQueueMode = "important";
		} else if (mode.equalsIgnoreCase("none")) {
			packetQueueMode = "none";
		} else {
			StringBuffer sb = new StringBuffer();
			Log.print(sb.append("No such packet queue mode: ").append(mode).toString());
		}
	}

	private void checkPushLaunch() {
		if (isMicroEmulator()) {
			return;
		}
		try {
			// Lists only push connections with input waiting. An empty list means the application
			// was not started by an incoming message.
			String[] connections = PushRegistry.listConnections(true);
			if (connections == null || connections.length == 0) {
				return;
			}
			Log.print("Midlet launched due to one or more incoming messages");
			for (int n = 0; n < connections.length; n++) {
				if (connections[n].startsWith("sms")) {
					MessageConnection smsconn = (MessageConnection) Connector.open(connections[n]);
					BinaryMessage msg = (BinaryMessage) smsconn.receive();
					byte[] data = msg.getPayloadData();
					// Only a binary SMS whose first byte equals the marker checked here sets
					// appEntryPoint. The rest of the payload is decoded as UTF-8.
					if (data.length > 0 && data[0] == (byte) -2) {
						appEntryPoint = new String(data, 1, (data.length - 1), "UTF-8");
						Log.print(new StringBuffer().append("appEntryPoint: ").append(appEntryPoint).toString());
					}
				}
			}
		} catch (Exception e) {
			Log.print(e.toString());
		}
	}

	public static void scheduleWakeup(long time) {
		try {
			PushRegistry.registerAlarm(ReactorMidlet.instance.getClass().getName(), time);
			Log.print(new StringBuffer().append("Sheduled wakeup at ").append(time).toString());
		} catch (Exception sce) {
			sce.printStackTrace();
		}
	}

	public static void registerSmsPush(String port) {
		if (port != null) {
			registerPushConnection(new StringBuffer().append("sms://:").append(port).toString());
		} else {
			registerPushConnection("sms");
		}
	}

	private static void registerPushConnection(String pushConn) {
		try {
			String[] connections = PushRegistry.listConnections(false);
			// Returns if the same connection is already registered. Any other registration whose
			// first two characters match is removed.
			if (connections != null && connections.length > 0) {
				for (int n = 0; n < connections.length; n++) {
					if (connections[n].equals(pushConn)) {
						return;
					}
					if (connections[n].charAt(0) == pushConn.charAt(0) && connections[n].charAt(1) == pushConn.charAt(1)) {
						PushRegistry.unregisterConnection(connections[n]);
					}
				}
			}
			// A bare value such as "sms" has no colon, so it only clears old registrations and
			// registers nothing.
			if (pushConn.indexOf(':') == -1) {
				return;
			}
			PushRegistry.registerConnection(pushConn, ReactorMidlet.instance.getClass().getName(), "*");
			Log.print(new StringBuffer().append("Registered dynamic connection: ").append(pushConn).toString());
		} catch (Exception sce) {
			sce.printStackTrace();
		}
	}

	public static void showAlert(ContentLoader loader, String message) {
		Alert alert = new Alert(null, message, null, AlertType.INFO);
		Display display = loader.getDisplay();
		// The alert shows only if the loader has a display, and then returns to the screen that
		// was current.
		if (display != null) {
			display.setCurrent(alert, display.getCurrent());
		}
	}

	public static int passThrough(int value) {
		return value;
	}

}
