public final class StringArraySetting extends PropertyObject {

    public String[] values;

    public StringArraySetting(DataReader reader) {
        super(reader);
        // A short count precedes the strings; a count of zero gives an empty array.
        this.values = new String[reader.readShort()];
        for (int n = 0; n < this.values.length; n++) {
            this.values[n] = reader.readString();
        }
    }

    public final int getType() {
        return 21;
    }
}
