import java.io.DataOutputStream;
import java.io.IOException;

public final class NameValueAttribute extends Packet
{
    public String value;
    public String name;

    /**
     * An int value is stored as its decimal text, so every value goes out through writeTo as a UTF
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
    public final void writeTo( DataOutputStream dos ) throws IOException
    {
        dos.writeUTF( name );
        dos.writeUTF( value );
    }
}
