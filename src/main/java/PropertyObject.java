/**
 * Base for named objects that carry string key/value properties, filled from a DataReader or set
 * in code. A subclass constructor reads its own fields first and then calls load, which reads the
 * property block and logs a warning instead of throwing when that read fails. getProperty and
 * setProperty then search the array by exact key. getType supplies each subclass's numeric tag,
 * which the warning message reports.
 */
public abstract class PropertyObject
{
    public String name;
    public String label;
    private NameValueAttribute[] properties;

    public void onPropertySet(String key, String value) {}

    public PropertyObject(String name)
    {
        properties = null;
        this.name = name;
    }

    /**
     * Reads only the name; the properties stay null until load runs after the subclass has read
     * its own fields.
     */
    public PropertyObject(DataReader reader)
    {
        properties = null;
        name = reader.readString();
    }

    public final void load(DataReader reader)
    {
        try
        {
            readProperties(reader);
        }
        catch(Exception e)
        {
            // A failed read leaves any earlier properties in place and lets construction continue.
            Log.print("Warning: running towards old server, not parsing object " + getType() + " properties");
        }
    }

    public final void readProperties(DataReader reader)
    {
        // The property count is read as a short before the key/value string pairs. The list is
        // kept only once every pair has been read.
        NameValueAttribute[] read = new NameValueAttribute[reader.readShort()];

        for(int index = 0; index < read.length; index++)
        {
            String key = reader.readString();
            String value = reader.readString();
            read[index] = new NameValueAttribute(key, value);
        }
        properties = read;
    }

    public final String getProperty(String key)
    {
        if(properties == null)
            return null;

        // A linear search for an exact, case-sensitive key; if a key occurs twice, the first entry
        // wins.
        for(int index = 0; index < properties.length; index++)
            if(properties[index].name.equals(key))
                return properties[index].value;

        return null;
    }

    /**
     * A missing key gives flag; only exactly "1" or "true" (case-sensitive) count as true.
     */
    public final boolean getBooleanProperty(String key, boolean flag)
    {
        String value;
        if((value = getProperty(key)) == null)
            return flag;
        if(value.equals(PROP_TRUE) || value.equals(PROP_TRUE_TEXT))
            return true;
        return false;
    }

    /**
     * An existing key has its value replaced in place. A new key copies the array into one that is
     * one slot longer, so each added key costs a full copy.
     */
    public final void setProperty(String key, String value)
    {
        NameValueAttribute[] updated;
        if(properties == null)
        {
            updated = new NameValueAttribute[1];
            updated[0] = new NameValueAttribute(key, value);
            properties = updated;
        } else
        {

            for(int index = 0; index < properties.length; index++)
                if(properties[index].name.equals(key))
                {
                    properties[index].value = value;
                    return;
                }

            updated = new NameValueAttribute[properties.length + 1];
            System.arraycopy(properties, 0, updated, 0, properties.length);
            updated[properties.length] = new NameValueAttribute(key, value);
            properties = updated;
        }
    }

    public abstract int getType();

    /**
     * The type tag that ListObject.getType returns.
     */
    public static final int LIST = 37;
    public static final String PROP_TRUE = "1";
    public static final String PROP_TRUE_TEXT = "true";
}
