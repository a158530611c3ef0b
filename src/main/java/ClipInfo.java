/**
 * Holds media clip metadata read from a DataReader: a long offset, four text tags, a URL and an
 * int duration, in that order. maxSize is not read and stays at Long.MAX_VALUE.
 */
public final class ClipInfo extends PropertyObject
{
    public long offset;
    public long maxSize = Long.MAX_VALUE;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String url;
    public int duration = -1;

    public ClipInfo(DataReader from)
    {
        super(from);

        this.offset = from.readLong();
        this.title = from.readString();
        this.artist = from.readString();
        this.album = from.readString();
        this.genre = from.readString();
        this.url = from.readString();
        this.duration = from.readInt();
    }

    public final int getType()
    {
        return 31;
    }
}
