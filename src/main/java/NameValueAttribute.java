import java.io.DataOutputStream;
import java.io.IOException;

public final class NameValueAttribute extends Packet
{
    public String value;
    public String name;
    /** RMS record id of this property; -1 means never written. */
    private int recordId = -1;

    /**
     * An int value is stored as its decimal text, so every value goes out through writeBody as a UTF
     * string.
     */
    public NameValueAttribute( String name, int value )
    {
        this( name, String.valueOf( value ));
    }

    public NameValueAttribute( String name, String value )
    {
        super( 46 );
        this.name = name;
        this.value = value;
    }

    public NameValueAttribute( DataReader dr ) 
    {
        super( 46 );
        name = dr.readString();
        value = dr.readString();
    }

    public NameValueAttribute( String name, boolean value )
    {
        this( name, String.valueOf( value ));
    }

    /**
     * Writes name before value, the same order the DataReader constructor reads them back.
     */
    public final void writeBody( DataOutputStream dos ) throws IOException
    {
        dos.writeUTF( name );
        dos.writeUTF( value );
    }

    public final int getRecordId()
    {
        return recordId;
    }

    public final void setRecordId( int recordId )
    {
        this.recordId = recordId;
    }
}
