import java.io.*;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import standin.StandInServer;

/**
 * Shared fixture for the job tests: the stand-in server in this JVM (content and resources from
 * stubs/server, two free ports, a fresh log file) and a JAD that points ReactorMidlet at it.
 * <pre>
 *   StandIn.start();
 *   Emulator.start("ReactorMidlet", StandIn.jad(StandIn.httpGateway()));   // null = ask the entry server
 *   Emulator.command("OK");                      // the startup info form
 *   StandIn.waitForLobby();                      // the lobby menu (ItemListMenu "main")
 *   StandIn.openRow("lobby.form");               // DOWN until that row is selected, then FIRE
 *   StandIn.waitForLog("-> 37 ");                // a line the server logged ("->" client to server, "<-" back)
 * </pre>
 * restart() takes the server down (ports and sockets closed) and up again on the same ports;
 * admin("event - target") sends a console action to every client (content/README.txt).
 */
public final class StandIn {
    public static StandInServer server;
    public static int httpPort, socketPort;
    private static File log;

    public static void start() {
        try {
            if (log == null) {
                log = File.createTempFile("standin", ".log");
                log.deleteOnExit();
                for (int tries = 1; ; tries++) {  // a probed port may be taken before the server binds it: probe again
                    httpPort = freePort();
                    socketPort = freePort();
                    try { open(); return; } catch (BindException e) { if (tries == 3) throw e; }
                }
            }
            open();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    private static void open() throws IOException {
        server = StandInServer.startInProcess("http=" + httpPort, "socket=" + socketPort, "dir=stubs/server", "log=" + log);
    }
    /** Server up, the app started against its HTTP gateway, OK on the info form, the lobby shown. */
    public static ItemListMenu startToLobby() {
        start();
        Emulator.start("ReactorMidlet", jad(httpGateway()));
        Emulator.command("OK");
        return waitForLobby();
    }
    public static void stop() {
        try { server.stop(); } catch (IOException e) { throw new IllegalStateException(e); }
    }
    public static void restart() { stop(); start(); }
    public static String admin(String action) { return server.admin(action); }
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }
    public static String httpGateway() { return "http://127.0.0.1:" + httpPort + "/gw"; }
    public static String socketGateway() { return "socket://127.0.0.1:" + socketPort; }
    /** JAD properties: stubs/reactor.jad's MIDlet attributes, Reactor-URL, Reactor-GW-0 (unless null), then extra name/value pairs. */
    public static Map<String, String> jad(String gateway, String... extra) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("MIDlet-1", "Reactor, , ReactorMidlet");
        m.put("MIDlet-Name", "Reactor");
        m.put("MIDlet-Vendor", "Local build");
        m.put("MIDlet-Version", "1.0.0");
        m.put("MicroEdition-Profile", "MIDP-2.0");
        m.put("MicroEdition-Configuration", "CLDC-1.1");
        m.put("Reactor-URL", "http://127.0.0.1:" + httpPort + "/");
        if (gateway != null) m.put("Reactor-GW-0", gateway);
        for (int i = 0; i + 1 < extra.length; i += 2) m.put(extra[i], extra[i + 1]);
        return m;
    }
    /** Everything the server logged since the first start. */
    public static String log() {
        try { return new String(Files.readAllBytes(log.toPath()), "UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); }
    }
    /** Number of times text occurs in the log. */
    public static int count(String text) {
        String s = log();
        int n = 0;
        for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + 1)) n++;
        return n;
    }
    public static void waitForLog(String text) { waitForLog(text, 1); }
    public static void waitForLog(String text, int times) {
        Emulator.waitFor(times + " x '" + text + "' in the server log", () -> count(text) >= times);
    }
    /** Waits for a line with one of these texts among the app's last 125 log lines (Log.print, the debug console's source). */
    public static void waitForApp(String... texts) {
        Emulator.waitFor(Arrays.toString(texts) + " in the app log", () -> {
            for (String l : Log.instance.getLines()) for (String t : texts) if (l != null && l.contains(t)) return true;
            return false;
        });
    }
    /** The app's screen shown: the BaseScreen drawn on the shared UiCanvas, else the Displayable itself. */
    public static Object screen() {
        Object d = Emulator.current();
        return d instanceof UiCanvas ? ((UiCanvas) d).getScreen() : d;
    }
    /** Waits for a BaseScreen whose element (getContent()) has this name. */
    public static BaseScreen waitForScreen(String name) {
        Emulator.waitFor("screen '" + name + "'", () -> screen() instanceof BaseScreen
                && ((BaseScreen) screen()).getContent() != null && name.equals(((BaseScreen) screen()).getContent().name));
        return (BaseScreen) screen();
    }
    /** Waits for the lobby section's start screen, the menu "main". */
    public static ItemListMenu waitForLobby() { return (ItemListMenu) waitForScreen("main"); }
    /** On an ItemListMenu: moves DOWN to the row named key (its MenuEntry name) and presses FIRE. */
    public static void openRow(String key) {
        ItemListMenu menu = (ItemListMenu) screen();
        for (int i = 0; i <= menu.items.length && !key.equals(menu.currentItem() == null ? null : menu.currentItem().key); i++) {
            Emulator.key(Emulator.DOWN);
            Emulator.sync();
        }
        if (!key.equals(menu.currentItem().key)) throw new AssertionError("no row " + key + " in " + menu.getContent().name);
        Emulator.key(Emulator.FIRE);
    }
    /** Opens a list by a server event, marks its first row and runs Options > first entry (OK), back to the lobby. */
    public static void answerFirstRow(String list) {
        admin("event - " + list);
        waitForScreen(list);
        Emulator.key(Emulator.FIRE);
        option(0);
        waitForLobby();
    }
    /** On a full-screen BaseScreen: SOFT1 opens the Options menu (first entry selected), DOWN downs times, SOFT1 runs the entry. */
    public static void option(int downs) {
        Emulator.softKey(true);
        Emulator.keys(Emulator.DOWN, downs);
        Emulator.softKey(true);
    }
}
