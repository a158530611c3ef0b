/*
 * Writes packets to an output stream, either one at a time or as a group preceded by a fixed
 * header. Both send paths do nothing when output is null, and sendPacket reports that case by
 * returning false. A group is flushed immediately after it is written.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MessageSender
{
    /**
     * Stream header
     */

    private static byte[] header = new byte[] { (byte)0xFE, (byte)0xA3, (byte)0x5E, (byte)0x1B, (byte)0xBC, (byte)0x4E, (byte)0xA3, (byte)0x55, (byte)0x1B, (byte)0xB2 };

    /**
     * Input stream
     */

    protected InputStream input = null;

    /**
     * Output stream
     */

    protected OutputStream output = null;

    /**
     * Sends a packet to the server
     */

    public final void send(Packet packet) throws IOException
    {
        if (this.output == null)
        {
            return;
        }

        packet.write(this.output);
    }

    /**
     * Flushes output stream
     */

    public final void flush() throws IOException
    {
        this.output.flush();
    }

    /**
     * Sends packet group to the server
     */

    public final boolean sendPacket(PacketGroup group) throws IOException
    {
        if (this.output == null)
        {
            return false;
        }

        // The header bytes go out before every group, directly followed by the group's own
        // encoding.
        this.output.write(MessageSender.header);
        group.write(this.output);
        this.output.flush();

        return true;
    }
}
