/**
 * Element read from a DataReader after the base attributes: title, locator, image type, a names
 * array and a values array each preceded by a short count, then style and default command key
 * before load reads the rest.
 */
public final class RecordWithOptions extends StyledElement {
    public String title;
    public String locator;
    private String imageType;
    private String[] names;
    private String[] values;

    public RecordWithOptions(final DataReader dataReader) {
        super(dataReader);
        super.readAttributes(dataReader);
        this.title = dataReader.readString();
        this.locator = dataReader.readString();
        this.imageType = dataReader.readString();
        // Each array size comes from the short read just before it; zero gives an empty array and
        // a negative count throws.
        this.names = new String[dataReader.readShort()];
        for (int i = 0; i < this.names.length; ++i) {
            this.names[i] = dataReader.readString();
        }
        this.values = new String[dataReader.readShort()];
        for (int j = 0; j < this.values.length; ++j) {
            this.values[j] = dataReader.readString();
        }
        this.style = dataReader.readString();
        this.defaultCommandKey = dataReader.readString();
        this.load(dataReader);
    }

    public final String getImageType() {
        // An empty image type means none and is returned as null.
        if (this.imageType.length() == 0) {
            return null;
        }
        return this.imageType;
    }

    public final int getType() {
        return 15;
    }

    /**
     * The packet carries this element's name along with the caller's owner id, payload and MIME
     * type.
     */
    public final TypedDataPacket createPacket(final String ownerId, final byte[] payload, final String mimeType) {
        return new TypedDataPacket(31, ownerId, this.name, payload, mimeType);
    }
}
