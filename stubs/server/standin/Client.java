// Part of the STAND-IN SERVER (see StandInServer.java), which replaces the product's server for local runs and tests.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One connected client (HTTP session or socket): decodes what it sends, logs it, and answers from
 * the content files. HTTP clients collect their packets until the next poll; socket clients get
 * them at once.
 */
final class Client {

    final StandInServer server;
    final String label;
    int id1;
    int id2;
    String token = "";
    /** Time of the last HTTP request (HTTP sessions have no end of their own). */
    long lastSeen = System.currentTimeMillis();
    private final List<byte[]> queue = new ArrayList<byte[]>();
    private OutputStream socketOut;

    Client(StandInServer server, String label, OutputStream socketOut) {
        this.server = server;
        this.label = label;
        this.socketOut = socketOut;
    }

    /** Sends (socket) or queues for the next poll (HTTP) one packet, and logs it. */
    void send(int type, byte[] body) {
        server.log(label + " <- " + Wire.describe(type, body));
        byte[] f = Wire.frame(type, body);
        synchronized (this) {
            if (socketOut == null) {
                queue.add(f);
                return;
            }
            try {
                socketOut.write(f);
                socketOut.flush();
            } catch (IOException e) {
                server.log(label + " send failed: " + e);
            }
        }
    }

    boolean isStale() {
        return socketOut == null && System.currentTimeMillis() - lastSeen > 60000;
    }

    /** All packets queued for an HTTP client, framed back to back. */
    synchronized byte[] drain() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] f : queue) {
            o.write(f, 0, f.length);
        }
        queue.clear();
        return o.toByteArray();
    }

    /** The handshake group body (u16 version, u16 count, framed packets). */
    void handshake(byte[] groupBody) throws IOException {
        server.log(label + " -> handshake " + Wire.describe(3, groupBody));
        DataInputStream in = Wire.in(groupBody);
        in.readUnsignedShort();
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            Wire.Frame f = Wire.read(in);
            if (f != null && f.type == 23) {
                DataInputStream t = Wire.in(f.body);
                int id = t.readInt();
                String pass = t.readUTF();
                server.log(label + " ticket " + id + (pass.equals(server.tickets.get(id)) ? " is one this server issued" : " is not known here"));
            }
        }
        server.sendLobby(this, server.setting("lobby", "lobby"));
        server.runRules(this, "connect", "", new HashMap<String, String>());
    }

    /** One packet the client sent after the handshake. */
    void handle(int type, byte[] body) throws IOException {
        if (type != 28) {
            server.log(label + " -> " + Wire.describe(type, body));
        }
        DataInputStream in = Wire.in(body);
        switch (type) {
        case 29:
            send(0, new byte[0]);
            break;
        case 47: {
            long t = in.readLong();
            Wire.Out o = new Wire.Out();
            o.writeLong(t);
            o.writeLong(System.currentTimeMillis());
            send(47, o.bytes());
            break;
        }
        case 14:
            server.sendSection(this, in.readUTF());
            break;
        case 28:
            server.log(label + " -> " + Wire.describe(type, body));
            server.sendResource(this, in.readUTF(), in.readLong(), in.readLong(), in.readInt());
            break;
        case 46: {
            String name = in.readUTF();
            String value = in.readUTF();
            if (name.equals("message")) {
                server.checkLogin(this, value);
                server.runRules(this, "message", value, new HashMap<String, String>());
            }
            break;
        }
        case 9: case 10: case 11: case 31: case 35: case 36: case 37: case 38: case 45:
            server.runRules(this, "answer", in.readUTF() + " " + in.readUTF(), Wire.texts(type, body, new HashMap<String, String>()));
            break;
        default:
            break;
        }
    }
}
