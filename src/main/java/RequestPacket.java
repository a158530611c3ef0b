import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A request packet sent to the server.
 *
 */
public final class RequestPacket extends Packet {

    private String key;
    private long startValue;
    private long endValue;
    private int timeout;

    public RequestPacket(String key, long startValue, long endValue) {
        this(key, startValue, endValue, 10000);
    }

    /**
     * This constructor uses -1 as the start value.
     */
    public RequestPacket(String key, long endValue) {
        this(key, -1, endValue, 10000);
    }

    private RequestPacket(String key, long startValue, long endValue, 
                          int timeout) 
    {
        super(28);

        this.key = key;
        this.startValue = startValue;
        this.endValue = endValue;
        this.timeout = 10000;
    }

    /**
     * The body is the key as modified UTF-8 with a 2-byte length, then two 8-byte longs, then a
     * 4-byte int. Keys longer than 65535 encoded bytes throw UTFDataFormatException.
     */
    public final void writeBody(DataOutputStream out) throws IOException {
        out.writeUTF(key);
        out.writeLong(startValue);
        out.writeLong(endValue);
        out.writeInt(timeout);
    }

    /**
     * Replaces the constructor's 10000. It takes effect only if called before writeBody.
     */
    public final void setTimeout(int timeout) { this.timeout = timeout; }

}
