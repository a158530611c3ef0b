public final class NamedValue extends PropertyObject
{
    /**
     * Value key
     */

    public String key;

    /**
     * Value value
     */

    public String value;

    /**
     * Value enabled
     */

    public boolean enabled;

    /**
     * Creates a named value from data reader
     */

    public NamedValue(DataReader data)
    {
        super(data);

        this.key = data.readString();
        this.value = data.readString();

        // An empty string in the data stands for no value, so callers see null rather than an
        // empty string.
        if (this.value.length() == 0)
        {
            this.value = null;
        }

        // The flag follows the value, and this order must match the serialized data.
        this.enabled = data.readBoolean();
    }

    /**
     * Returns object type
     */

    public final int getType()
    {
        return 8;
    }
}
