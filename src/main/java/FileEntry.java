/*
 * Parses one block of file data inside a received packet: a header with name, version, limit,
 * position and byte count, followed by the bytes themselves. Those bytes stay in the shared buffer
 * and are located by offset rather than copied out here.
 */
import java.io.IOException;

public final class FileEntry extends Packet
{
    private String name;
    private long version;
    private long limit;
    private long position;
    private int count;
    private byte[] data;
    private int dataStart;

    public FileEntry( DataReader dr, byte[] data, int dataLength )
    {
        super( 27 );
        name = dr.readString();
        version = dr.readLong();
        limit = dr.readLong();
        position = dr.readLong();
        count = dr.readInt();

        // Offset of the block's bytes within data: in a 100-byte packet with 60 bytes left after
        // the header, they start at 40.
        dataStart = dataLength - dr.bytesAvailable();
        this.data = data;

        try
        {
            // Moves the reader past the block's bytes so it ends after this packet.
            dr.input.skipBytes( count );
        }
        catch( IOException ex )
        {
            throw new RuntimeException( ex + " " + ex.getMessage() );
        }
    }

    public final int getDataLength()
    {
        return count;
    }

    public final byte[] getData()
    {
        return data;
    }

    public final int getDataStart()
    {
        return dataStart;
    }

    public final String getName()
    {
        return name;
    }

    public final long getVersion()
    {
        return version;
    }

    public final long getPosition()
    {
        return position;
    }

    public final long getLimit()
    {
        return limit;
    }

    /**
     * True once this block reaches limit, for example position 900 plus 100 bytes against a limit
     * of 1000.
     */
    public final boolean isExhausted()
    {
        return ( position + count >= limit );
    }
}
