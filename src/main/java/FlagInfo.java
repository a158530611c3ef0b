/**
 * A layout node that has a boolean flag
 */

public final class FlagInfo extends PropertyObject
{
    /**
     * URL for the platform request
     */

    public String url;

    /**
     * State of the flag
     */

    private boolean flag;

    /**
     * Creates a flag from data reader
     */

    public FlagInfo(DataReader from)
    {
        super(from);
        this.url = from.readString();
        // The flag follows the URL, and this order must match the serialized data. It can only
        // be read afterwards, through getFlag.
        this.flag = from.readBoolean();
    }

    /**
     * Returns the type of the object
     */

    public final int getType()
    {
        return 12;
    }

    /**
     * Returns the value of the flag
     */

    public final boolean getFlag()
    {
        return this.flag;
    }
}
