public final class SelectionItem extends StyledElement {

    public String title;
    public int recordSizeLimit;
    public String locator;
    private String[] options;

    /**
     * Reads must match the stream order exactly: attributes, title, record size limit, locator, option
     * count and options, style, default command key, then the rest via load.
     */
    public SelectionItem(DataReader reader) {
        super(reader);
        super.readAttributes(reader);
        this.title = reader.readString();
        this.recordSizeLimit = reader.readInt();
        this.locator = reader.readString();
        this.options = new String[reader.readShort()];
        for (int n = 0; n < this.options.length; n++) {
            this.options[n] = reader.readString();
        }
        this.style = reader.readString();
        this.defaultCommandKey = reader.readString();
        load(reader);
    }

    public final int getType() {
        return 19;
    }
}
