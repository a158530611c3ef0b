import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Network message with a 6-byte header: a 2-byte type, then a 4-byte big-endian body length, then
 * the body from writeBody. Subclasses override writeBody to add content.
 */
public class Packet {

    /**
     * Packet type identifier.
     */
    private int type;
    /**
     * Packet body length, without the 6-byte header.
     */
    private int length = 0;
    public boolean ready = false;
    private boolean important = false;

    public Packet(int type) {
        this.type = type;
    }

    public final boolean isImportant() {
        return important;
    }

    public final void markImportant(boolean important) {
        this.important = true;
    }

    public final int getType() {
        return type;
    }

    public final int getLength() {
        return length;
    }

    public final void setLength(int packetLength) {
        length = packetLength;
    }

    public final void write(OutputStream out) throws IOException {
        out.write(toBytes());
    }

    private byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Write packet type and space for packet length
            dos.writeShort(type);
            // A placeholder, patched once the body is written and its size is known.
            dos.writeInt(0);

            writeBody(dos);
        } catch (IOException e) {
        }

        byte[] packet = baos.toByteArray();
        // e.g. a 10-byte body gives 16 bytes in all, with bytes 2 to 5 set to 00 00 00 0A. The
        // length field is updated as well.
        int length = packet.length - 6;
        this.length = length;
        packet[2] = (byte) (length >>> 24);
        packet[3] = (byte) (length >> 16);
        packet[4] = (byte) (length >> 8);
        packet[5] = (byte) length;
        return packet;
    }

    public void writeBody(DataOutputStream out) throws IOException {
    }

    public static int readLength(byte[] header) {
        // Masking with 0xff stops sign extension. A set top bit still yields a negative length,
        // which readPacket rejects.
        int length = ((header[2] & 0xff) << 24)
                | ((header[3] & 0xff) << 16)
                | ((header[4] & 0xff) << 8)
                | (header[5] & 0xff);
        return length;
    }

    public static int readType(byte[] header) {
        int type = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
        return type;
    }

    public static Packet readPacket(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);

        byte[] header = new byte[6];
        dis.readFully(header);

        int type = readType(header);
        int length = readLength(header);

        if (length < 0) {
            throw new IOException("Invalid packet length " + length + " for packet " + type);
        }
        byte[] content = readBody(dis, length);

        Packet p = null;
        try {
            // A parse failure is logged and returns null. The body has already been read in full,
            // so the stream stays at the next header.
            p = parsePacket(new DataInputStream(new ByteArrayInputStream(content)), content, type, length);
        } catch (Throwable ex) {
            Log.printError("Could not parse packet " + type + ", length=" + length, ex);
        }
        if (p != null) {
            p.length = length;
        }
        return p;
    }

    /**
     * Reads the packet body in chunks so that memory grows only with the data actually received.
     */
    private static byte[] readBody(DataInputStream dis, int length) throws IOException {
        // Chunks are at most 4096 bytes. A zero length reads nothing and returns an empty array.
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            dis.readFully(chunk, 0, n);
            body.write(chunk, 0, n);
            remaining -= n;
        }
        return body.toByteArray();
    }

    /**
     * Only FileEntry receives the raw bytes. Types 9, 10, 11, 31, 35 to 38 and 45 share
     * TypedDataPacket, and any other type becomes a plain Packet.
     */
    public static Packet parsePacket(DataInputStream dis, byte[] fullData, int type, int length) throws IOException {
        DataReader reader = new DataReader(dis);
        // Get packet type and parse accordingly
        switch (type) {
            case 1:
                return new ElementFactory(reader);
            case 5:
                return new NamedCompound(reader);
            case 6:
                return new StringEntry(6, reader);
            case 21:
                return new StringEntry(21, reader);
            case 8:
                return new RecordEntry(reader);
            case 27:
                return new FileEntry(reader, fullData, length);
            case 17:
                return new NestedAttribute(reader);
            case 47:
                return new LongPairPacket(reader);
            case 46:
                return new NameValueAttribute(reader);
            case 54:
                return new StringConstant(reader);
            default:
                if (type == 9 || type == 10 || type == 11 || type == 31 || type == 35
                        || type == 36 || type == 37 || type == 38 || type == 45) {
                    return new TypedDataPacket(type, reader);
                } else {
                    return new Packet(type);
                }
        }
    }
}
