public final class NamedValue extends PropertyObject
{
    /**
     * Name of the screen to go back to
     */

    public String backTo;

    /**
     * Target invoked when that screen is found on the stack; null for none
     */

    public String nextTarget;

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

        this.backTo = data.readString();
        this.nextTarget = data.readString();

        // An empty string in the data stands for no value, so callers see null rather than an
        // empty string.
        if (this.nextTarget.length() == 0)
        {
            this.nextTarget = null;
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
