public final class RecordEntry extends Packet
{
    public String sectionName;
    public String uiName;
    public int delay;
    public long time;
    public String action;
    public ContentScreen handler = null;
    
    /**
     * Field order must match the stream: sectionName, uiName, delay, time, action.
     */
    public RecordEntry(final DataReader dataReader) {
        super(17);
        this.sectionName = dataReader.readString();
        this.uiName = dataReader.readString();
        this.delay = dataReader.readInt();
        this.time = dataReader.readLong();
        this.action = dataReader.readString();
    }
    
    public RecordEntry() {
        super(17);
        this.sectionName = "";
        this.uiName = "";
        this.delay = 0;
        // An empty entry has a time of -1 and empty strings.
        this.time = -1L;
        this.action = "";
    }
}
