/*
 * Builds a server request for data under a key from a given offset, with an optional version,
 * where -1 is used when none is given. writeBody writes the key as UTF, then version, offset and
 * maximum length, in that order.
 */
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A request packet sent to the server.
 *
 */
public final class RequestPacket extends Packet {

    private String key;
    private long version;
    private long offset;
    private int maxLength;

    public RequestPacket(String key, long version, long offset) {
        this(key, version, offset, 10000);
    }

    /**
     * This constructor uses -1 as the version.
     */
    public RequestPacket(String key, long offset) {
        this(key, -1, offset, 10000);
    }

    private RequestPacket(String key, long version, long offset, 
                          int maxLength) 
    {
        super(28);

        this.key = key;
        this.version = version;
        this.offset = offset;
        this.maxLength = 10000;
    }

    /**
     * The reader must consume these fields in the same order.
     */
    public final void writeBody(DataOutputStream out) throws IOException {
        out.writeUTF(key);
        out.writeLong(version);
        out.writeLong(offset);
        out.writeInt(maxLength);
    }

    /**
     * Has to be called before writeBody to send a limit other than 10000.
     */
    public final void setMaxLength(int maxLength) { this.maxLength = maxLength; }

}
