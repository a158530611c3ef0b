/**
 * Packet type 8 carrying a string value and its short index.
 */
public final class StringConstant extends Packet {
    public String value;
    public int index;

    public StringConstant( DataReader dr ) 
    {
        super( 8 );
        index = dr.readShort();
        value = dr.readString();
    }
}
