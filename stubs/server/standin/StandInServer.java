// STAND-IN SERVER: replaces the product's server (entry server, tickets, gateways) for local runs and tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN SERVER. The product's own server cannot be had, so this small Java SE program takes its
 * place for trying the phone client. It speaks the client's wire protocol (GatewayLookup,
 * HttpPoller, SocketLink, Packet): the entry server and ticket requests (HTTP GET), the HTTP
 * gateway (POST 0x03 handshake, POST 0x04 polls) and the socket gateway (10-byte magic, framed
 * group, framed packets).
 * Everything it sends comes from the files under its base directory (content/*.txt encoded by
 * ContentEncoder, resources/*) and from what the client sent; everything the client sends is
 * logged, decoded, to stdout and to the log file.
 *
 * Start (from the project root): mvn -q compile && java -cp target/classes standin.StandInServer
 * Settings, as -Dstandin.NAME=value or as NAME=value arguments:
 *   http (8080)        port of the entry server, ticket server and HTTP gateway (path /gw)
 *   socket (8081)      port of the socket gateway
 *   host (127.0.0.1)   host name used in the gateway list the entry server answers
 *   gateways           that list, blank-separated (default: http://host:http/gw socket://host:socket)
 *   dir (stubs/server) base directory holding content/ and resources/
 *   lobby (lobby)      section named as the lobby after each handshake
 *   log (target/standin.log) log file, "" for none
 * Other modes: "sp SECTION OUTDIR" writes OUTDIR/SECTION.sp (offline start) and exits.
 * Console (stdin) and GET /admin?COMMAND take the rule actions (see content/README.txt) and send
 * them to every client; "clients" lists them.
 */
public final class StandInServer {

    private final Map<String, String> settings = new HashMap<String, String>();
    final Map<Integer, String> tickets = new HashMap<Integer, String>();
    private final Map<Integer, Client> httpClients = new HashMap<Integer, Client>();
    private final List<Client> clients = new ArrayList<Client>();
    private final Random random = new Random();
    private PrintWriter logFile;
    private int nextId = 1;
    private HttpServer http;
    private ServerSocket socketServer;
    private Thread acceptThread;
    private final List<Socket> sockets = new ArrayList<Socket>();

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer();
        List<String> rest = new ArrayList<String>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) {
                s.settings.put(a.substring(0, eq), a.substring(eq + 1));
            } else {
                rest.add(a);
            }
        }
        if (rest.size() == 3 && rest.get(0).equals("sp")) {
            File out = new File(rest.get(2), rest.get(1) + ".sp");
            Files.write(out.toPath(), Wire.frame(5, s.section(rest.get(1)).sectionBody()));
            System.out.println("wrote " + out);
            return;
        }
        s.start();
    }

    String setting(String name, String def) {
        String v = settings.get(name);
        if (v == null) {
            v = System.getProperty("standin." + name);
        }
        return v != null ? v : def;
    }

    synchronized void log(String line) {
        String s = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line;
        System.out.println(s);
        if (logFile != null) {
            logFile.println(s);
            logFile.flush();
        }
    }

    private void start() throws IOException {
        open();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null;) {
            log(command(line.trim()));
        }
    }

    /** For tests: a server in this JVM with NAME=value settings, without the console; stop() ends it. */
    public static StandInServer startInProcess(String... args) throws IOException {
        StandInServer s = new StandInServer();
        for (String a : args) {
            s.settings.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        s.open();
        return s;
    }

    /** Closes both ports and every socket connection, as if the server went down. */
    public synchronized void stop() throws IOException {
        http.stop(0);
        socketServer.close();
        try {
            acceptThread.join(); // the port is free only once the thread blocked in accept has left it (it logs nothing then)
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket s : sockets) {
            s.close();
        }
        if (logFile != null) {
            logFile.close();
            logFile = null;
        }
    }

    /** A console or /admin command run from a test (see command). */
    public String admin(String command) {
        return command(command);
    }

    private void open() throws IOException {
        String logName = setting("log", "target/standin.log");
        if (logName.length() > 0) {
            File f = new File(logName);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            logFile = new PrintWriter(new FileWriter(f, true));
        }
        int httpPort = Integer.parseInt(setting("http", "8080"));
        final int socketPort = Integer.parseInt(setting("socket", "8081"));
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", this::http);
        http.start();
        final ServerSocket ss = new ServerSocket(socketPort);
        socketServer = ss;
        acceptThread = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    final Socket sock = ss.accept();
                    new Thread(() -> socket(sock)).start();
                } catch (IOException e) {
                    if (!ss.isClosed()) {
                        log("accept failed: " + e);
                    }
                }
            }
        });
        acceptThread.start();
        log("stand-in server: HTTP on " + httpPort + " (entry: any GET, tickets: GET .../t/DOMAIN[/NUMBER], gateway: POST /gw),"
            + " socket gateway on " + socketPort + ", content from " + new File(setting("dir", "stubs/server")).getAbsolutePath());
        log("gateway list for the entry server: " + gateways());
    }

    private String gateways() {
        String host = setting("host", "127.0.0.1");
        return setting("gateways", "http://" + host + ":" + setting("http", "8080") + "/gw socket://" + host + ":" + setting("socket", "8081"));
    }

    // ---- HTTP: entry server, tickets, gateway, admin -------------------------------------------

    private void http(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] answer;
            int status = 200;
            if (ex.getRequestMethod().equals("POST")) {
                byte[] in = readAll(ex.getRequestBody());
                answer = gateway(in);
                if (answer == null) {
                    status = 403;
                    answer = new byte[0];
                }
            } else if (path.equals("/admin")) {
                String q = ex.getRequestURI().getRawQuery();
                answer = (command(q == null ? "" : URLDecoder.decode(q, "UTF-8")) + "\n").getBytes(StandardCharsets.UTF_8);
            } else if (path.contains("/t/") && setting("ticketnumber", "0").equals("1")
                    && path.substring(path.indexOf("/t/") + 3).split("/").length < 2) {
                log("ticket request " + path + " without a phone number: refused (ticketnumber=1)");
                answer = new byte[0];
            } else if (path.contains("/t/")) {
                String[] p = path.substring(path.indexOf("/t/") + 3).split("/");
                int id = nextId();
                String pass = Long.toHexString(random.nextLong());
                tickets.put(id, pass);
                log("ticket request domain " + Wire.q(p[0]) + (p.length > 1 ? " number " + p[1] : "") + ": issued id " + id + " password " + pass);
                answer = (id + "\n" + pass + "\n").getBytes(StandardCharsets.US_ASCII);
            } else {
                log("entry request " + path + ": answering " + gateways());
                answer = (gateways().trim().replaceAll("\\s+", "\n") + "\n").getBytes(StandardCharsets.US_ASCII);
            }
            ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            OutputStream o = ex.getResponseBody();
            o.write(answer);
            o.close();
        } catch (Exception e) {
            log("HTTP request failed: " + e);
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    /** An HTTP gateway request body; null means refuse (unknown session). */
    private byte[] gateway(byte[] req) throws IOException {
        DataInputStream in = Wire.in(req);
        int kind = in.readByte();
        Client c;
        Wire.Out head = new Wire.Out();
        if (kind == 3) {
            synchronized (this) {
                int id = nextId();
                c = new Client(this, "http#" + id, null);
                c.id1 = id;
                c.id2 = random.nextInt();
                c.token = Long.toHexString(random.nextLong());
                httpClients.put(c.id1, c);
                clients.add(c);
            }
            log(c.label + " connected over HTTP");
            c.handshake(Arrays.copyOfRange(req, 1, req.length));
            head.writeInt(c.id1);
            head.writeInt(c.id2);
            head.writeUTF(c.token);
        } else if (kind == 4) {
            int id1 = in.readInt();
            int id2 = in.readInt();
            String token = in.readUTF();
            c = httpClients.get(id1);
            if (c == null || c.id2 != id2 || !c.token.equals(token)) {
                log("poll for unknown HTTP session " + id1 + ": refused (the client will log in again)");
                return null;
            }
            c.lastSeen = System.currentTimeMillis();
            for (Wire.Frame f; (f = Wire.read(in)) != null;) {
                c.handle(f.type, f.body);
            }
        } else {
            log("HTTP gateway request of unknown kind " + kind + ": refused");
            return null;
        }
        head.write(c.drain());
        return head.bytes();
    }

    private synchronized int nextId() {
        return nextId++;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    // ---- socket gateway ------------------------------------------------------------------------

    private void socket(Socket sock) {
        Client c = null;
        String who = "socket " + sock.getRemoteSocketAddress();
        try {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] magic = new byte[10];
            in.readFully(magic);
            if (!Arrays.equals(magic, Wire.MAGIC)) {
                log(who + ": wrong stream header " + Arrays.toString(magic) + ", closing");
                return;
            }
            c = new Client(this, "socket#" + nextId(), sock.getOutputStream());
            log(c.label + " connected from " + sock.getRemoteSocketAddress());
            synchronized (this) {
                clients.add(c);
                sockets.add(sock);
            }
            for (Wire.Frame f; (f = Wire.read(in)) != null;) {
                if (f.type == 3) {
                    c.handshake(f.body);
                } else {
                    c.handle(f.type, f.body);
                }
            }
            log(c.label + " closed the connection");
        } catch (IOException e) {
            log((c != null ? c.label : who) + " connection ended: " + e);
        } finally {
            synchronized (this) {
                clients.remove(c);
                sockets.remove(sock);
            }
            try {
                sock.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    // ---- content -------------------------------------------------------------------------------

    private File file(String sub, String name) {
        return new File(new File(setting("dir", "stubs/server"), sub), name);
    }

    ContentEncoder section(String name) throws IOException {
        return ContentEncoder.parse(file("content", name + ".txt"));
    }

    /** Names the lobby (54, index 0) and sends its section. */
    void sendLobby(Client c, String name) throws IOException {
        Wire.Out o = new Wire.Out();
        o.writeShort(0);
        o.writeUTF(name);
        c.send(54, o.bytes());
        sendSection(c, name);
    }

    /** Sends content/NAME.txt as a type-5 section (kind from the file). */
    void sendSection(Client c, String name) {
        if (!file("content", name + ".txt").isFile()) {
            log(c.label + ": no content file for section " + Wire.q(name));
            return;
        }
        try {
            c.send(5, section(name).sectionBody());
        } catch (IOException e) {
            log(c.label + ": section " + name + " not sent: " + e.getMessage());
        }
    }

    /** Bytes and version of a resource, or null: __section(x) / __compiledsection(x) from content,
     * else resources/NAME as is, else resources/NAME.txt through the encoder. */
    private Object[] resource(String name) throws IOException {
        for (String p : new String[] { "__section(", "__compiledsection(" }) {
            if (name.startsWith(p) && name.endsWith(")")) {
                String sec = name.substring(p.length(), name.length() - 1);
                File f = file("content", sec + ".txt");
                return f.isFile() ? new Object[] { Wire.frame(5, section(sec).sectionBody()), f.lastModified() } : null;
            }
        }
        File raw = file("resources", name);
        if (raw.isFile()) {
            return new Object[] { Files.readAllBytes(raw.toPath()), raw.lastModified() };
        }
        File txt = file("resources", name + ".txt");
        if (txt.isFile()) {
            return new Object[] { ContentEncoder.parse(txt).fieldBytes(), txt.lastModified() };
        }
        return null;
    }

    /** Answers a 28 request with one 27 chunk of exactly min(max, total - offset) bytes. */
    void sendResource(Client c, String name, long start, long offset, int max) throws IOException {
        Object[] r;
        try {
            r = resource(name);
        } catch (IOException e) {
            log(c.label + ": resource " + name + " unreadable: " + e.getMessage());
            r = null;
        }
        Wire.Out o = new Wire.Out();
        o.writeUTF(name);
        if (r == null) {
            log(c.label + ": no resource " + Wire.q(name) + ", answering it as empty");
            o.writeLong(1);
            o.writeLong(0);
            o.writeLong(0);
            o.writeInt(0);
        } else {
            byte[] data = (byte[]) r[0];
            long version = Math.max(1, (Long) r[1]);
            o.writeLong(version);
            o.writeLong(data.length);
            if (start != -1 && start >= version && offset <= 0) {
                log(c.label + ": resource " + name + " not modified (client has version " + start + ")");
                o.writeLong(0);
                o.writeInt(0);
            } else {
                int from = (int) Math.max(0, Math.min(offset, data.length));
                int count = Math.min(max, data.length - from);
                o.writeLong(from);
                o.writeInt(count);
                o.write(data, from, count);
            }
        }
        c.send(27, o.bytes());
    }

    /** __msg(__logintime(user,pass,male,female,error,time)): checks content/users.txt (name password
     * male|female per line) and answers with an event that invokes the male, female or error target. */
    void checkLogin(Client c, String msg) throws IOException {
        String p = "__msg(__logintime(";
        if (!msg.startsWith(p) || !msg.endsWith("))")) {
            return;
        }
        List<String> a = new ArrayList<String>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char ch : msg.substring(p.length(), msg.length() - 2).toCharArray()) {
            if (ch == ',' && depth == 0) {
                a.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            cur.append(ch);
        }
        a.add(cur.toString());
        if (a.size() != 6) {
            log(c.label + ": login time stamp " + a + " (no answer)");
            return;
        }
        String target = a.get(4);
        File users = file("content", "users.txt");
        for (String line : users.isFile() ? Files.readAllLines(users.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
            String[] u = line.trim().split("\\s+");
            if (u.length >= 3 && !u[0].startsWith("#") && u[0].equals(a.get(0)) && u[1].equals(a.get(1))) {
                target = u[2].startsWith("f") ? a.get(3) : a.get(2);
            }
        }
        log(c.label + ": login check for user " + Wire.q(a.get(0)) + " -> " + target);
        sendEvent(c, "", target, 0, "");
    }

    void sendEvent(Client c, String section, String ui, int delay, String action) throws IOException {
        Wire.Out o = new Wire.Out();
        o.writeUTF(section);
        o.writeUTF(ui);
        o.writeInt(delay);
        o.writeLong(-1);
        o.writeUTF(action);
        c.send(8, o.bytes());
    }

    // ---- rules and commands --------------------------------------------------------------------

    /**
     * Runs the actions of every rule in content/rules.txt that matches (see content/README.txt),
     * each {KEY} in them replaced by values.get(KEY).
     */
    void runRules(Client c, String event, String detail, Map<String, String> values) throws IOException {
        File f = file("content", "rules.txt");
        if (!f.isFile()) {
            return;
        }
        boolean on = false;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String s = line.trim();
            if (s.length() == 0 || s.startsWith("#")) {
                continue;
            }
            if (s.startsWith("on ")) {
                String[] w = (s.substring(3).trim() + " ").split(" ", 2);
                on = w[0].equals(event) && (w[1].trim().isEmpty() || detail.startsWith(w[1].trim()));
            } else if (on) {
                for (Map.Entry<String, String> v : values.entrySet()) {
                    s = s.replace("{" + v.getKey() + "}", v.getValue());
                }
                log(c.label + ": rule on " + event + " " + detail + ": " + s);
                action(c, s);
            }
        }
    }

    /** One action: event SECTION|- TARGET [DELAY [ACTION]], section NAME, lobby NAME, prop NAME VALUE. */
    private void action(Client c, String s) throws IOException {
        String[] w = s.split("\\s+", 5);
        switch (w[0]) {
        case "event":
            sendEvent(c, w[1].equals("-") ? "" : w[1], w[2], w.length > 3 ? Integer.parseInt(w[3]) : 0, w.length > 4 ? w[4] : "");
            break;
        case "section": sendSection(c, w[1]); break;
        case "lobby": sendLobby(c, w[1]); break;
        case "prop": {
            String[] kv = s.substring(5).trim().split("\\s+", 2);
            Wire.Out o = new Wire.Out();
            o.writeUTF(kv[0]);
            o.writeUTF(kv.length > 1 ? kv[1] : "");
            c.send(46, o.bytes());
            break;
        }
        default: throw new IOException("unknown action " + w[0]);
        }
    }

    /** A console or /admin command: "clients", or an action sent to every client. */
    private String command(String s) {
        List<Client> all = new ArrayList<Client>();
        synchronized (this) {
            for (Client c : new ArrayList<Client>(clients)) {
                if (c.isStale()) {
                    clients.remove(c);
                    httpClients.remove(c.id1);
                } else {
                    all.add(c);
                }
            }
        }
        if (s.equals("clients") || s.isEmpty()) {
            StringBuilder sb = new StringBuilder("clients:");
            for (Client c : all) {
                sb.append(' ').append(c.label);
            }
            return sb.toString();
        }
        try {
            for (Client c : all) {
                action(c, s);
            }
            return "sent to " + all.size() + " client(s): " + s;
        } catch (Exception e) {
            return "command failed: " + e.getMessage();
        }
    }
}
