// Part of the STAND-IN SERVER (see StandInServer.java), which replaces the product's server for local runs and tests.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * The stand-in server's own framing, kept apart from the client classes. Every packet, both ways,
 * is: u16 type, s32 body length (without these 6 bytes), body. Big-endian; strings are Java
 * modified UTF-8 with a u16 length (DataOutput.writeUTF). Also turns packets into log text.
 */
final class Wire {

    /** The 10 bytes a socket client writes before its handshake group. */
    static final byte[] MAGIC = { (byte) 0xFE, (byte) 0xA3, 0x5E, 0x1B, (byte) 0xBC, 0x4E, (byte) 0xA3, 0x55, 0x1B, (byte) 0xB2 };

    private Wire() {
    }

    /** A body being built: a DataOutputStream over a byte buffer. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** One packet read from a stream. */
    static final class Frame {
        final int type;
        final byte[] body;

        Frame(int type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static byte[] frame(int type, byte[] body) {
        try {
            Out o = new Out();
            o.writeShort(type);
            o.writeInt(body.length);
            o.write(body);
            return o.bytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads one framed packet; null at a clean end of stream before a header. */
    static Frame read(DataInputStream in) throws IOException {
        int hi = in.read();
        if (hi < 0) {
            return null;
        }
        int type = (hi << 8) | in.readUnsignedByte();
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("bad packet length " + len + " for type " + type);
        }
        byte[] body = new byte[len];
        in.readFully(body);
        return new Frame(type, body);
    }

    static DataInputStream in(byte[] body) {
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    /** Readable text of a packet (either direction), for the log. */
    static String describe(int type, byte[] body) {
        StringBuilder sb = new StringBuilder();
        DataInputStream in = in(body);
        try {
            describe(type, body, in, sb, "  ");
            if (in.available() > 0) {
                sb.append(" (+").append(in.available()).append(" unread bytes)");
            }
        } catch (EOFException e) {
            sb.append(" (body ends early)");
        } catch (IOException e) {
            sb.append(" (undecodable: ").append(e).append(')');
        }
        return sb.toString();
    }

    private static void describe(int type, byte[] body, DataInputStream in, StringBuilder sb, String indent) throws IOException {
        switch (type) {
        case 0: sb.append("0 keep-alive"); break;
        case 29: sb.append("29 ping"); break;
        case 3:
            int version = in.readUnsignedShort();
            int n = in.readUnsignedShort();
            sb.append("3 group version ").append(version).append(", ").append(n).append(" entries");
            children(in, n, sb, indent);
            break;
        case 5:
            sb.append("5 section ").append(q(in.readUTF())).append(" kind ").append(in.readByte());
            n = in.readInt();
            sb.append(", ").append(n).append(" items");
            children(in, n, sb, indent);
            break;
        case 1: sb.append("element code ").append(in.readShort()).append(' ').append(q(in.readUTF())); break;
        case 6: sb.append("start target ").append(q(in.readUTF())); break;
        case 21: sb.append("rebuild screen ").append(q(in.readUTF())); break;
        case 14: sb.append("14 section request ").append(q(in.readUTF())); break;
        case 19: sb.append("19 section closed ").append(q(in.readUTF())); break;
        case 23: sb.append("23 ticket id ").append(in.readInt()).append(" password ").append(q(in.readUTF())); break;
        case 46: sb.append("46 ").append(q(in.readUTF())).append(" = ").append(q(in.readUTF())); break;
        case 47: sb.append("47 clock ").append(in.readLong()).append(' ').append(in.readLong()); break;
        case 54: sb.append("54 index ").append(in.readShort()).append(" value ").append(q(in.readUTF())); break;
        case 8:
            sb.append("8 event section ").append(q(in.readUTF())).append(" ui ").append(q(in.readUTF()))
              .append(" delay ").append(in.readInt()).append(" time ").append(in.readLong())
              .append(" action ").append(q(in.readUTF()));
            break;
        case 28:
            sb.append("28 resource request ").append(q(in.readUTF())).append(" start ").append(in.readLong())
              .append(" offset ").append(in.readLong()).append(" max ").append(in.readInt());
            break;
        case 27:
            sb.append("27 resource ").append(q(in.readUTF())).append(" version ").append(in.readLong())
              .append(" total ").append(in.readLong()).append(" offset ").append(in.readLong());
            int count = in.readInt();
            sb.append(" count ").append(count);
            in.skipBytes(count);
            break;
        case 9: case 10: case 11: case 31: case 35: case 36: case 37: case 38: case 45:
            sb.append(type).append(" answer owner ").append(q(in.readUTF())).append(" key ").append(q(in.readUTF())).append(": ");
            answerValue(type, in, sb, indent);
            break;
        default:
            sb.append(type).append(" (").append(body.length).append(" bytes)");
            for (int i = 0; i < body.length && i < 48; i++) {
                sb.append(i == 0 ? " " : ":").append(Integer.toHexString((body[i] & 0xff) | 0x100).substring(1));
            }
            in.skipBytes(body.length);
        }
    }

    private static void answerValue(int type, DataInputStream in, StringBuilder sb, String indent) throws IOException {
        switch (type) {
        case 9: sb.append("text ").append(q(in.readUTF())); break;
        case 10: sb.append("choice ").append(in.readShort()); break;
        case 11: sb.append("number ").append(in.readInt()); break;
        case 38:
            long ms = in.readLong();
            sb.append("date ").append(ms).append(" (").append(new Date(ms)).append(") text ").append(q(in.readUTF()));
            break;
        case 45:
            int n = in.readShort();
            sb.append(n).append(" flags");
            for (int i = 0; i < n; i++) {
                sb.append(i == 0 ? " " : ", ").append(in.readShort()).append('=').append(in.readBoolean());
            }
            break;
        case 37:
            n = in.readShort();
            sb.append("tree of ").append(n);
            children(in, n, sb, indent);
            break;
        default: // 31, 35, 36: uploads
            int len = in.readInt();
            in.skipBytes(len);
            sb.append(len).append(" bytes, mime ").append(q(in.readUTF()));
        }
    }

    /** Adds the text values (type 9) of an answer packet, and of the trees (37) in it, by key. */
    static Map<String, String> texts(int type, byte[] body, Map<String, String> into) throws IOException {
        DataInputStream in = in(body);
        in.readUTF();
        String key = in.readUTF();
        if (type == 9) {
            into.put(key, in.readUTF());
        } else if (type == 37) {
            for (int n = in.readShort(), i = 0; i < n; i++) {
                Frame f = read(in);
                texts(f.type, f.body, into);
            }
        }
        return into;
    }

    /** Describes n framed packets that follow in the stream, one per line. */
    private static void children(DataInputStream in, int n, StringBuilder sb, String indent) throws IOException {
        for (int i = 0; i < n; i++) {
            Frame f = read(in);
            if (f == null) {
                throw new EOFException();
            }
            sb.append('\n').append(indent);
            DataInputStream child = in(f.body);
            describe(f.type, f.body, child, sb, indent + "  ");
        }
    }

    static String q(String s) {
        return '"' + s.replace("\n", "\\n") + '"';
    }
}
