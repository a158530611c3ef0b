public final class RecordEntry extends Packet
{
    public String name;
    public String value;
    public int count;
    public long timestamp;
    public String label;
    public Screen2 parent = null;
    
    /**
     * Field order must match the stream: name, value, count, timestamp, label.
     */
    public RecordEntry(final DataReader dataReader) {
        super(17);
        this.name = dataReader.readString();
        this.value = dataReader.readString();
        this.count = dataReader.readInt();
        this.timestamp = dataReader.readLong();
        this.label = dataReader.readString();
    }
    
    public RecordEntry() {
        super(17);
        this.name = "";
        this.value = "";
        this.count = 0;
        // An empty entry has a timestamp of -1 and empty strings.
        this.timestamp = -1L;
        this.label = "";
    }
}
