import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Group of compound packets
 */

public final class PacketGroup extends Packet
{
    /**
     * Packet version
     */

    private int version = 1;

    /**
     * Packets in the group
     */

    private Packet[] children;

    /**
     * Creates a packet group from given packets
     */

    public PacketGroup(Packet[] packets)
    {
        super(3);

        // The array is kept as passed, not copied. addChild replaces it rather than writing into
        // it.
        this.children = packets;
    }

    /**
     * Writes packet group to stream
     * @param  stream                Stream to write
     * @throws java.io.IOException   Exception to be thrown if there is an I/O error
     */

    public final void writeBody(DataOutputStream stream) throws IOException
    {
        stream.writeShort(this.version);
        // Version and count go out as shorts, so a group of more than 65535 children would not
        // read back with the right count.
        stream.writeShort(this.children.length);

        for (int i = 0; i < this.children.length; i++)
        {
            this.children[i].write(stream);
        }
    }

    /**
     * Adds a packet to the group. Will enlarge packet array to accommodate new item.
     * @param packet Packet to add
     */

    public final void addChild(NameValueAttribute packet)
    {
        // Each call copies the whole array to grow it by one, so adding n children one by one
        // costs about n squared copies.
        Packet[] temp = new Packet[this.children.length + 1];
        System.arraycopy(this.children, 0, temp, 0, this.children.length);
        temp[this.children.length] = packet;
        this.children = temp;
    }
}
