/**
 * Reads a form of selectable items from a DataReader and turns a selection back into an answer
 * packet. The constructor reads attributes and titles, then an id, title and selected flag for
 * each item, followed by optional per-item sections. getItemIds and getItemStates return parallel
 * arrays in item order. createAnswer pairs those ids with the caller's states in a TypedDataPacket
 * and keeps it in lastAnswer.
 */
public final class FormInfo extends StyledElement
{
    public String title;
    public String subtitle;
    public MenuEntry[] items;
    public TypedDataPacket lastAnswer;
    public boolean ready = false;
    public MenuEntry[] itemsAlias;

    public FormInfo(DataReader from)
    {
        super(from);

        super.readAttributes(from);

        this.title = from.readString();
        this.subtitle = from.readString();
        this.items = new MenuEntry[from.readShort()];
        // itemsAlias points to the same array object, so entries set below are seen through both
        // fields.
        this.itemsAlias = this.items;

        for (int i = 0; i < this.items.length; i++)
        {
            this.items[i] = new MenuEntry(from.readShort());
            this.items[i].title = from.readString();
            this.items[i].selected = from.readBoolean();
        }

        this.style = from.readString();
        this.defaultCommandKey = from.readString();

        // The trailing item data is optional
        try
        {
            // Any exception in this optional tail is swallowed, so items keep whatever fields were
            // read before the failure.
            for (int i = 0; i < this.items.length; i++)
            {
                this.items[i].iconPath = from.readString();
                this.items[i].style = from.readString();
                this.items[i].hint = from.readString();
            }

            super.readProperties(from);

            for (int i = 0; i < this.items.length; i++)
            {
                this.items[i].readExtras(from);
            }

            for (int i = 0; i < this.items.length; i++)
            {
                this.items[i].readProperties(from);
                this.items[i].parseShortcut();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * findItem searches linearly and returns null when no item's name equals id. Integer.parseInt
     * throws NumberFormatException for a non-numeric name, here and in getItemIds.
     */
    public final MenuEntry findItem(int id)
    {
        MenuEntry item = null;
        int i = 0;

        while (i < this.items.length)
        {
            if (Integer.parseInt((this.items[i]).name) == id)
            {
                item = this.items[i];
                break;
            }

            i++;
        }

        return item;
    }

    public final int getType()
    {
        return 24;
    }

    public final int[] getItemIds()
    {
        int[] itemIds = new int[this.items.length];

        for (int i = 0; i < itemIds.length; i++)
        {
            itemIds[i] = Integer.parseInt((this.items[i]).name);
        }

        return itemIds;
    }

    public final boolean[] getItemStates()
    {
        boolean[] itemStates = new boolean[this.items.length];

        for (int i = 0; i < itemStates.length; i++)
        {
            // The states are the items' selected flags, in item order.
            itemStates[i] = this.items[i].selected;
        }

        return itemStates;
    }

    public final TypedDataPacket createAnswer(String ownerId, boolean[] states)
    {
        // The new answer is also stored in lastAnswer.
        return this.lastAnswer = new TypedDataPacket(ownerId, super.name, this.getItemIds(), states);
    }
}
