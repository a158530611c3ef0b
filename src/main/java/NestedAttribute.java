/*
 * Reads a packet type and size, then parses that packet from the same input decoded through a
 * HuffmanInputStream; getWrapped returns the result.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class NestedAttribute extends Packet
{
    private Packet wrapped;

    public NestedAttribute( DataReader dr ) throws IOException {
        super( 54 );
        int type = dr.readShort();
        int size = dr.readInt();
        wrapped = Packet.parsePacket( new DataInputStream( new HuffmanInputStream( dr.input )), 
                                      null, type, size );
    }

    public final Packet getWrapped()
    {
        return wrapped;
    }
}
