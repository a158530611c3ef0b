/**
 * Holds a key and a value, read in that order from a DataReader or left null.
 */
public final class StringPair {
    public String key;
    public String value;

    public StringPair() {
    }

    public StringPair(final DataReader dataReader) {
        this.key = dataReader.readString();
        this.value = dataReader.readString();
    }
}
