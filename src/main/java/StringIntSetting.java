public final class StringIntSetting extends PropertyObject {

    public String value;
    public int minValue;
    public int maxValue;
    public String hint;

    public StringIntSetting(DataReader reader) {
        super(reader);
        value = reader.readString();
        // Each bound is read as a single byte, not a full int.
        minValue = reader.readByte();
        maxValue = reader.readByte();
        hint = reader.readString();
        this.load(reader);
    }

    public final int getType() {
        return 3;
    }
}
