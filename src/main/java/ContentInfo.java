public final class ContentInfo extends StyledElement
{
    public String title;
    public int flags;
    public int rank;
    public long timestamp;

    public ContentInfo(DataReader from)
    {
        super(from);

        // Attributes are read before this class's own fields. The read order must match the serialized
        // layout field for field.
        super.readAttributes(from);

        this.title = from.readString();
        this.style = from.readString();
        this.timestamp = from.readLong();
        this.rank = from.readInt();
        this.flags = from.readInt();
        this.defaultCommandKey = from.readString();
    }

    @Override
    public final int getType()
    {
        return 32;
    }
}
