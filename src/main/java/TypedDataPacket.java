import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Typed data packet.
 */
public final class TypedDataPacket extends Packet
{
    public String
        name,
        key;

    // Packet values by type...
    private String mimeType;
    byte[] data = null;
    String stringValue;
    int[] intValues;
    boolean[] flags;
    int intValue;
    Date dateValue;
    Packet[] children = null;

    /** Constructs a packet tree. */
    public TypedDataPacket(String name, String key, Packet[] value)
    {
        // Tree packets use type 37.
        super(37);
        this.name = name;
        this.key = key;
        children = value;
    }

    /** Constructs a string data packet. */
    public TypedDataPacket(String name, String key, String value)
    {
        super(9);
        this.name = name;
        this.key = key;
        this.stringValue = value;
    }

    /** Constructs a set of bit flags. */
    public TypedDataPacket(String name, String key, int[] keys, boolean[] flags)
    {
        super(45);
        this.name = name;
        this.key = key;
        this.intValues = keys;
        this.flags = flags;
    }

    /** Constructs a timestamp packet. */
    public TypedDataPacket(String name, String key, Date timestamp)
    {
        super(38);
        this.name = name;
        this.key = key;
        this.dateValue = timestamp;
    }

    /** Constructs an integer packet. */
    public TypedDataPacket(int type, String name, String key, int value)
    {
        super(type);
        this.name = name;
        this.key = key;
        this.intValue = value;
    }

    /** Constructs a byte array packet. */
    public TypedDataPacket(int type, String name, String path, byte[] buf, String mimeType)
    {
        super(type);
        this.name = name;
        this.key = path;
        // Copy the data as-is...
        data = buf;
        // A null MIME type is stored as "" because writeUTF rejects null.
        this.mimeType = (mimeType == null ? "" : mimeType);
    }

    /** Loads from the input stream. */
    public TypedDataPacket(int packetType, DataReader in) throws IOException
    {
        super(packetType);
        name = in.readString();
        key = in.readString();
        // Load the value depending on the type...
        switch(getType())
        {
            case 9:
                stringValue = in.readString();
                break;
            case 10:
                intValue = in.readShort();
                break;
            case 11:
                intValue = in.readInt();
                break;
            case 31:
            case 35:
            case 36:
                // Read the byte array...
                int len = in.readInt();
                // A negative length is rejected before any buffer is allocated.
                if(len < 0)
                    throw new IOException("Invalid data length: " + len);
                // Read in chunks so a large declared length does not allocate its full size before
                // the data exists.
                data = readBytes(in, len);
                mimeType = in.readString();
                break;
            case 37:
                // Read all child packets...
                int count = in.readShort();
                // Children read from a stream are all typed packets, which findChild relies on.
                children = new TypedDataPacket[count];
                for(int i = 0; i < count; i++)
                    children[i] = readPacket(in.input);
                break;
            case 38:
                // The text form is read to keep the stream in step; its parsed result is discarded
                // and only the long value is used.
                dateValue = new Date(in.readLong());
                // Parse the date and ignore the text time...
                DatePattern.parseDateTime(in.readString());
                break;
            case 45:
                // Read all flags...
                count = in.readShort();
                intValues = new int[count];
                flags = new boolean[count];
                for(int i = 0; i < count; i++)
                {
                    // Each entry is a short key followed by its boolean flag.
                    intValues[i] = in.readShort();
                    flags[i] = in.readBoolean();
                }
                break;
        }
    }

    /** Reads the given number of bytes, growing the buffer only as data arrives. */
    private static byte[] readBytes(DataReader in, int len) throws IOException
    {
        // Example: 10000 bytes are read as 4096, 4096 and 1808.
        int chunkSize = Math.min(len, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while(remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /* Actual implementation of writing the packet body. */
    public final void writeBody(DataOutputStream out) throws IOException
    {
        // The field order here must match the reading constructor.
        out.writeUTF(name);
        out.writeUTF(key);
        // Write the value depending on the type...
        switch(getType())
        {
            case 9:
                out.writeUTF(stringValue);
                break;
            case 10:
                // Only the low 16 bits of the value are written.
                out.writeShort(intValue);
                break;
            case 11:
                // Write the value as a four-byte integer...
                out.writeInt(intValue);
                break;
            case 31:
            case 35:
            case 36:
                // data must be non-null for these types.
                out.writeInt(data.length);
                out.write(data);
                out.writeUTF(mimeType);
                break;
            case 37:
                // Write the number of elements first...
                out.writeShort(children.length);
                // Write out each child...
                for(int i = 0; i < children.length; i++)
                    children[i].write(out);
                break;
            case 38:
                // The text form is written after the long value, which alone is read back as the
                // date.
                out.writeLong(dateValue.getTime());
                // Also write the text representation...
                out.writeUTF(DatePattern.formatDateTime(dateValue));
                break;
            case 45:
                // Write the number of flags first...
                out.writeShort(intValues.length);
                // Write out each flag...
                for(int i = 0; i < intValues.length; i++)
                {
                    out.writeShort(intValues[i]);
                    out.writeBoolean(flags[i]);
                }
                break;
        }
    }

    /** Returns true if the specified value is selected (only works for radio buttons and check boxes). */
    public final boolean isSet(int value)
    {
        // Setup simpler logic for radio buttons...
        if(getType() == 10)
        {
            // Type 10 holds a single selected value.
            if(intValue == value)
                return true;
            return false;
        }
        // Setup extended logic for check boxes...
        if(getType() == 45)
        {
            // For type 45 the flag of the first matching key is returned; a key that is not
            // present counts as unset.
            for(int i = 0; i < intValues.length; i++)
                if(intValues[i] == value)
                    return flags[i];
        }
        // Return the default value...
        return false;
    }

    /** Finds the child packet with the given key (if any). */
    public final TypedDataPacket findChild(String key)
    {
        // Iterate over all children...
        if(children == null)
            return null;
        for(int i = 0; i < children.length; i++)
        {
            // Each child is cast, so every child must be a TypedDataPacket.
            if(((TypedDataPacket)children[i]).key.equals(key))
                return (TypedDataPacket)children[i];
        }
        return null;
    }

    public final String getText()
    {
        // Only string and integer types have a text form; all other types give "".
        switch(getType())
        {
            case 9:
                return stringValue;
            case 10:
                return String.valueOf(intValue);
            case 11:
                return String.valueOf(intValue);
            case 31:
            case 35:
            case 36:
                return "";
            case 37:
                return "";
            case 38:
                return "";
            case 45:
                return "";
            default:
                return "";
        }
    }
    
    /** Returns the current data answers as an array of integers. */
    public final int[] getSelectedAnswers()
    {
        // Setup simpler logic for radio buttons...
        if(getType() == 10)
        {
            // Single-item logic...
            int[] result = new int[1];
            result[0] = intValue;
            return result;
        }
        // Setup extended logic for check boxes...
        if(getType() == 45)
        {
            // Count the selected items first...
            int selectedItems = 0;
            // Two passes size the result exactly, e.g. keys {3, 5, 7} with flags {true, false,
            // true} give {3, 7}.
            for(int i = 0; i < flags.length; i++)
                if(flags[i])
                    selectedItems++;
            int[] result = new int[selectedItems];
            int pos = 0;
            // Save the selected items when seen...
            for(int i = 0; i < intValues.length; i++)
                if(flags[i])
                    result[pos++] = intValues[i];
            return result;
        }
        // Other types give an empty array, not null.
        System.out.println("getSelectedAnswers() does not work on packet type: " + getType());
        return new int[0];
    }
}
