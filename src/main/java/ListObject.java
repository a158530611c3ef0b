/**
 * Reads a list record from a DataReader: its name, one skipped string, a short item count, four
 * skipped strings per item, then the shared property block through load.
 */
public final class ListObject extends PropertyObject
{
    private Object[] items;

    public ListObject(DataReader reader)
    {
        super(reader);
        reader.readString();
        items = new Object[reader.readShort()];

        for(int index = 0; index < items.length; index++)
        {
            items[index] = new Object();
            reader.readString();
            reader.readString();
            reader.readString();
            reader.readString();
        }

        super.load(reader);
    }

    public final int getType()
    {
        return PropertyObject.LIST;
    }
}
