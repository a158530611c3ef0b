/*
 * Reads a named compound packet from a DataReader: a string name, a one-byte size, an int count,
 * then that many nested packets read with Packet.readPacket from the reader's input, kept as an
 * array.
 */
import java.io.IOException;
import java.util.Vector;

public final class NamedCompound extends Packet
{
	private String name;
	private int size;
	private Packet[] items;
	
	
	public NamedCompound(DataReader dr) throws IOException
	{
		super(5);
		name = dr.readString();
		size = dr.readByte();
		int count = dr.readInt();
		// A negative count is rejected before the loop; zero gives an empty array.
		if (count < 0)
			throw new IOException("Invalid item count: " + count);
		
		Vector read = new Vector();
		for (int i = 0; i < count; i++)
			read.addElement(Packet.readPacket(dr.input));
		
		items = new Packet[read.size()];
		read.copyInto(items);
	}
	
	public final String getName() {return name;} 
	public final int getSize() { return size; }
	public final Packet[] getItems() { return items; }
}
