public final class StringIntSetting extends PropertyObject {

    public String commandLabel;
    public int commandType;
    public int priority;
    public String iconName;

    public StringIntSetting(DataReader reader) {
        super(reader);
        commandLabel = reader.readString();
        // The command type and priority are each read as a single byte, not a full int.
        commandType = reader.readByte();
        priority = reader.readByte();
        iconName = reader.readString();
        this.load(reader);
    }

    public final int getType() {
        return 3;
    }
}
