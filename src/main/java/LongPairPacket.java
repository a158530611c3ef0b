import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet holding a pair of long values.
 */
public final class LongPairPacket extends Packet
{
    public long
        sentTime,
        serverTime;

    /** Constructs a long pair packet. */
    public LongPairPacket(long sentTime, long serverTime)
    {
        // Both constructors use packet type 47.
        super(47);
        this.sentTime = sentTime;
        this.serverTime = serverTime;
    }

    /** Loads from the input stream. */
    public LongPairPacket(DataReader in)
    {
        super(47);
        sentTime = in.readLong();
        serverTime = in.readLong();
    }

    /* Actual implementation of writing the packet body. */
    public final void writeBody(DataOutputStream out) throws IOException
    {
        // The body is 16 bytes, sentTime then serverTime, the same order the reading constructor uses.
        out.writeLong(sentTime);
        out.writeLong(serverTime);
    }
}
