public final class SelectionItem extends StyledElement {

    public String label7;
    public int defaultIndex;
    public String value;
    private String[] options;

    /**
     * Reads must match the stream order exactly: attributes, label, default index, value, option
     * count and options, style, default command key, then the rest via load.
     */
    public SelectionItem(DataReader reader) {
        super(reader);
        super.readAttributes(reader);
        this.label7 = reader.readString();
        this.defaultIndex = reader.readInt();
        this.value = reader.readString();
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
